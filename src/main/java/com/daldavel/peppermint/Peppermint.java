package com.daldavel.peppermint;

import android.app.Activity;
import android.text.TextUtils;

import com.prilerex.hivecore.Logger;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.social.SocialHiveImpl;

import org.json.JSONObject;

/**
 * Create functions for peppermint api. 
 */
public class Peppermint {
	private static final String LOG_TAG = "Peppermint";

	/**
	 * These fields are static, so every Peppermint instance shares one app id, game index and
	 * activity. The last constructor call or initialize call decides the values for all instances.
	 */
	private static String appId;
	private static String gameIndex;
	private static Activity activity;

	public Peppermint(Activity activity) {
        // This writes the shared static field through an instance reference, so creating a second
        // Peppermint replaces the activity for the first one too.
        this.activity = activity;
	}
	
	/**
	 * Enables or disables logging.
	 *
	 * @param enable
	 */
	public static void setLogged(boolean enable) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "setLogged");
        Logger.INSTANCE.setLogEnable(enable);
	}

	/**
	 * Stores the app id and game index and initializes Peppermint.
	 * 
	 * @param ClientId		app id
	 * @param ClientSecret	game index
	 * @param autoLogin		not used
	 * @return				0
	 */
	public synchronized int initialize(String ClientId, String ClientSecret, boolean autoLogin)
	{
		LoggerImpl.INSTANCE.i(LOG_TAG, "initialize");
		// The second argument is stored as the game index. It is passed on unchanged, together
		// with the fixed third argument 0.
		appId 		= ClientId;
		gameIndex 	= ClientSecret;

		SocialHiveImpl.INSTANCE.peppermintInitialize(ClientId, ClientSecret, 0);
		return 0;
	}

	/**
	 * Stores the app id, uses the game index "0000" and initializes Peppermint.
	 * 
	 * @param clientId		app id
	 * @param clientSecret	not used
	 * @return				0
	 */
	public synchronized int initializeEx(String clientId, int clientSecret)
	{
		LoggerImpl.INSTANCE.i(LOG_TAG, "initializeEx");
		Peppermint.appId = clientId;
		// The game index is always "0000" here; the clientSecret argument never reaches the
		// initialize call.
		Peppermint.gameIndex = "0000";
		
		SocialHiveImpl.INSTANCE.peppermintInitialize(clientId, Peppermint.gameIndex, 0);
		return 0;
	}

	/**
	 * Uninitializes Peppermint.
	 * 
	 * @return 0
	 */
	public int uninitialize()
	{
		LoggerImpl.INSTANCE.i(LOG_TAG, "uninitialize");
		SocialHiveImpl.INSTANCE.peppermintUnInitialize();
		return 0;
	}

	/**
	 * Login.
	 *
	 * @param peppermintCallback
	 * @return result of the auth request
	 */
	public synchronized int auth(final PeppermintCallback peppermintCallback)
	{
		LoggerImpl.INSTANCE.i(LOG_TAG, "auth");
		return SocialHiveImpl.INSTANCE.authHub(new SocialHive.ShowPeppermintDialogListener() {
			@Override
			public void onPeppermintDialog(ResultAPI resultAPI, JSONObject jsonObject) {
				showLogWithJsonData(resultAPI, "auth", jsonObject);
                // peppermintCallback is invoked without a null check, and jsonObject is passed on
                // exactly as the listener received it.
                peppermintCallback.run(jsonObject);
			}
		});
	}

	/**
	 * Login with auth token; does nothing.
	 * 
	 * @param authToken
	 * @param callBack
	 * @return 0
	 */
	public synchronized int auth(String authToken, PeppermintCallback callBack)
	{
		// callBack is never invoked, so a caller waiting on it will never receive a result.
		return 0;
	}

	/**
	 * logout
	 * 
	 * @param peppermintCallback
	 * @return result of the logout request
	 */
	public synchronized int logout(final PeppermintCallback peppermintCallback) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "logout");
		return SocialHiveImpl.INSTANCE.logoutHub(new SocialHive.ShowPeppermintDialogListener() {
            @Override
            public void onPeppermintDialog(ResultAPI resultAPI, JSONObject jsonObject) {
                showLogWithJsonData(resultAPI, "logout", jsonObject);
                peppermintCallback.run(jsonObject);
            }
		});
	}

	/**
	 * get UID 
	 *
	 * @param peppermintCallback
	 * @return result of the request
	 */
	public synchronized int guestAcquireUid(final PeppermintCallback peppermintCallback)
	{
		LoggerImpl.INSTANCE.i(LOG_TAG, "guestAcquireUid");
		return SocialHiveImpl.INSTANCE.guestAcquireUid(new SocialHive.ShowPeppermintDialogListener() {
            @Override
            public void onPeppermintDialog(ResultAPI resultAPI, JSONObject jsonObject) {
				showLogWithJsonData(resultAPI, "guestAcquireUid", jsonObject);
                peppermintCallback.run(jsonObject);
            }
		});
	}

	/**
	 * get Binding 
	 * 
	 * @param uid
	 * @param token
	 * @param peppermintCallback
	 * @return result of the request
	 */
	public synchronized int guestBind(String uid, String token, final PeppermintCallback peppermintCallback) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "guestBind");
		return SocialHiveImpl.INSTANCE.guestBind(uid, token, new SocialHive.ShowPeppermintDialogListener() {
            @Override
            public void onPeppermintDialog(ResultAPI resultAPI, JSONObject jsonObject) {
				showLogWithJsonData(resultAPI, "guestBind", jsonObject);
                peppermintCallback.run(jsonObject);
            }
		});
	}

	/**
	 * Displays a dialog. When the dialog is closed, the callback gets
	 * type "dialog", error_code 2001 and error_msg "Dialog closed.".
	 * 
	 *  @param jsonObject
	 *  @param peppermintCallback
	 *  @return result of the dialog request
	 */
	public synchronized int showDialog(String jsonObject, final PeppermintCallback peppermintCallback) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "showDialog");

		return SocialHiveImpl.INSTANCE.showHiveDialog(jsonObject, new SocialHive.ShowHiveDialogDataListener() {
			@Override
			public void onShowHiveDialogWithData(ResultAPI resultAPI, JSONObject responseJsonData) {
				showLogWithJsonData(resultAPI, "showDialog", responseJsonData);
				// A null response becomes an empty object, so the put calls below cannot hit null
				// and the callback never receives null.
				if (responseJsonData == null) {
					responseJsonData = new JSONObject();
				}

				// report a closed dialog as an error to the callback
				if (resultAPI.getCode() == ResultAPI.Code.SocialCancelDismissDialog) {
					try {
						LoggerImpl.INSTANCE.i(LOG_TAG, "showDialog onShowDialog, dialog closed");
						responseJsonData.put("type", "dialog");
						responseJsonData.put("error_code", 2001);
						responseJsonData.put("error_msg", "Dialog closed.");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The callback runs for every result code, including failures; a failure with no
				// data arrives as an empty object.
				peppermintCallback.run(responseJsonData);
			}
		});
	}

	/**
	 * Displays a dialog; the second argument is ignored.
	 * 
	 * @param type
	 * @param url
	 * @param peppermintCallback
	 * @return 0
	 */
	public synchronized int showDialog( String type, String url, final PeppermintCallback peppermintCallback )
	{
		// type is passed as the dialog JSON and url is unused. The inner call's result is
		// discarded, so this method always returns 0.
		showDialog(type, peppermintCallback);
		return 0;
	}	

	/**
	 * Sends an asynchronous request with the given parameters. 
	 * 
	 * @param request
	 * @param jsonObject
	 * @param peppermintCallback
	 * @return result of the request
	 */
	public synchronized int asyncRequest(String request, JSONObject jsonObject, final PeppermintCallback peppermintCallback) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "asyncRequest");
		return SocialHive.INSTANCE.asyncRequest(request, jsonObject, new SocialHive.AsyncRequestListener() {
            @Override
            public void onComplete(ResultAPI resultAPI, JSONObject responseJsonData) {
				showLogWithJsonData(resultAPI, "asyncRequest", responseJsonData);
                peppermintCallback.run(responseJsonData);
            }
		});
	}

	/**
	 * Sends a social request. 
	 * 
	 * @param type
	 * @param method
	 * @param jsonObject
	 * @param peppermintCallback
	 * @return result of the request
	 */
	public synchronized int socialRequest(String type, String method, JSONObject jsonObject, final PeppermintCallback peppermintCallback) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "socialRequest");
		return SocialHive.INSTANCE.socialRequest(type, method, jsonObject, new SocialHive.SocialRequestListener() {
			@Override
			public void onComplete(ResultAPI resultAPI, JSONObject jsonObject) {
				showLogWithJsonData(resultAPI, "socialRequest", jsonObject);
				peppermintCallback.run(jsonObject);
			}
		});
	}

	/**
	 * set option; does nothing.
	 * 
	 * @param option
	 * @param value
	 * @return 0
	 */
	@Deprecated
	public synchronized int setOption(String option, String value) {
		return 0;
	}

	/**
	 * Displays the chatbot dialog.
	 * 
	 * @param jsonObject
	 * @param peppermintCallback
	 * @return 0
	 */
	public synchronized int showDialogForChatbot(final String jsonObject, final PeppermintCallback peppermintCallback)  {
		LoggerImpl.INSTANCE.i(LOG_TAG, "showDialogForChatbot");
		// The result of showHiveDialog is discarded; this method returns 0 even if the request
		// fails.
		SocialHiveImpl.INSTANCE.showHiveDialog(SocialHive.HiveDialogType.CHATBOT, "", jsonObject, new SocialHive.ShowHiveDialogDataListener() {
			@Override
			public void onShowHiveDialogWithData(ResultAPI resultAPI, JSONObject responseJsonData) {
				showLogWithJsonData(resultAPI, "showDialogForChatbot", responseJsonData);
				// As in showDialog, a null response is replaced so the callback always receives an
				// object.
				if (responseJsonData == null) {
					responseJsonData = new JSONObject();
				}

				// report a closed dialog as an error to the callback
				if (resultAPI.getCode() == ResultAPI.Code.SocialCancelDismissDialog) {
					try {
						LoggerImpl.INSTANCE.i(LOG_TAG, "showDialogForChatbot onShowDialog, dialog closed");
						responseJsonData.put("type", "dialog");
						responseJsonData.put("error_code", 2001);
						responseJsonData.put("error_msg", "Dialog closed.");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				peppermintCallback.run(responseJsonData);
			}
		});
		return 0;
	}

	/**
	 * Requests the Google Play Services settings from the server and reads them.
	 *
	 * @param peppermintCallback not called
	 * @return 0
	 */
	public synchronized int pgsLoginProc(final PeppermintCallback peppermintCallback) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "pgsLoginProc");

		// The request is sent without parameters.
		asyncRequest("device/use_gps", null, new PeppermintCallback() {
			@Override
			public void run(JSONObject responseJsonData) {
				// Defaults: not using PGS, and error code -1, which counts as failure.
				Boolean 	usePgs 		= false;
				int 		errorCode 		= -1;

				try {
					if (responseJsonData != null) {
						// A missing key, a null response or a non-integer value leaves errorCode at -1.
						// Example: {} gives -1, so usePgs stays false.
						errorCode = (responseJsonData.has("error_code") == true) ? responseJsonData.getInt("error_code") : -1;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Only an explicit error_code of 0 counts as success.
				if( errorCode != 0 ) {
					usePgs = false;
				}
				else {
					try {
						// Example: {"error_code":0,"use_pgs":true,"maxretrypgs":3} gives usePgs true
						// and maxRetryPgs 3. Both stay local, and peppermintCallback is never
						// called.
						usePgs 			= (responseJsonData.has("use_pgs") == 		true) ? responseJsonData.getBoolean("use_pgs") : false;
						int maxRetryPgs 	= (responseJsonData.has("maxretrypgs") == 	true) ? responseJsonData.getInt("maxretrypgs") : -1;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		return 0;
	}

	/**
	 * Always returns 0, regardless of any server response.
	 */
	@Deprecated
	public static int getIsPGS() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "getIsPGS");
		return 0;
	}
	
	/**
	 * Analyze the JSON data and display log
	 * @param resultAPI			    - API 반환 코드 값
	 * @param functionName  		- function name (Using of logs)
	 * @param responseJsonData      - 데이터 및 오류값 설정 데이터
	 */
	private void showLogWithJsonData(ResultAPI resultAPI, String functionName, JSONObject responseJsonData) {
		// Nothing is logged when resultAPI is null or functionName is empty. Any code other than
		// Success is logged as "fail".
		if( resultAPI != null && !TextUtils.isEmpty(functionName)) {
			if (resultAPI.getCode() == ResultAPI.Code.Success) {
				LoggerImpl.INSTANCE.i(LOG_TAG, "PeppermintPlugin " + functionName + " success");
			} else {
				LoggerImpl.INSTANCE.i(LOG_TAG, "PeppermintPlugin " + functionName + " fail");
			}

			// When a response is present, its whole body is written to the log.
			if (responseJsonData != null) LoggerImpl.INSTANCE.i(LOG_TAG, functionName + " responseJsonData : " + responseJsonData.toString());
		}
	}

	private void checkServerPGSOn(JSONObject responseJsonData) {
	}


}
