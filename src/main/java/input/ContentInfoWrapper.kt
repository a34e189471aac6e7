/*
 * Carries a ContentInfoImpl; ReceivingEditText builds one per committed content.
 */
package input

import common.ContentInfoImpl

class ContentInfoWrapper(@JvmField val impl: ContentInfoImpl)
