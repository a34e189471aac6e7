/*
 * Formats constructors for messages with simple parameter type names, so no packages appear, and
 * no parameters gives "()".
 */
package reflection

import java.lang.reflect.Constructor

object ReflectionUtils {
    /** The constructor as text for messages, e.g. "java.util.ArrayList(int)". */
    fun describe(constructor: Constructor<*>): String =
        constructor.declaringClass.name + constructor.parameterTypes.joinToString(", ", "(", ")") { it.simpleName }
}
