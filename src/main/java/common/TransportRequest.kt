package common

import json.LogBatch
import java.net.URL

/** A log batch to upload to [url], with the API key that the backend may ask for. */
class TransportRequest(@JvmField val url: URL, @JvmField val body: LogBatch, @JvmField val apiKey: String?)
