package input

import common.ContentInfoImpl

/** The content an IME commits, as handed to CallbackAdapter.commitContent. */
class ContentInfoWrapper(@JvmField val impl: ContentInfoImpl)
