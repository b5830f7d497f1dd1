package com.daldavel.peppermint;

import org.json.JSONObject;

/**
 * Receives the result JSON of a Peppermint call.
 */
public interface PeppermintCallback {
	void run(JSONObject responseJsonData);
}
