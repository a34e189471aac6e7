/*
 * One upload: the target URL, the LogBatch body, and an API key that may be null.
 */
package common

import json.LogBatch
import java.net.URL

class TransportRequest(@JvmField val url: URL, @JvmField val body: LogBatch, @JvmField val apiKey: String?)
