/*
 * Carries an outcome as an enum code plus a message that falls back to the code's name. Only codes
 * with a non-negative value count as success, and here that is Success alone.
 */
package com.galvivo.ui.cache

data class Result(
    var code: Code = Code.Success
) {
    /**
     * Declared in the body, so the data-class equals, hashCode and copy ignore it; changing code
     * later leaves it unchanged.
     */
    var message: String = code.name

    constructor(code: Code, message: String?) : this(code) {
        this.message = if (message.isNullOrBlank()) code.name else message
    }

    fun isSuccess(): Boolean = code.value >= 0
    fun isFailure(): Boolean = !isSuccess()

    override fun toString(): String = "Result(code=$code, message=$message)"

    enum class Code(val value: Int) {
        Success(0),

        Failed(-100),               // 요청 실패
        InvalidParameters(-101),    // 잘못된 파라미터
        DecryptionFailed(-102),     // 복호화 실패

        Canceled(-200),             // 요청 취소됨
        Timeout(-300),              // 요청 타임아웃

        Unknown(-9999)              // 알 수 없는 오류
    }
}
