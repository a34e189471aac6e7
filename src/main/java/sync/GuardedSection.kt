/*
 * Single-method block returning a value, writable as a lambda.
 */
package sync

fun interface GuardedSection<T> {
    fun execute(): T
}
