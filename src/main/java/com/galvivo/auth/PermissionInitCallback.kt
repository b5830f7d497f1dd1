/*
 * Forwards a no-argument call as onFinish(0), doing nothing if initListener is null.
 */
package com.galvivo.auth

class PermissionInitCallback(
    private val initListener: AuthImpl.AuthInitListener?
) : () -> kotlin.Unit {
    override fun invoke() {
        initListener?.onFinish(0)
    }
}
