/*
 * Why events were dropped; the name is stored as text in log_event_dropped.reason.
 */
package metrics

enum class DropReason { MESSAGE_TOO_OLD }
