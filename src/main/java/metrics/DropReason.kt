package metrics

/** Why events were dropped; the store keeps its name. */
enum class DropReason { MESSAGE_TOO_OLD }
