/*
 * Server environments a module can be started against, such as sandbox.
 */
package com.daldavel.module.manager;

public class ModuleManager
{
	public enum SERVER_STATE
	{
		LIVE_SERVER,
		SANDBOX_SERVER,
		STAGING_SERVER,
		DEV_SERVER
	}
}
