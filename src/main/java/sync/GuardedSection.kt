package sync

/** A piece of work run under a guard (a transaction, a lock) that the caller holds. */
fun interface GuardedSection<T> {
    fun execute(): T
}
