package com.galvivo.base

import java.io.Serializable

/**
 * Base of the SDK's data classes. toString lists the fields and their values.
 */
abstract class DataModel : Serializable {
    override fun toString(): String {
        val fields = generateSequence<Class<*>>(javaClass) { it.superclass }
            .takeWhile { it != DataModel::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) && !it.isSynthetic }
            .joinToString(", ") { f -> f.isAccessible = true; "${f.name}=${f.get(this)}" }
        return "${javaClass.simpleName}($fields)"
    }
}
