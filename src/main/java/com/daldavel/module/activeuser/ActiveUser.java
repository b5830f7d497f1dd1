/*
 * Connects a host Activity to auth and configuration singletons (AuthImpl, ConfigurationImpl,
 * Configuration, Logger). It picks a server zone, starts auth, checks the maintenance and notice
 * state, fetches permission-view data and asks for runtime permissions. Results from each SDK
 * listener are turned into small enum codes or JSON strings and passed to callback interfaces that
 * the caller supplies. The Activity and both notifiers are static fields, so every ActiveUser
 * instance shares them and the last constructor or setter call wins. The init listener reads the
 * active-user notifier only when its result arrives, and it reports nothing if the notifier is
 * still null then.
 */
package com.daldavel.module.activeuser;

import android.app.Activity;
import android.text.TextUtils;

import com.daldavel.module.activeuser.useragree.UserAgreeNotifier;
import com.daldavel.module.manager.ModuleManager;
import com.prilerex.hivecore.Configuration;
import com.prilerex.hivecore.Logger;
import com.galvivo.Auth;
import com.galvivo.Permission;
import com.galvivo.PlatformHelper;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.auth.AuthImpl;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.configuration.ModuleConst;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActiveUser
{
	private static final String LOG_TAG = "ActiveUser";
	/**
	 * Shared by all instances; read by the auth-init listener in start(SERVER_STATE) when the init
	 * result arrives, not when start is called.
	 */
	private static ActiveUserNotifier activeUserNotifier = null;
	/**
	 * Read by the user-agree listener when each result arrives, so replacing it changes where
	 * later results go.
	 */
	private static UserAgreeNotifier userAgreeNotifier = null;
	private static AuthImpl.UserAgreeListener userAgreeListener;

	/**
	 * Static, so a newer ActiveUser replaces the Activity for every instance; showNoticePopup
	 * finishes whichever Activity is stored here.
	 */
	private static Activity activity;
	@SuppressWarnings({ "unused", "UnusedAssignment" })
	public NoticeShowPopupCBWithData nspCBWithData = null;
	@SuppressWarnings({ "unused", "UnusedAssignment" })
	public NoticePopupInfoCBWithData npiCBWithData = null;
	@SuppressWarnings({ "unused", "UnusedAssignment" })
	public PermissionViewDataCBWithData pvdCBWithData = null;
	@SuppressWarnings({ "unused", "UnusedAssignment" })
	public RequestPermissionCBWithData rpCBWithData = null;

    /**
     * Only stores the Activity; no zone is set and auth is not started until one of the start
     * overloads runs.
     */
    public ActiveUser(Activity activity) {

		LoggerImpl.INSTANCE.i(LOG_TAG,"ActiveUser");

		ActiveUser.activity = activity;
	}



	/**
	 * Defaults to LIVE_SERVER, which falls into the final else below and selects the REAL zone.
	 */
	public void start() {

		ActiveUser.this.start(ModuleManager.SERVER_STATE.LIVE_SERVER);
	}



	public void start(ModuleManager.SERVER_STATE server) {

		LoggerImpl.INSTANCE.i(LOG_TAG,"ActiveUser start(SERVER_STATE server)");

		// Mapping: SANDBOX_SERVER to SANDBOX, STAGING_SERVER to TEST, DEV_SERVER to DEV. Any other
		// value, including LIVE_SERVER and null, becomes REAL, because the == comparisons never
		// throw on null.
		if (server == ModuleManager.SERVER_STATE.SANDBOX_SERVER)
			ConfigurationImpl.INSTANCE.setZone(Configuration.ZoneType.SANDBOX);
		else if (server == ModuleManager.SERVER_STATE.STAGING_SERVER)
			ConfigurationImpl.INSTANCE.setZone(Configuration.ZoneType.TEST);
		else if (server == ModuleManager.SERVER_STATE.DEV_SERVER)
			ConfigurationImpl.INSTANCE.setZone(Configuration.ZoneType.DEV);
		else
			ConfigurationImpl.INSTANCE.setZone(Configuration.ZoneType.REAL);



		Auth.AuthInitializeListener authInitializeListener = new Auth.AuthInitializeListener() {

			@Override
			public void onAuthInitialize(ResultAPI resultAPI, Auth.AuthInitResult authInitResult) {

				// Result 0 means the call succeeded and returned a non-empty device ID. Result 1
				// covers both a failed call and a success with a null result or an empty ID. For
				// example, Success with did "" still yields 1.
				if (activeUserNotifier != null) {
					if (resultAPI.getCode() == ResultAPI.Code.Success) {
						if(authInitResult != null && !TextUtils.isEmpty(authInitResult.getDid())) {
							LoggerImpl.INSTANCE.i(LOG_TAG, "activeUserNotifier getDID Success");
							activeUserNotifier.onActiveUserResult(0);
						} else {
							LoggerImpl.INSTANCE.i(LOG_TAG, "activeUserNotifier getDID Fail");
							activeUserNotifier.onActiveUserResult(1);
						}
					} else {
						LoggerImpl.INSTANCE.i(LOG_TAG, "activeUserNotifier resultAPI fail");
						activeUserNotifier.onActiveUserResult(1);
					}
				}
			}
		};

		// The zone is read back from ConfigurationImpl right after it was set above, so init runs
		// against the zone chosen by this call.
		AuthImpl.INSTANCE.initializeV1(ConfigurationImpl.INSTANCE.getZone(), authInitializeListener, null);
	}




	/**
	 * The notice-popup flag is set before delegating, so it is already in place when initializeV1
	 * runs.
	 */
	public void start(ModuleManager.SERVER_STATE server, boolean isShowNotice) {

		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser start(SERVER_STATE server, boolean isShowNotice)");

		// 공지 노출 여부 설정 사용 여부
		AuthImpl.INSTANCE.setShowsNoticePopup(isShowNotice);
		// Delegates to the single-argument overload, which sets the zone and starts auth.
		ActiveUser.this.start(server);

	}

	public void setServerId(String serverId) {

		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setServerId");
		// The server id is stored in configuration only; nothing here re-runs init, so the value's
		// effect depends on when AuthImpl reads it.
		ConfigurationImpl.INSTANCE.setServerId(serverId);
	}

	public void setGameLanguage(String gameLanguage) {

		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setGameLanguage");
		// Game language is written to Configuration.INSTANCE, while server id and timeout go to
		// ConfigurationImpl.INSTANCE.
		Configuration.INSTANCE.setGameLanguage(gameLanguage);
	}

	public void setNetworkTimeoutSeconds(int sec) {

		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setNetworkTimeoutSeconds");
		// The seconds value is forwarded unchanged as the HTTP connect timeout, with no range
		// check here.
		ConfigurationImpl.INSTANCE.setHttpConnectTimeout(sec);
	}

	public String getVersion() {

		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser getVersion");
		// Asks configuration for the version entry keyed by ModuleConst.ModuleVersion.ActiveUser.
		return ConfigurationImpl.INSTANCE.getModuleVersion(ModuleConst.ModuleVersion.ActiveUser);
	}

	public void setLogged(boolean log) {

		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setLogged");
		// Toggles the shared Logger.INSTANCE, so the setting applies beyond this class.
		Logger.INSTANCE.setLogEnable(log);
	}

	/**
	 * Static, so it can be called without an instance; it returns whatever device ID AuthImpl
	 * currently holds, which may be empty before init completes.
	 */
	public static String getDID() {

		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser getDID");
		return AuthImpl.INSTANCE.getDID();
	}

	public void setActiveUserNotifier(ActiveUserNotifier notifier) {

		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setActiveUserNotifier");
		// Only stored here; it is consulted later when the init listener fires.
		activeUserNotifier = notifier;
	}

	public void setUserAgreeNotifier(UserAgreeNotifier userAgreeNotifier) {

		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setUserAgreeNotifier");
		ActiveUser.userAgreeNotifier = userAgreeNotifier;

		// Each call registers a new listener with AuthImpl. The listener reads the static notifier
		// at call time, so passing null here silences later results without unregistering
		// anything.
		AuthImpl.UserAgreeListener userAgreeListener = new AuthImpl.UserAgreeListener() {

			@Override
			public void onUserAgreeResult(int result) {

				if (ActiveUser.userAgreeNotifier != null) {

					LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setUserAgreeNotifie, onUserAgreeResult");

					ActiveUser.userAgreeNotifier.onUserAgreeResult(result);
				}
			}
		};

		AuthImpl.INSTANCE.setUserAgreeListener(userAgreeListener);
	}

	public void showUserAgreeTerms() {

		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser showUserAgreeTerms");

		// The listener body is empty, so the outcome of showing the terms is dropped and the
		// caller gets no result.
		Auth.AuthShowTermsListener authShowTermsListener = new Auth.AuthShowTermsListener() {

			@Override
			public void onAuthShowTerms(ResultAPI resultAPI) {

			}
		};

		AuthImpl.INSTANCE.showTerms(authShowTermsListener);
	}

	public void showUserAgreeTerms(String uri) {

		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser showUserAgreeTerms(String url)");

		Auth.AuthShowTermsListener authShowTermsListener = new Auth.AuthShowTermsListener() {

			@Override
			public void onAuthShowTerms(ResultAPI resultAPI) {

			}
		};

		// Same as the no-argument overload but passes the given uri to AuthImpl; the result is
		// likewise dropped.
		AuthImpl.INSTANCE.showTerms(uri, authShowTermsListener);
	}

	public void resetUserAgree() {

		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser resetUserAgree");
	}


	// 저장소 권한설정
	public void setEnableRequestStoragePermission() {

		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setEnableRequestStoragePermission");

		// Forwards the request to AuthImpl with no argument and no result callback.
		AuthImpl.INSTANCE.setEnableRequestStoragePermission();
	}


	/**
	* 공지팝업을 보여줄지에 대한 값(화면에 직접 등록해서 사용)
	*/
	public void showNoticePopup(final NoticeShowPopupCBWithData nspCallBack) {

		// Outcomes: Success gives CLOSE when the maintenance action string is non-empty and
		// UNSHOWN otherwise. Exit_DoExit and Default_DoExit give CLOSE. OpenURL_DoExit and
		// ActionDone finish the stored Activity without calling the callback. Every other code
		// gives POPUP_STATE_ERROR.
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser showNoticePopup");

		Auth.AuthMaintenanceListener authMaintenanceListener = new Auth.AuthMaintenanceListener()
		{

			@Override
			public void onAuthMaintenance(ResultAPI resultAPI, Auth.AuthMaintenanceInfo authMaintenanceInfo) {

				// With a null callback, no branch runs, so the OpenURL_DoExit and ActionDone
				// finishes are also skipped.
				if (nspCallBack != null) {
					if (resultAPI.getCode() == ResultAPI.Code.Success) {

						if(authMaintenanceInfo != null && !TextUtils.isEmpty(authMaintenanceInfo.getAction().getStringValue())) {
							nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.CLOSE);
						} else {
							nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.UNSHOWN);
						}

					}
					else if (resultAPI.getCode() == ResultAPI.Code.AuthMaintenanceTimeover_DoExit) {
						nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.POPUP_STATE_ERROR);
					}
					else if (resultAPI.getCode() == ResultAPI.Code.AuthMaintenanceActionOpenURL_DoExit) {
						// Finishes the Activity stored by the most recent constructor call, not
						// necessarily the one that made this request.
						activity.finish();
					}
					else if (resultAPI.getCode() == ResultAPI.Code.AuthMaintenanceActionExit_DoExit) {
						nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.CLOSE);
					}
					else if (resultAPI.getCode() == ResultAPI.Code.AuthMaintenanceActionDone) {
						activity.finish();
					}
					else if (resultAPI.getCode() == ResultAPI.Code.AuthMaintenanceActionDefault_DoExit) {
						nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.CLOSE);
					}
					else if (resultAPI.getCode() == ResultAPI.Code.AuthResponseFailCheckMaintenance) {
						nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.POPUP_STATE_ERROR);
					}
					else if (resultAPI.getCode() == ResultAPI.Code.AuthNetworkErrorCheckMaintenance) {
						nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.POPUP_STATE_ERROR);
					}
					else {
						nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.POPUP_STATE_ERROR);
					}

				}
			}
		};

		// 공지 노출 여부를 반환할 때는 true
		AuthImpl.INSTANCE.checkMaintenance(true, authMaintenanceListener);

	}



	/**
	* 공지 팝업에 출력되는 값을 가져올 때 사용 (화면에 직접 디자인하고 등록해서 사용())
	*/
	public void getNoticePopupInfo(final NoticePopupInfoCBWithData npCallBack) {

		// Outcomes: Success with info gives SHOW and a JSON string, which can be "" when the info
		// has no originResponse. Success without info gives NOT_SHOW and null. Any other code
		// gives SHOW_POPUP_ERROR and null.
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser getNoticePopupInfo");

		Auth.AuthMaintenanceListener authMaintenanceListener = new Auth.AuthMaintenanceListener()
		{

			@Override
			public void onAuthMaintenance(ResultAPI resultAPI, Auth.AuthMaintenanceInfo authMaintenanceInfo) {


				if (npCallBack != null) {
					if (resultAPI.getCode() == ResultAPI.Code.Success) {

						if(authMaintenanceInfo != null) {
							// The string comes from convertAuthMaintenanceInfoToString and is
							// never null, but it may be empty.
							npCallBack.noticePopupInfoCBWithData(SHOW_POPUP.SHOW, ActiveUser.this.convertAuthMaintenanceInfoToString(authMaintenanceInfo));
						} else {
							npCallBack.noticePopupInfoCBWithData(SHOW_POPUP.NOT_SHOW,null);
						}
					} else if (resultAPI.getCode() == ResultAPI.Code.AuthResponseFailCheckMaintenance) {
						npCallBack.noticePopupInfoCBWithData(SHOW_POPUP.SHOW_POPUP_ERROR,null);
					} else if (resultAPI.getCode() == ResultAPI.Code.AuthNetworkErrorCheckMaintenance) {
						npCallBack.noticePopupInfoCBWithData(SHOW_POPUP.SHOW_POPUP_ERROR,null);
					} else {
						npCallBack.noticePopupInfoCBWithData(SHOW_POPUP.SHOW_POPUP_ERROR,null);
					}

				}
			}
		};

		// 공지 노출 여부를 반환할 때는 false
		AuthImpl.INSTANCE.checkMaintenance(false, authMaintenanceListener);


	}


	/**
	 * Builds {"type":"notice","data":{...},"show":true} from the originResponse field of the
	 * info's JSON. It returns "" when the info is null, when originResponse is absent, or when the
	 * outer parsing throws.
	 */
	private String convertAuthMaintenanceInfoToString(Auth.AuthMaintenanceInfo authMaintenanceInfo)
	{
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo");

		if(authMaintenanceInfo != null)
		{
			LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, authMaintenanceInfo is not null");

			try
			{
				if(authMaintenanceInfo.toJSON().has("originResponse"))
				{
					LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, originResponse is not null");

					JSONObject jsonObject = new JSONObject();
					JSONObject jsonObjectData = new JSONObject();
					// originResponse is read as a string and parsed again as its own JSON object,
					// so it must hold JSON text; otherwise the outer catch makes the method return
					// "".
					JSONObject jsonObjectOrigin = new JSONObject(authMaintenanceInfo.toJSON().optString("originResponse"));

					jsonObject.put("type", "notice");

					jsonObjectData.put("errno", jsonObjectOrigin.optString("errno"));
					jsonObjectData.put("error", jsonObjectOrigin.optString("error"));
					// notice_show is always 1 in the output, whether or not a notice block is
					// present.
					jsonObjectData.put("notice_show", 1);


					// A failure inside the notice block is caught here. Fields put before the
					// failure stay, and the object is still returned with show true.
					try
					{
						if(jsonObjectOrigin.has("notice"))
						{
							LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, notice is not null");

							jsonObjectData.put("notice_title", jsonObjectOrigin.optJSONObject("notice").optString("title"));
							jsonObjectData.put("notice_message", jsonObjectOrigin.optJSONObject("notice").optString("message"));
							jsonObjectData.put("notice_button", jsonObjectOrigin.optJSONObject("notice").optString("button"));
							// The action arrives as a string and is parsed as an integer, so "2"
							// becomes 2. A missing or non-numeric action throws, leaving title,
							// message and button set but url, remaining_time and button_list
							// absent.
							jsonObjectData.put("notice_action", Integer.valueOf(jsonObjectOrigin.optJSONObject("notice").optString("action")));
							jsonObjectData.put("notice_url", jsonObjectOrigin.optJSONObject("notice").optString("url"));
							// optLong gives 0 when remaining_time is missing or unparseable.
							jsonObjectData.put("remaining_time", jsonObjectOrigin.optJSONObject("notice").optLong("remaining_time"));
							jsonObjectData.put("button_list", jsonObjectOrigin.optJSONObject("notice").optJSONArray("button_list"));
						}
					}catch (Exception e) {
						LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, notice data parsing exception");

						e.printStackTrace();
					}

					jsonObject.put("data", jsonObjectData);

					jsonObject.put("show", true);

					return jsonObject.toString();
				}
				else
				{
					LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, originResponse is null");

					return "";
				}
			} catch (Exception e)
			{
				// After this catch, control falls through to the final return "", so any outer
				// failure yields an empty string rather than partial JSON.
				LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, authMaintenanceInfo parsing exception");

				e.printStackTrace();
			}
		}
		else
		{
			LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, authMaintenanceInfo is null");

			return "";
		}

		return "";
	}


	/**
	 * 권한 설정 뷰에 대한 정보를 가져옴(화면에 직접 디자인하고 등록해서 사용)
	 * @param pvdCallBack 권한 설정 팝업에 대한 정보값 콜백(PermissionViewData)
	 */
	public void requestPermissionViewData(final PermissionViewDataCBWithData pvdCallBack) {

		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser requestPermissionViewData");

		// All three branches make the same call, so the result code does not change what the
		// callback receives: the converted data, or "" when the data is null.
		AuthImpl.INSTANCE.requestPermissionViewData(new Permission.PermissionViewDataListener()
		{
			@Override
			public void onPermissionViewData(ResultAPI resultAPI, Permission.PermissionViewData permissionViewData)
			{
				if (resultAPI.getCode() == ResultAPI.Code.AuthSkipPermissionView)

					pvdCallBack.permissionViewDataCBWithData(convertPermissionViewDataToString(permissionViewData));
				else if (resultAPI.getCode() == ResultAPI.Code.AuthInProgressRequestPermissionViewData)

					pvdCallBack.permissionViewDataCBWithData(convertPermissionViewDataToString(permissionViewData));
				else
					pvdCallBack.permissionViewDataCBWithData(convertPermissionViewDataToString(permissionViewData));
			}
		});
	}

	/**
	 * Output shape: {"contents":..., "permissions":[...], "commons":[...]}. Each entry holds
	 * title, contents, nativePermissionName and the category id. It returns "" for null input or
	 * when building the outer object throws.
	 */
	private String convertPermissionViewDataToString(Permission.PermissionViewData pvData)
	{
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertPermissionViewDataToString");

		if(pvData != null)
		{
			LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertPermissionViewDataToString, pvData is not null");

			JSONObject permissionData = null;

			try
			{
				permissionData = new JSONObject();

				JSONArray jPermissionList = new JSONArray();
				JSONArray jCommonList = new JSONArray();

				permissionData.put("contents", pvData.getContents());

				for(int i = 0 ; i < pvData.getPermissions().size() ; i++)
				{
					JSONObject jObject = new JSONObject();

					// Each entry has its own try, so one bad entry is dropped and the rest are
					// kept. For example, three permissions whose second entry throws give a list
					// of two.
					try
					{
						jObject.put("title",pvData.getPermissions().get(i).getTitle());
						jObject.put("contents",pvData.getPermissions().get(i).getContents());
						jObject.put("nativePermissionName",pvData.getPermissions().get(i).getNativePermissionName());
						jObject.put("permissionCategory",pvData.getPermissions().get(i).getPermissionCategory().getId());

						jPermissionList.put(jObject);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				// Commons are converted the same way as permissions, into a separate array.
				for(int i = 0 ; i < pvData.getCommons().size() ; i++)
				{
					JSONObject jObject = new JSONObject();

					try
					{
						jObject.put("title",pvData.getCommons().get(i).getTitle());
						jObject.put("contents",pvData.getCommons().get(i).getContents());
						jObject.put("nativePermissionName",pvData.getCommons().get(i).getNativePermissionName());
						jObject.put("permissionCategory",pvData.getCommons().get(i).getPermissionCategory().getId());

						jCommonList.put(jObject);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				permissionData.put("permissions", jPermissionList);
				permissionData.put("commons", jCommonList);

				return permissionData.toString();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return "";
			}
		}
		else
		{
			return "";
		}
	}

	/**
	 * 권한 허용에 대한 팝업을 제어하는데 사용
	 * @param isOn 허용 팝업을 사용하거나 사용하지 않거나
	 */
	public void setIsShowPermissionView(boolean isOn) {

		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setIsShowPermissionView, isOn : "+isOn);

		// Forwards the flag directly to AuthImpl's permission-view state.
		AuthImpl.INSTANCE.setPermissionViewState(isOn);
	}

	public void sendFunnelsLogs(String jsonData, String dimention) {

		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser sendFunnelsLogs");

		// A null jsonData is skipped silently; dimention is passed through as given, even if null.
		if(jsonData != null)
			AuthImpl.INSTANCE.sendFunnelsLogs(jsonData, dimention);
	}

	/**
	 * 권한 허용(승인)
	 * @param jPermissions 요청할 권한 데이터
	 * @param rpCallBack 권한 요청 결과 콜백
	 */
	public void requestUserPermissions(final String jPermissions, final RequestPermissionCBWithData rpCallBack)
	{
		// Guards run in order: a null callback returns without any request or callback, and then
		// an empty string reports WRONG_TYPE_DATA with null lists.
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser requestUserPermissions");

		if(rpCallBack == null)
		{
			LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser requestUserPermissions, callback is null");

			return;
		}

		if(TextUtils.isEmpty(jPermissions))
		{
			LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser requestUserPermissions, requests are empty");

			rpCallBack.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.WRONG_TYPE_DATA, null, null);
			return;
		}

		// 요청 형식: { "requests": [ 권한 이름, ... ] }
		JSONObject requestData = new JSONObject();
		List<String> requestList = new ArrayList<String>();

		try
		{
			// Expects {"requests":["name", ...]}. Malformed JSON or a missing key leaves the list
			// empty, and the empty list is still sent below instead of an error being reported.
			requestData = new JSONObject(jPermissions);

			JSONArray jsonArray = requestData.getJSONArray("requests");

			// Each element is cast to String, so a non-string element throws and stops the loop
			// with earlier names kept. For example, ["A",5,"B"] sends only ["A"].
			for(int i  = 0 ; i < jsonArray.length(); i++)
				requestList.add((String) jsonArray.get(i));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		PlatformHelper.RequestUserPermissionsListener requestUserPermissionsListener = new PlatformHelper.RequestUserPermissionsListener()
		{
			@Override
			public void onRequestUserPermissions(ResultAPI resultAPI, List<String> grantedList, List<String> deniedList)
			{
				if (resultAPI.getCode() == ResultAPI.Code.Success)
				{
					// On success, each list is wrapped by makePermissionListToString; either
					// string is null when the SDK passes a null list.
					rpCallBack.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.SUCCESS, makePermissionListToString(true, grantedList), makePermissionListToString(false, deniedList));
				} else if (resultAPI.getCode() == ResultAPI.Code.PlatformHelperOSVersionNotSupported)
				{
					rpCallBack.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.NOT_SUPPORT_OS_VERSION, null, null);
				} else
				{
					rpCallBack.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.ERROR, null, null);
				}
			}
		};
		// The request is made even when requestList ended up empty after a parsing failure.
		AuthImpl.INSTANCE.requestUserPermissions(requestList, requestUserPermissionsListener);
	}

	/**
	 * Wraps the list under one key chosen by isGranted. For example, true with ["A","B"] gives
	 * {"grantedList":["A","B"]}, and an empty list gives {"grantedList":[]}. It returns null when
	 * the list is null or the put throws.
	 */
	private String makePermissionListToString(boolean isGranted, List<String> list)
	{
		// 결과 형식: { "grantedList": [ ... ] } 또는 { "deniedList": [ ... ] }

		JSONObject jData = new JSONObject();

		if (list != null)
		{
			JSONArray jsonArray = new JSONArray();

			for (String p : list)
			{

				try
				{
					jsonArray.put(p);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			try
			{
				if (isGranted)
					jData.put("grantedList", jsonArray);
				else
					jData.put("deniedList", jsonArray);
			} catch (Exception e)
			{
				e.printStackTrace();
				jData = null;
			}
		}
		else
		{
			jData = null;
		}

		if (jData == null || TextUtils.isEmpty(jData.toString()))
		{
			return null;
		}
		else
		{
			return jData.toString();
		}
	}

	/**
	 * 공지 팝업이 표시되는지
	 */
	public enum SHOW_POPUP
	{
		/**
		 * Status codes passed to NoticePopupInfoCBWithData; getValue exposes 0, 1 and -1 for
		 * callers that need an integer.
		 */
		SHOW(0),
		NOT_SHOW(1),
		SHOW_POPUP_ERROR(-1);

		/**
		 * The 0 initializer is overwritten by the constructor for every constant.
		 */
		private int number = 0;

		private SHOW_POPUP(int num) {

			this.setValue(num);
		}

		private void setValue(int num) {

			this.number = num;
		}

		public int getValue() {

			return this.number;
		}
	}
	
	
	/**
	 * 공지 팝업을 닫거나, 표시되지 않음을 나타냄
	 */
	public enum POPUP_STATE
	{
		/**
		 * Status codes passed to NoticeShowPopupCBWithData: 0 for CLOSE, 1 for UNSHOWN and -1 for
		 * POPUP_STATE_ERROR.
		 */
		CLOSE(0),
		UNSHOWN(1),
		POPUP_STATE_ERROR(-1);

		private int number = 0;

		private POPUP_STATE(int num) {

			this.setValue(num);
		}

		private void setValue(int num) {

			this.number = num;
		}

		public int getValue() {

			return this.number;
		}
	}
	
	/**
	 * 권한 설정 결과
	 */
	public enum REQUEST_PERMISSION_STATE
	{
		/**
		 * Codes passed to RequestPermissionCBWithData. Only SUCCESS comes with non-null list
		 * strings; the other three are sent with null for both lists.
		 */
		SUCCESS(0),
		ERROR(-1),
		NOT_SUPPORT_OS_VERSION(-2),
		WRONG_TYPE_DATA(-3);

		private int number = 0;

		private REQUEST_PERMISSION_STATE(int num) {

			this.setValue(num);
		}

		private void setValue(int num) {

			this.number = num;
		}

		public int getValue() {

			return this.number;
		}
	}
	
	/**
	 * Receives the outcome of showNoticePopup; it is not called at all when the Activity is
	 * finished instead.
	 */
	public interface NoticeShowPopupCBWithData {
		void noticeShowPopupCBWithData(POPUP_STATE visibility);
	}
	
	
	/**
	 * data is the JSON built by convertAuthMaintenanceInfoToString when the state is SHOW, and
	 * null otherwise.
	 */
	public interface NoticePopupInfoCBWithData {
		void noticePopupInfoCBWithData(SHOW_POPUP state, String data);
	}
	
	
	/**
	 * data is the permission-view JSON string, or "" when the SDK gave no data.
	 */
	public interface PermissionViewDataCBWithData {
		void permissionViewDataCBWithData(String data);
	}
	
	/**
	 * grantedList and deniedList are JSON objects as strings, each keyed by its own list name, or
	 * null.
	 */
	public interface RequestPermissionCBWithData {
		void requestPermissionCBWithData(REQUEST_PERMISSION_STATE result, String grantedList, String deniedList);
	}

}
