package com.daldavel.module

/** The last error a v1 module recorded. */
class C2SModuleError {
    enum class Code { FailInitialization }

    var code: Code? = null
        private set
    var message: String? = null
        private set

    fun setError(message: String, code: Code) {
        this.message = message
        this.code = code
    }
}
