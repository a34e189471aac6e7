/*
 * Single-method source of new instances, writable as a lambda.
 */
package construct

fun interface InstanceFactory<T> {
    fun create(): T
}
