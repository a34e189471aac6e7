/*
 * Creates objects without running a constructor or initializer, leaving fields at zero, false or
 * null. It does this through the sun.misc.Unsafe that INSTANCE reads once by reflection.
 */
package construct

import sun.misc.Unsafe

class InstanceAllocator private constructor(private val unsafe: Unsafe) {

    /** Throws InstantiationException for an interface or an abstract class. */
    fun allocate(type: Class<*>): Any = unsafe.allocateInstance(type)

    companion object {
        @JvmField
        val INSTANCE = InstanceAllocator(Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe)
    }
}
