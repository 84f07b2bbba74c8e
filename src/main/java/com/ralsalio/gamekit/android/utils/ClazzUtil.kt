/*
 * Calls optional modules' static or companion methods by reflection, turning any failure into a
 * logged null.
 */
package com.ralsalio.gamekit.android.utils

import com.ralsalio.gamekit.logging.merror

object ClazzUtil {
    /**
     * Calls a static method by name, so optional modules need not be compiled in. For an
     * `X$Companion` class the method belongs to the object in X's static field Companion.
     * Returns the method's result, or null when the class or method is missing or it throws.
     */
    fun invokeStaticMethod(className: String, methodName: String, args: Array<Any?>, types: Array<Class<*>>): Any? = try {
        val target = if (className.endsWith("\$Companion")) {
            // Example: for "a.B$Companion" the target is the object in a.B's static field
            // Companion; for any other class it is null, as a static call needs.
            Class.forName(className.removeSuffix("\$Companion")).getField("Companion").get(null)
        } else null
        Class.forName(className).getMethod(methodName, *types).invoke(target, *args)
    } catch (e: Exception) {
        merror("invokeStaticMethod $className.$methodName failed: $e")
        null
    }
}
