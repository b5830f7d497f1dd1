package com.daldavel.module.activeuser;

public interface ActiveUserNotifier
{
	/** 0 when initialization gave a DID, 1 otherwise. */
	void onActiveUserResult(int result);
}
