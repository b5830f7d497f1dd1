/*
 * Shows a full-screen, dimmed dialog that holds a web view, loads a login URL by GET or POST, and
 * turns custom-scheme navigations into one result for a listener. The second constructor builds
 * the dialog through createWebViewDialog with a WebViewCallBack client, and show() then loads the
 * page and posts the display to the main looper. The callbacks record the outcome in select or in
 * the webView error fields. Closing goes through AuthV4Dialog.dismiss, which posts a runnable that
 * notifies the listener at most once. A progress dialog covers page loads, and a delayed timeout
 * message can switch url to a mirror and reload.
 */
package com.galvivo.authv4

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast

import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.HivePicture
import com.galvivo.ui.DialogResizer
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.view.HiveAnimationButton

import java.io.UnsupportedEncodingException

/**
 * HIVE Login 을 위한 WebView Dialog
 */
internal open class AuthV4WebViewDialog {
    // 웹뷰 다이얼로그
    internal lateinit var webViewDialog: AuthV4WebViewDialog.AuthV4Dialog
    // 웹뷰
    internal lateinit var webView: HiveWebView
    // 로그인 발생 이벤트 스키마
    internal var scheme: String? = null
    // 로그인 발생 호스트
    internal var host: String? = null
    // 로그인 url
    internal var url: String = ""

    /**
     * When non-blank, loadWebView sends this as a UTF-8 POST body instead of a GET; the second
     * constructor turns a blank value into "".
     */
    internal var postData: String? = null

    // 로그인 결과가 저장되는 문자열
    internal var select: String? = null

    /**
     * Zero means no error. onReceivedError stores a non-zero code here, and AuthV4Dialog.dismiss
     * then calls onReceivedError on the listener instead of onWebViewFinish.
     */
    internal var webViewErrorCode: Int = 0
    internal var webViewDescription: String? = null
    internal var webViewFailingUrl: String? = null

    // 로그인이 끝난 결과를 받기 위한 리스너
    internal interface AuthV4WebViewDialogListener {
        /**
         * Receives select, which stays null if the dialog closes before any scheme sets it, for
         * example through the close button.
         */
        fun onWebViewFinish(scheme: String?)
        fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?)
    }

    /**
     * Set to null after the first delivery in AuthV4Dialog.dismiss, so later dismiss calls notify
     * no one.
     */
    internal var authV4WebViewDialogListener: AuthV4WebViewDialogListener? = null

    /**
     * TYPE_NONE hides the close button, TYPE_NORMAL gives it the dark slide animations, and
     * TYPE_THEME leaves the layout's own look.
     */
    enum class CloseButtonType {
        TYPE_NONE,
        TYPE_NORMAL,
        TYPE_THEME
    }

    /**
     * Read by createWebViewDialog, so it must be assigned before that call; the second constructor
     * does so.
     */
    internal var closeButtonType: CloseButtonType = CloseButtonType.TYPE_NORMAL

    /**
     * Reports false until webViewDialog exists, which the first constructor never creates.
     */
    open var isShowing = false
        get() = if (::webViewDialog.isInitialized) webViewDialog.isShowing else false
        internal set

    /**
     * Created in createWebViewDialog. Until then, onResume and onPause do nothing.
     */
    private var dialogResizer: DialogResizer? = null

    internal var loadingText: String? = "Loading..."
    /**
     * Used as the context for both dialogs, for resource lookups and for starting browser intents.
     */
    internal var activity: Activity
    /**
     * Replaced on a page start only when none is showing, and dismissed on page finish, error,
     * timeout or back press.
     */
    internal var webProgressDialog: ProgressDialog? = null

    /**
     * 웹뷰 로딩중일 때, 다이얼로그를 보여주기 위한 액티비티
     * @param activity 액티비티
     */
    internal constructor(activity: Activity) {
        // This constructor leaves webViewDialog and webView uninitialized; isShowing and dismiss()
        // check for that before touching the dialog.
        this.activity = activity
        loadingText = Resource.getString("hive_useragree_dialog_loading")
    }

    /**
     * 로그인 진행을 위한 웹뷰 다이얼로그
     * @param activity 웹뷰를 만들기 위한 액티비티
     * @param url 로그인 URL
     * @param postData POST 파라미터
     * @param scheme 네이티브 로그인 호출을 위한 스키마
     * @param host 네이티브 로그인 호출을 위한 호스트
     * @param buttonType 웹뷰 닫기 버튼
     * @param onPostWebViewListener 웹뷰의 로그인 결과(Closed 된 경우)를 받기 위한 리스너
     */
    internal constructor(activity: Activity, url: String, postData: String, scheme: String?, host: String?, buttonType: CloseButtonType,
                         onPostWebViewListener: AuthV4WebViewDialogListener) {
        // The full URL and the post data go to iL, while iR gets only the URL.
        LoggerImpl.iL(AuthV4.TAG, "[AuthV4WebViewDialog] " +
                "\nurl : $url" +
                "\npostData : $postData")
        LoggerImpl.iR(AuthV4.TAG, "[AuthV4WebViewDialog] \nurl : $url")
        this.activity = activity
        this.url = url
        // A blank body becomes "" so loadWebView takes the GET branch.
        this.postData = if (postData.isBlank()) "" else postData
        this.scheme = scheme
        this.host = host

        closeButtonType = buttonType
        authV4WebViewDialogListener = onPostWebViewListener
        loadingText = Resource.getString("hive_useragree_dialog_loading")

        // Must run after closeButtonType and the listener are set. It also assigns webView and
        // dialogResizer as side effects.
        webViewDialog = createWebViewDialog(WebViewCallBack())

        // Status Bar 없애기 UISystemUI Hidden
        if (UrlManager.AuthV4.viewIdp == url ||
                UrlManager.AuthV4.viewSelectIdp == url) {
            var uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiOptions = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }

            webViewDialog.window?.decorView?.systemUiVisibility = uiOptions

            // Whenever the system reports a visibility without the FULLSCREEN bit, uiOptions is
            // applied again. For example, visibility 0 has that bit clear, so the flags are
            // restored.
            webViewDialog.window?.decorView?.setOnSystemUiVisibilityChangeListener { visibility ->
                if (0 == (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN)) {
                    webViewDialog.window?.decorView?.systemUiVisibility = uiOptions
                }
            }
        }
    }

    /**
     * onResume and onPause forward the host's lifecycle to the resizer, which follows orientation
     * changes.
     */
    fun onResume() {
        dialogResizer?.start()
    }

    fun onPause() {
        dialogResizer?.stop()
    }

    /**
     * Copied to a local so the null check holds for the smart cast. Null or blank data loads by
     * GET, and anything else is posted. Also called from the timeout handler after url is swapped
     * for a mirror.
     */
    internal fun loadWebView() {
        val postData = postData
        if (postData == null || postData.isBlank()) {
            webView.loadUrl(url)
        } else {
            try {
                webView.postUrlCI(url, postData.toByteArray(Charsets.UTF_8))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }
    }
    /**
     * 웹뷰 다이얼로그 보이기
     */
    open fun show() {
        // Loading runs on the caller's thread, but the dialog's show is posted to the main looper
        // and skipped if the dialog is already visible.
        LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] show")
        loadWebView()

        if (!webViewDialog.isShowing) {
            Handler(Looper.getMainLooper()).post { webViewDialog.show() }
        }
    }

    /**
     * 웹뷰 다이얼로그 만들기
     */
    internal fun createWebViewDialog(webViewClient: HiveWebViewClient): AuthV4Dialog {
        // The window background is black at alpha 204 of 255, about 80% opacity, laid over a
        // translucent, full-screen theme with no title.
        val webViewDialog = AuthV4Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        val drawable = ColorDrawable(Color.BLACK)
        drawable.alpha = 204
        webViewDialog.window?.setBackgroundDrawable(drawable)
        // Layout and view ids are looked up by name at runtime, so the layout must define
        // hive_authv4_webview, hive_authv4_webview_spinner and hive_authv4_close_button.
        val layout = Resource.getLayoutId(activity, "hive_authv4_dialog")
        webViewDialog.setContentView(layout)

        // for orientation change
        dialogResizer = DialogResizer(webViewDialog)

        // WebView
        webView = webViewDialog.findViewById(Resource.getViewId(activity, "hive_authv4_webview"))

        // Progress
        val spinner: ProgressBar = webViewDialog.findViewById(Resource.getViewId(activity, "hive_authv4_webview_spinner"))

        // close button
        val closeButton = webViewDialog.findViewById<HiveAnimationButton>(Resource.getViewId(activity, "hive_authv4_close_button"))
        // The when statement covers every CloseButtonType. TYPE_THEME makes no change.
        when (closeButtonType) {
            CloseButtonType.TYPE_NONE -> closeButton.visibility = View.GONE
            CloseButtonType.TYPE_NORMAL -> {
                closeButton.setImageResource(R.drawable.authv4_social_close_btn_down_to_up_dark)
                closeButton.setOffAnimationResourcesId(R.drawable.authv4_social_close_btn_up_to_down_dark)
                closeButton.setOnAnimationResourcesId(R.drawable.authv4_social_close_btn_down_to_up_dark)
            }
            CloseButtonType.TYPE_THEME -> {
            }
        }
        // The spinner is always hidden, and page loads show the ProgressDialog started in
        // onPageStarted instead.
        spinner.visibility = View.GONE

        // 닫기 버튼을 누르면 다이얼로그 닫기
        closeButton.setOnClickedListener { webViewDialog.dismiss() }

        // WebView Setting
        setWebViewSettings(webViewClient)

        return webViewDialog
    }

    // WebView Setting
    private fun setWebViewSettings(webViewClient: HiveWebViewClient) {
        // The transparent background lets the dimmed window show through. JavaScript is enabled,
        // which the javascript: picture callbacks in handleHiveScheme rely on, and caching is off
        // so each load fetches from the network.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.builtInZoomControls = true
        webView.settings.useWideViewPort = true
        webView.settings.defaultTextEncodingName = "UTF-8"
        webView.setPadding(0, 0, 0, 0)
        webView.webViewClient = webViewClient
        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    /**
     * Back key 를 웹뷰에서 처리하기 위한 이벤트
     * @return 웹에서 소비되면 true, 웹에서 처리하지 않는다면 false
     */
    internal open fun internalBackPressed(): Boolean {
        // With history, this goes back and consumes the key. Otherwise it stops loading, closes
        // the progress dialog and returns false so AuthV4Dialog falls back to the default back
        // handling.
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        } else {
            if (webView.isShown) {
                webView.stopLoading()
            }

            val dlg = webProgressDialog
            if (dlg != null && dlg.isShowing) {
                dlg.dismiss()
            }
        }

        return false
    }

    /**
     * Hive Scheme Event 처리
     * @param uri Scheme Uri
     */
    internal fun handleHiveScheme(uri: Uri): Boolean {
        // The full URI goes to iL, while iR gets only its length.
        LoggerImpl.iL(AuthV4.TAG, "[AuthV4WebViewDialog] \nhandleHiveScheme: $uri\n")
        LoggerImpl.iR(AuthV4.TAG, "[AuthV4WebViewDialog] \nhandleHiveScheme: ${uri.toString().length}\n")

        // These are filled only by the login branch. redirect is used after the when statement,
        // and only when dismiss is false.
        var dismiss = false
        var uid: String? = null
        var member: String? = null
        var redirect: String? = null
        var profileName: String? = null
        var profileImage: String? = null
        var sessionKey: String? = null

        // Dispatches on the URI host, and each branch decides whether the dialog closes. logout
        // returns early and closes later, from its callback.
        when (uri.host) {
            "openbrowser" -> {
                try {
                    // The close parameter defaults to false, which keeps the dialog open over the
                    // browser. Any exception while starting the intent, such as no activity able
                    // to handle the URL, forces a dismiss.
                    dismiss = uri.getBooleanQueryParameter("close", false)

                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(getQueryParameter(uri, "url"))
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    dismiss = true
                }
            }
            "getpicture" -> {
                // Each parameter is parsed in its own try, so one bad value keeps only its own
                // default. For example, maxLongSize=abc throws NumberFormatException and 500
                // stays.
                var type: String? = "gallery"
                var maxLongSize = 500
                var outputFileType = "JPEG"
                var quality = 100

                try {
                    type = getQueryParameter(uri, "type") ?: "gallery"
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    maxLongSize = Integer.parseInt(getQueryParameter(uri, "maxLongSize") ?: "500")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    outputFileType = getQueryParameter(uri, "outputFileType") ?: "JPEG"
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    quality = Integer.parseInt(getQueryParameter(uri, "quality") ?: "100")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // A type other than camera or gallery does nothing, and the dialog stays open
                // because dismiss is false and redirect is null.
                if ("camera" == type) {
                    HivePicture.getPictureFromCamera(maxLongSize, outputFileType, quality, object : HivePicture.HivePictureResultListener {
                        override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                            // The result is passed to the page as a quoted string; a failure or a
                            // null image gives ''.
                            webView.loadUrl("javascript:window['native'].getPictureCallback('${(if (result.isSuccess) base64encodeString else null) ?: ""}')")
                        }
                    })
                } else if ("gallery" == type) {
                    HivePicture.getPictureFromGallery(maxLongSize, outputFileType, quality, object : HivePicture.HivePictureResultListener {
                        override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                            webView.loadUrl("javascript:window['native'].getPictureCallback('${(if (result.isSuccess) base64encodeString else null) ?: ""}')")
                        }
                    })
                }
            }
            "close" -> {
                dismiss = true
            }
            "login" -> {
                // Close defaults to true, even if parsing throws partway. close=false keeps the
                // dialog open so a redirect can load.
                dismiss = true
                try {
                    dismiss = uri.getBooleanQueryParameter("close", true)
                    sessionKey = getQueryParameter(uri, "sessionkey")
                    uid = getQueryParameter(uri, "uid")
                    // The did value is read but not kept.
                    getQueryParameter(uri, "did")
                    member = getQueryParameter(uri, "member")
                    redirect = getQueryParameter(uri, "redirect")
                    profileName = getQueryParameter(uri, "profile_name")
                    profileImage = getQueryParameter(uri, "profile_img")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Credentials are saved only when member is non-blank, with a single
                // writeProperties after all the setValue calls. uid or sessionKey may still be
                // null when stored.
                if (!member.isNullOrBlank()) {
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_UID, uid)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, sessionKey)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, member)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_PROFILE_NAME, profileName)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_PROFILE_IMG, profileImage)
                    Property.INSTANCE.writeProperties()
                }
            }
            "logout" -> {
                // Disconnects asynchronously and sets select and dismisses only in the callback.
                // Returning true right away keeps the web view from following the URI.
                AuthV4Impl.disconnect(AuthV4.ProviderType.HIVE, object : AuthV4.AuthV4DisconnectListener {
                    override fun onAuthV4Disconnect(result: ResultAPI) {
                        select = uri.toString()
                        webViewDialog.dismiss()
                    }
                })
                return true
            }
            else -> {
                // An unknown host closes the dialog with the whole URI as the result.
                dismiss = true
            }
        }

        if (dismiss) {
            select = uri.toString()
            webViewDialog.dismiss()
        } else if (!redirect.isNullOrBlank()) {
            LoggerImpl.dL("[AuthV4WebViewDialog] redirect : $redirect")
            LoggerImpl.dR("[AuthV4WebViewDialog] redirect")
            webView.loadUrl(redirect)
        }

        // Every host that falls through reports the scheme as handled.
        return true
    }

    /**
     * SDK 버전에 따라 URL 에 있는 파라미터 값에서 + 기호를 처리하기 위한 메소드
     * for lower than 16: replace + with white space
     * @param uri 오류인 경우 null 처리, 내부에는 decode 가 처리되어 있음.
     * @param key 키값
     * @return 값
     */
    internal fun getQueryParameter(uri: Uri?, key: String): String? {
        // Below API 16, a non-blank value has '+' replaced by a space: "a+b" becomes "a b" on API
        // 15 and stays unchanged on 16 and later. A null uri gives null.
        val value = uri?.getQueryParameter(key)
        return if (value?.isBlank() == false && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            value.replace('+', ' ')
        else value
    }

    /**
     * Guarded because the first constructor never creates the dialog.
     */
    open fun dismiss() {
        if (::webViewDialog.isInitialized) {
            webViewDialog.dismiss()
        }
    }

    /**
     * Web View Finish(결과값)를 처리하기 위한 콜백
     */
    inner class WebViewCallBack : HiveWebViewClient() {
        /**
         * Set true once, when this client is created, and cleared by a finished page, an error or
         * a fired timeout. The code here never sets it back to true, so once it is cleared, later
         * timeout messages do nothing.
         */
        var webViewTimeoutFlag = true

        /**
         * Each onPageStarted queues message 0, delayed by the HTTP connect timeout in seconds
         * times 1000; a 10-second setting gives 10000 ms. Queued messages are never removed, so
         * only the flag decides whether one acts.
         */
        private val timeoutHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (msg.what == 0) {
                    if (webViewTimeoutFlag) {
                        webViewTimeoutFlag = false
                        val dlg = webProgressDialog
                        if (dlg != null) {
                            if (dlg.isShowing) {
                                dlg.dismiss()
                            }
                        }
                        /* Mirror-URL 대응 */
                        val mirrorUrl = UrlManager.getMirrorUrl(url)
                        // With no mirror for the current url, nothing more happens and the dialog
                        // stays open with the progress dialog closed. With a mirror, url is
                        // replaced and reloaded, and a toast appears if Configuration.useLog is
                        // set.
                        if (mirrorUrl != null) {
                            url = mirrorUrl
                            LoggerImpl.eL("\n[AuthV4WebView] Mirror Url: $mirrorUrl")
                            LoggerImpl.eR("\n[AuthV4WebView] Mirror Url enable")
                            if (Configuration.useLog) {
                                Android.runOnMainThread(Runnable {
                                    Toast.makeText(Configuration.context, "[AuthV4WebView] Mirror Url: $mirrorUrl", Toast.LENGTH_LONG).show()
                                })
                            }
                            loadWebView()
                        }
                    }
                }

                super.handleMessage(msg)
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] \nonPageStarted: $url\n")

            // A new ProgressDialog is made only when none is showing, so a chain of redirects
            // reuses the visible one. It is cancelable, so the back key can close it.
            if (webProgressDialog == null || !webProgressDialog!!.isShowing) {
                webProgressDialog = ProgressDialog(activity)
                webProgressDialog!!.setMessage(loadingText)
                webProgressDialog!!.setCancelable(true)
                webProgressDialog?.show()
            }

            // Every page start, redirects included, queues another timeout message.
            timeoutHandler.sendEmptyMessageDelayed(0, ConfigurationImpl.getHttpConnectTimeout().toLong() * 1000)
            super.onPageStarted(view, url, favicon)
        }

        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] \nschemeEvent: $scheme\n")
            try {
                // A match on both the configured scheme and host is the login result. Its URL goes
                // to select and the dialog closes. Otherwise, hive and c2shub URIs go to
                // handleHiveScheme. Exceptions fall through to the superclass.
                if (this@AuthV4WebViewDialog.scheme == scheme.scheme &&
                        this@AuthV4WebViewDialog.host == scheme.host) {
                    select = scheme.url
                    webViewDialog.dismiss()
                    return true
                } else if ("hive" == scheme.scheme || "c2shub" == scheme.scheme) {
                    return handleHiveScheme(Uri.parse(scheme.url))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return super.schemeEvent(view, scheme)
        }

        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] \nonPageFinished: $url\n")
            // Clearing the flag stops any pending timeout message from switching to a mirror.
            webViewTimeoutFlag = false
            val dlg = webProgressDialog
            if (dlg != null && dlg.isShowing) {
                dlg.dismiss()
            }

            super.onPageFinished(view, url)
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4WebViewDialog] \nonReceivedError(Old?): $errorCode$description\n")
            // The recorded error makes AuthV4Dialog.dismiss report onReceivedError with these
            // values instead of a finish.
            webViewErrorCode = errorCode
            webViewDescription = description
            webViewFailingUrl = failingUrl
            webViewTimeoutFlag = false
            val dlg = webProgressDialog
            if (dlg != null && dlg.isShowing) {
                dlg.dismiss()
            }

            webViewDialog.dismiss()
            super.onReceivedError(view, errorCode, description, failingUrl)
        }
    }

    /**
     * 웹뷰를 담는 다이얼로그 (Back key, 닫힘 결과 전달 처리)
     */
    inner class AuthV4Dialog : Dialog {
        /**
         * Both constructors pass the window's decor view to
         * Android.setOnSystemUiVisibilityChangeListener.
         */
        constructor(context: Context) : super(context) {
            Android.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }
        constructor(context: Context, themeResId: Int) : super(context, themeResId) {
            Android.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }

        // Back key 이벤트 처리
        override fun onBackPressed() {
            // The web view gets the key first, and the dialog's default back handling runs only
            // when the web view has no history to go back to.
            if (!internalBackPressed()) {
                super.onBackPressed()
            }
        }

        /**
         * Loading stops first if the view is shown. The listener call is posted to the main
         * looper, so it runs after super.dismiss has returned. A non-zero webViewErrorCode sends
         * onReceivedError, and otherwise onWebViewFinish(select) is sent. Clearing the listener
         * afterwards means repeated dismiss calls notify only once.
         */
        override fun dismiss() {
            if (webView.isShown) {
                webView.stopLoading()
            }

            val finishRunnable = Runnable {
                if (authV4WebViewDialogListener != null) {
                    LoggerImpl.w(AuthV4.TAG, "[AuthV4WebViewDialog] \nCode check :::: $webViewErrorCode\n")
                    if (webViewErrorCode == 0) {
                        authV4WebViewDialogListener?.onWebViewFinish(select)
                    } else {
                        authV4WebViewDialogListener?.onReceivedError(webViewErrorCode, webViewDescription, webViewFailingUrl)
                    }

                    authV4WebViewDialogListener = null
                }
            }

            Handler(Looper.getMainLooper()).post(finishRunnable)
            super.dismiss()
        }
    }
}
