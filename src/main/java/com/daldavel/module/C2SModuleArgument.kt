package com.daldavel.module

/** Named arguments a v1 module is created with (e.g. "marketTarget"). */
class C2SModuleArgument : HashMap<String, Any?>() {
    fun getString(key: String): String? = get(key)?.toString()
}
