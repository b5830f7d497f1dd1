/*
 * Receives the integer result of the user agreement step.
 */
package com.daldavel.module.activeuser.useragree;

public interface UserAgreeNotifier
{
	void onUserAgreeResult(int result);
}
