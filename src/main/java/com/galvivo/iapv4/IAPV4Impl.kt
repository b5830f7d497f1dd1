/*
 * Routes in-app purchase calls from the game to the market implementation chosen by
 * selectedMarket, and keeps the state those calls depend on. Each public API first runs
 * checkParams and the same guards, such as a non-blank marketPid and a selected market, then
 * forwards to markets[selectedMarket]. Market implementations report back through the on*Finish
 * methods, which send purchase logs through IAPV4Network and post the listener callback to the
 * main looper. TransactionInfo keeps a persisted list of in-progress transactions, which purchase
 * checks before it starts. Activity and Hive lifecycle events are forwarded to every registered
 * market and reset the shared state.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.put
import com.galvivo.HiveActivity
import com.galvivo.IAPV4.IAPV4BalanceInfoListener
import com.galvivo.IAPV4.IAPV4CheckPromotePurchaseListener
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4ReceiptAmazon
import com.galvivo.IAPV4.IAPV4ReceiptGoogle
import com.galvivo.IAPV4.IAPV4ReceiptHuawei
import com.galvivo.IAPV4.IAPV4ReceiptLebi
import com.galvivo.IAPV4.IAPV4ReceiptOneStore
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code.*
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import com.galvivo.iapv4.IAPV4Network.REQUEST_NETWORK_API
import com.galvivo.iapv4.IAPV4Network.REQUEST_NETWORK_API.*
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.standalone.HiveLifecycle.HiveAccount
import com.galvivo.ui.OnActivityLifecycle
import java.io.Serializable
import java.text.NumberFormat
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Process-wide singleton that is itself a BaseMarketAPI, so it shares the market interface and the
 * isInitialized/setInitialized state it inherits; every public call goes through the guards here
 * before it reaches a concrete market.
 */
internal object IAPV4Impl : BaseMarketAPI() {

    /**
     * IAPV4Type value of the market in use; 0 means no market is selected, and every
     * purchase-related call checks for that and fails with IAPV4NeedMarketConnect.
     */
    var selectedMarket = 0

    /**
     * Set false in onResume and true in onPause, before the markets are told about the pause.
     */
    internal var isPause = false
    /**
     * Guard for showMarketSelection: while it is true, another selection request gets IN_PROGRESS
     * instead of opening a second payment screen.
     */
    internal var isShowPayment = false

    /**
     * Set true before the market request is sent, so a second marketConnect made while the first
     * is still running is answered with AlreadyConnectedRunnable.
     */
    internal var isMarketConnect = false
    /**
     * When blank, showMarketSelection cannot open a selection page and either returns the already
     * selected market or fails with IAPV4EmptyMarketURL.
     */
    internal var marketSelectUrl : String? = null
    /**
     * Keyed by IAPV4Type.value; the init block fills every key with NotSupportMarket, so a lookup
     * for any known type finds an object even before a real market is put in its place.
     */
    internal var markets = SparseArray<BaseMarketAPI>()

    /**
     * Holds one pending promoted product id, set by setPromotePurchaseMarketPid and handed out
     * once by checkPromotePurchase.
     */
    internal var promotePurchaseMarketPid: String? = null //Promote Purchase

    var useGoogleAccountId = true
        private set

    /**
     * Runs once, when the object is first accessed, so the placeholders and both lifecycle
     * listeners are in place before any API call is handled.
     */
    init {
        LoggerImpl.v("[HiveIAP] create HiveIAP")

        for (type in IAPV4Type.values()) {
            markets.put(type.value, NotSupportMarket)
        }

        // Lets this object receive Activity events without the game forwarding them; each one is
        // passed on to the matching method below, which fans it out to the markets.
        HiveActivity.registerHiveActivityLifecycleListeners(object : OnActivityLifecycle {
            override fun onStart(activity: Activity) {
                IAPV4Impl.onStart(activity)
            }
            override fun onResume(activity: Activity) {
                IAPV4Impl.onResume(activity)
            }
            override fun onPause(activity: Activity) {
                IAPV4Impl.onPause(activity)
            }
            override fun onDestroy(activity: Activity) {
                IAPV4Impl.onDestroy(activity)
            }
            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                IAPV4Impl.onActivityResult(activity, requestCode, resultCode, data)
            }
        })

        // On a Hive reset, the persisted transaction list and the queued purchase logs are both
        // cleared.
        HiveLifecycle.registerHiveLifecycleListeners(object : HiveLifecycle.HiveLifecycleListener {
            override fun onReset() {
                TransactionInfo.reset()
                IAPV4LogSender.reset()
            }
        })
    }

    fun setUseGoogleAccountId(isOn: Boolean) {
        // 설정값은 더 이상 사용하지 않음
    }

    /**
     * Connects at most once: without Hive setup it reports failure and marks this object
     * uninitialized; if already connecting or connected it reports that; otherwise it requests
     * market info. In each of the first two cases the listener is called later on the main thread,
     * not inside this call.
     */
    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.v("[HiveIAP] initialize")
        val handler = Handler(Looper.getMainLooper())
        if (!HiveLifecycle.isStandAlone() && !HiveLifecycle.isInitialize() && !HiveLifecycle.isSetup()) {
            setInitialized(false)
            handler.post(NotInitializedRunnable(listener))
        } else if (isMarketConnect) {
            handler.post(AlreadyConnectedRunnable(listener))
        } else {
            isMarketConnect = true
            // The market list is requested with the "subscription" argument, and
            // MarketConnectCallback gets the main-thread handler so it can deliver the result
            // there.
            IAPV4Network.market("subscription", MarketConnectCallback(handler, listener))
        }
    }

    /**
     * With no market selected yet, the market selection flow is started first;
     * NoMarketSelectedListener keeps the handler and the original listener so the product query
     * can go on once a market is chosen.
     */
    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] getProductInfo")
        val handler = Handler(Looper.getMainLooper())
        val result = checkParams("getProductInfo", listener)
        if (result.isFailure()) {
            handler.post(ProductInfoFailRunnable(listener, result))
        } else if (selectedMarket == 0) {
            LoggerImpl.v("[HiveIAP] no selected market")
            showMarketSelection(NoMarketSelectedListener(handler, listener))
        } else {
            markets[selectedMarket].getProductInfo(listener)
        }
    }

    /**
     * Same flow as getProductInfo, but for subscription products and with the
     * subscription-specific runnable and selection listener.
     */
    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] getSubscriptionProductInfo")
        val handler = Handler(Looper.getMainLooper())
        val result = checkParams("getSubscriptionProductInfo", listener)
        if (result.isFailure()) {
            handler.post(SubscriptionProductInfoFailRunnable(listener, result))
        } else if (selectedMarket == 0) {
            LoggerImpl.v("[HiveIAP] no selected market")
            showMarketSelection(NoSubscriptionMarketSelectedListener(handler, listener))
        } else {
            markets[selectedMarket].getSubscriptionProductInfo(listener)
        }
    }

    /**
     * Synchronized on the object, so concurrent purchase calls run these checks one at a time. The
     * checks run in a fixed order: Hive and market setup, blank id, selected market, cached
     * product info, a pending transaction for the same product. Any failure is reported through
     * onPurchaseFinish without a receipt, so no purchase log is sent. The market purchase starts
     * only after the pre-purchase log is queued.
     */
    @Synchronized override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.vL("[HiveIAP] purchase marketPid: $marketPid, additionalInfo: ${additionalInfo}")
        LoggerImpl.vR("[HiveIAP] purchase marketPid: $marketPid, additionalInfo: ")

        // 초기화 여부 체크
        var result = checkParams("purchase", listener)
        if (result.isFailure()) {
            onPurchaseFinish(result, null, listener)
            return
        }

        // 구매할 marketPid null, empty 체크
        if (marketPid.isBlank()) {
            // A blank id such as "  " fails here with INVALID_PARAM before any market is asked.
            LoggerImpl.e("[HiveIAP] purchase marketPid is empty")
            result = ResultAPI(ResultAPI.INVALID_PARAM, IAPV4EmptyParamMarketPID, "[HiveIAP] purchase need marketPid")
            onPurchaseFinish(result, null, listener)
            return
        }

        // checkParams passes when no market is selected, so that case needs its own check here.
        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] purchase no selected market")

            result = ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4NeedMarketConnect,
                "[HiveIAP] purchase need initialize, getProductInfo or showPayment API")
            onPurchaseFinish(result, null, listener)
            return
        }

        // 상품 정보 체크
        val productInfo = markets[selectedMarket].getProductInfo(marketPid)
        // Only products already fetched by getProductInfo are known to the market, so a purchase
        // made before the product list is loaded fails with IAPV4ProductNotExist.
        if (productInfo == null) {
            LoggerImpl.e("[HiveIAP] purchase check error: need product info for marketPid: $marketPid")
            result = ResultAPI(ResultAPI.INVALID_PARAM, IAPV4ProductNotExist, "[HiveIAP] purchase check error: need product info for marketPid: $marketPid")
            onPurchaseFinish(result, null, listener)
            return
        }

        // 상품 정보 생성
        val packageInfo = JSONObject().apply {
            // The return in the catch leaves purchase itself, because apply is inline, so no
            // pre-purchase log or market call follows a failed JSON build.
            try {
                put(KEY_market_pid, marketPid)
                put(KEY_price, productInfo.price)
                put(KEY_currency, productInfo.currency)
                put(KEY_request_time_ms, System.currentTimeMillis())
            } catch (e: JSONException) {
                LoggerImpl.e("[HiveIAP] purchase marketPid error")
                result = ResultAPI(ResultAPI.INVALID_PARAM, IAPV4PurchaseParamJsonException, "[HiveIAP] purchase marketPid error: $marketPid")
                onPurchaseFinish(result, null, listener)
                return
            }
        }

        // 구매 요청한 상품에 대한 트랜잭션 체크
        if (TransactionInfo.isContains(selectedMarket, marketPid)) {
            // A stored transaction with the same market id and marketPid means an earlier purchase
            // of this product is unfinished; the caller gets NEED_RESTORE and must restore and
            // finish it before buying again.
            LoggerImpl.i("[HiveIAP] purchase transaction market id: ${IAPV4Type.findValue(selectedMarket)}")
            result = ResultAPI(ResultAPI.NEED_RESTORE, IAPV4NeedRestore,
                "[HiveIAP] purchase need restore, market id: ${IAPV4Type.findValue(selectedMarket)}")
            onPurchaseFinish(result, null, listener)
            return
        }

        // 구매 시작 로그 저장
        IAPV4Network.purchase(REQUEST_PRE_PURCHASE, packageInfo)

        // From here the market implementation owns the flow and is expected to report through
        // onPurchaseFinish.
        markets[selectedMarket].purchase(marketPid, additionalInfo, listener)
    }

    /**
     * Runs the same checks in the same order as purchase, including the pending-transaction check
     * on the new marketPid. It then forwards oldMarketPid, which is not checked here, to the
     * market's subscription update.
     */
    @Synchronized override fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.vL("[HiveIAP] purchaseSubscriptionUpdate marketPid: $marketPid, additionalInfo: ${additionalInfo}")
        LoggerImpl.vR("[HiveIAP] purchaseSubscriptionUpdate marketPid: $marketPid, additionalInfo: ")

        // 초기화 여부 체크
        var result = checkParams("purchaseSubscriptionUpdate", listener)
        if (result.isFailure()) {
            onPurchaseFinish(result, null, listener)
            return
        }

        // 구매할 marketPid null, empty 체크
        if (marketPid.isBlank()) {
            LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate marketPid is empty")
            result = ResultAPI(ResultAPI.INVALID_PARAM, IAPV4EmptyParamMarketPID, "[HiveIAP] purchase need marketPid")
            onPurchaseFinish(result, null, listener)
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] purchaseSubscriptionUpdate no selected market")

            result = ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4NeedMarketConnect,
                "[HiveIAP] purchase need initialize, getProductInfo or showPayment API")
            onPurchaseFinish(result, null, listener)
            return
        }

        // 상품 정보 체크
        val productInfo = markets[selectedMarket].getProductInfo(marketPid)
        if (productInfo == null) {
            LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate check error: need product info for marketPid: $marketPid")
            result = ResultAPI(ResultAPI.INVALID_PARAM, IAPV4ProductNotExist, "[HiveIAP] purchase check error: need product info for marketPid: $marketPid")
            onPurchaseFinish(result, null, listener)
            return
        }

        // 상품 정보 생성
        val packageInfo = JSONObject().apply {
            try {
                put(KEY_market_pid, marketPid)
                put(KEY_price, productInfo.price)
                put(KEY_currency, productInfo.currency)
                put(KEY_request_time_ms, System.currentTimeMillis())
            } catch (e: JSONException) {
                LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate marketPid error")
                result = ResultAPI(ResultAPI.INVALID_PARAM, IAPV4PurchaseParamJsonException, "[HiveIAP] purchase marketPid error: $marketPid")
                onPurchaseFinish(result, null, listener)
                return
            }
        }

        // 구매 요청한 상품에 대한 트랜잭션 체크
        if (TransactionInfo.isContains(selectedMarket, marketPid)) {
            LoggerImpl.i("[HiveIAP] purchaseSubscriptionUpdate transaction market id: ${IAPV4Type.findValue(selectedMarket)}")
            result = ResultAPI(ResultAPI.NEED_RESTORE, IAPV4NeedRestore,
                "[HiveIAP] purchase need restore, market id: ${IAPV4Type.findValue(selectedMarket)}")
            onPurchaseFinish(result, null, listener)
            return
        }

        // 구매 시작 로그 저장
        IAPV4Network.purchase(REQUEST_PRE_PURCHASE, packageInfo)

        markets[selectedMarket].purchaseSubscriptionUpdate(marketPid, oldMarketPid, additionalInfo, listener)
    }

    /**
     * When the market has not loaded its consumable product list yet, restore fetches it first;
     * RestoreProductInfoListener wraps the caller's listener so restoring can follow once the list
     * is loaded.
     */
    @Synchronized override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] restore")

        val result = checkParams("restore", listener)
        if (result.isFailure()) {
            onRestoreFinish(result, null, listener)
        } else if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] restore no selected market")
            val failResult = ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4NeedMarketConnect,
                "[HiveIAP] restore need initialize, getProductInfo or showPayment API")
            onRestoreFinish(failResult, null, listener)
        } else {
            if (!markets[selectedMarket].isGetConsumableProductList()) {
                LoggerImpl.w("[HiveIAP] restore product list is empty. try internal getProductInfo().")
                markets[selectedMarket].getProductInfo(RestoreProductInfoListener(listener))
            } else {
                markets[selectedMarket].restore(listener)
            }
        }
    }

    /**
     * Subscription version of restore: it checks the subscription product list and loads it
     * through getSubscriptionProductInfo when it is missing.
     */
    @Synchronized override fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] restoreSubscription")

        val result = checkParams("restoreSubscription", listener)
        if (result.isFailure()) {
            onRestoreFinish(result, null, listener)
        } else if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] restoreSubscription no selected market")
            val failResult = ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4NeedMarketConnect,
                "[HiveIAP] restore need initialize, getProductInfo or showPayment API")
            onRestoreFinish(failResult, null, listener)
        } else {
            if (!markets[selectedMarket].isGetSubscriptionProductList()) {
                LoggerImpl.w("[HiveIAP] restoreSubscription product list is empty. try internal getSubscriptionProductInfo().")
                markets[selectedMarket].getSubscriptionProductInfo(RestoreSubscriptionProductInfoListener(listener))
            } else {
                markets[selectedMarket].restoreSubscription(listener)
            }
        }
    }

    /**
     * Unlike purchase, every failure here calls the listener directly on the calling thread with
     * the same marketPid, rather than posting through onTransactionFinish.
     */
    @Synchronized override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.v("[HiveIAP] transactionFinish marketPid: $marketPid")

        var result = checkParams("transactionFinish", listener)
        if (result.isFailure()) {
            listener.onIAPV4TransactionFinish(result, marketPid)
            return
        }

        // A blank id is rejected before the market is consulted, so markets never receive an empty
        // marketPid here.
        if (marketPid.isBlank()) {
            LoggerImpl.e("[HiveIAP] transactionFinish marketPid is empty")
            result = ResultAPI(ResultAPI.INVALID_PARAM, IAPV4FinishMarketPidEmpty, "[HiveIAP] transactionFinish need marketPid")
            listener.onIAPV4TransactionFinish(result, marketPid)
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] transactionFinish no selected market")
            val failResult = ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4NeedMarketConnect,
                "[HiveIAP] transactionFinish need initialize, productInfo or showPayment API")
            listener.onIAPV4TransactionFinish(failResult, marketPid)
        } else {
            // The market implementation reports completion through onTransactionFinish, which
            // sends the post-purchase log and posts the callback.
            markets[selectedMarket].transactionFinish(marketPid, listener)
        }
    }

    /**
     * The number of results depends on the failure: a setup failure repeats the same result once
     * per requested id, while an empty list or no selected market gives a single result. For
     * example, a setup failure with three ids reports three identical results paired with those
     * three ids.
     */
    @Synchronized override fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener) {
        LoggerImpl.v("[HiveIAP] transactionMultiFinish")

        var result = checkParams("transactionMultiFinish", listener)
        if (result.isFailure()) {
            val resultList = arrayListOf<ResultAPI>()
            repeat(marketPidList.size) { resultList.add(result) }
            listener.onIAPV4TransactionMultiFinish(resultList, marketPidList)
            return
        }

        if (marketPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] transactionMultiFinish marketPid is empty")
            result = ResultAPI(ResultAPI.INVALID_PARAM, IAPV4FinishMarketPidEmpty, "[HiveIAP] transactionMultiFinish need marketPid")
            val resultList = arrayListOf<ResultAPI>()
            resultList.add(result)
            listener.onIAPV4TransactionMultiFinish(resultList, marketPidList)
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] transactionMultiFinish no selected market")

            val failResult = ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4NeedMarketConnect,
                "[HiveIAP] transactionMultiFinish need initialize, productInfo or showPayment API")
            val resultList = arrayListOf<ResultAPI>()
            resultList.add(failResult)
            listener.onIAPV4TransactionMultiFinish(resultList, marketPidList)
        } else {
            // The task and the timeout both hold the same list and listener, so whichever one
            // finishes reports for the same set of ids.
            val task = TransactionMultiFinishTask(marketPidList, listener)
            val timeout = TransactionMultiFinishTimeout(marketPidList, listener)
            // If the task has not finished within 30 seconds, the timeout callback reports to the
            // listener instead.
            Android.executeAsync(task, TransactionMultiFinishTask.TIMEOUT_MS, timeout) // 30초 제한으로 비동기 처리
        }
    }

    /**
     * Resolves which market to use. It returns the selected market directly when no selection URL
     * exists; otherwise it opens the selection page on the main thread. Failures call the listener
     * synchronously on the caller's thread.
     */
    override fun showMarketSelection(listener: IAPV4MarketInfoListener) {
        LoggerImpl.v("[HiveIAP] showMarketSelection")

        // A local copy keeps the URL checks below and the runnable on one value even if the field
        // changes during this call.
        val marketSelectUrl = this.marketSelectUrl

        if (!isInitialized()) {
            LoggerImpl.e("[HiveIAP] showMarketSelection need initialize")
            val result = ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4NeedMarketConnect,
                "[HiveIAP] showMarketSelection need initialize")
            listener.onIAPV4MarketInfo(result, null)
            return
        }

        // Example: selectedMarket holds a valid type and marketSelectUrl is null, so the listener
        // gets SUCCESS with a one-element list of that type and no page is shown.
        if (selectedMarket != 0 && marketSelectUrl.isNullOrBlank()) {
            LoggerImpl.i("[HiveIAP] showMarketSelection auto selected: $selectedMarket")

            val list = arrayListOf<IAPV4Type>()

            val market = IAPV4Type.findValue(selectedMarket)

            // If findValue does not recognize the stored value, the code falls through, and
            // because the URL is blank the call ends with IAPV4EmptyMarketURL.
            market?.let {
                list.add(IAPV4Type.findValue(selectedMarket)!!)

                listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), list)
                return
            }
        }

        if (marketSelectUrl.isNullOrBlank()) {
            val result = ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4EmptyMarketURL,
                "Market selection URL is empty or null")
            listener.onIAPV4MarketInfo(result, null)
        } else if (isShowPayment) {
            val result = ResultAPI(ResultAPI.IN_PROGRESS, IAPV4InProgressMarketSelect,
                "ShowPayment is already in progress")
            listener.onIAPV4MarketInfo(result, null)
        } else {
            // Set before the runnable is posted, so a second call made in the meantime sees the
            // flag and gets IN_PROGRESS.
            isShowPayment = true

            val gameLanguage = Configuration.getGameLanguage()
            val systemLanguage = Android.getLanguage()

            // Null or blank languages are sent as empty strings, so both keys are always present
            // in the parameter JSON.
            val parameter = JSONObject().apply {
                try {
                    put(KEY_game_language, if (gameLanguage.isNullOrBlank()) "" else gameLanguage)
                    put(KEY_language, if (systemLanguage.isNullOrBlank()) "" else systemLanguage)
                } catch (e: JSONException) {
                    LoggerImpl.w("[HiveIAP] showPayment create param failed, json exception. : $e")
                }
            }.toString()

            val handler = Handler(Looper.getMainLooper())
            handler.post(ShowPaymentRunnable(marketSelectUrl, parameter, handler, listener))
        }
    }

    /**
     * The balance value is 0 on every failure path; only a selected market reports a real balance.
     */
    override fun getBalanceInfo(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] getBalanceInfo")

        // The name passed to checkParams is "balance", which is the name shown in its log lines
        // and error messages.
        val result = checkParams("balance", listener)
        if (result.isFailure()) {
            listener.onIAPV4Balance(result, 0)
         } else if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] balance no selected market")
            val failResult = ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4NeedMarketConnect,
                "[HiveIAP] getBalanceInfo need initialize, getProductInfo or showPayment API")
            listener.onIAPV4Balance(failResult, 0)
        } else {
            markets[selectedMarket].getBalanceInfo(listener)
        }
    }

    /**
     * Same guards as getBalanceInfo, then the selected market's charge screen reports the balance
     * through the same listener type.
     */
    override fun showCharge(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] showCharge")

        val result = checkParams("showCharge", listener)
        if (result.isFailure()) {
            listener.onIAPV4Balance(result, 0)
        } else if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] showCharge no selected market")
            val failResult = ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4NeedMarketConnect,
                "[HiveIAP] showCharge need initialize, getProductInfo or showPayment API")
            listener.onIAPV4Balance(failResult, 0)
        } else {
            markets[selectedMarket].showCharge(listener)
        }
    }

    /**
     * Hands out the pending promoted product id once. A later call, made before another id is set,
     * gets RESTORE_NOT_OWNED with IAPV4PromoteMarketPidEmpty.
     */
    fun checkPromotePurchase(listener: IAPV4CheckPromotePurchaseListener) {
        LoggerImpl.v("[HiveIAP] checkPromotePurchase")

        // 초기화 여부 체크
        var result = checkParams("checkPromotePurchase", listener)
        if (result.isFailure()) {
            listener.onIAPV4CheckPromotePurchase(result, null)
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] purchase no selected market")

            result = ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4NeedMarketConnect,
                "[HiveIAP] purchase need initialize, getProductInfo or showPayment API")
            listener.onIAPV4CheckPromotePurchase(result, null)
            return
        }


        // Reading into a local lets the blank check smart-cast it to a non-null String for the
        // success callback.
        val marketPid = promotePurchaseMarketPid
        if (marketPid.isNullOrBlank()) {
            result = ResultAPI(ResultAPI.RESTORE_NOT_OWNED, IAPV4PromoteMarketPidEmpty, "[HIVEIAP] Promote purchase MarketPid is empty or null")
            listener.onIAPV4CheckPromotePurchase(result, null)
            return
        }

        // The listener is called before the field is cleared, so a listener that calls
        // checkPromotePurchase again still sees the same id.
        listener.onIAPV4CheckPromotePurchase(ResultAPI(), marketPid)

        //가져오기 완료 후에는 반드시 null 처리 해주기
        promotePurchaseMarketPid = null
    }

    /**
     * A new id replaces any id that has not been handed out yet; only the most recent one is kept.
     */
    fun setPromotePurchaseMarketPid(marketPID: String) {
        LoggerImpl.w("[HiveIAP] SetPromotePurchaseMarketpid : $marketPID")
        promotePurchaseMarketPid = marketPID
    }

    /**
     * Builds the revenue record from a receipt's product data, or returns null when no market is
     * selected or building the reference id throws.
     */
    internal fun createAnalyticsRevenue(iapv4Receipt: IAPV4Receipt): AnalyticsImpl.AnalyticsRevenue? {
        if (selectedMarket == 0) {
            LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog no selected market")
            return null
        }

        val analyticsRevenue = AnalyticsImpl.AnalyticsRevenue().also {
            // Price in micros, rounded to the nearest micro. For example, 2.5 becomes 2500000.
            it.amountMicros = Math.round(iapv4Receipt.product.price * 1000000)
            it.currency = iapv4Receipt.product.currency
            it.description = iapv4Receipt.product.description
            // Uses the default locale's number format; for example, 1234.5 becomes "1,234.5" under
            // a US English locale, and formattedString then reads "USD 1,234.5" for currency USD.
            it.price = NumberFormat.getInstance().format(iapv4Receipt.product.price)
            it.formattedString = "${it.currency} ${it.price}"
            it.itemCount = 1
            it.pid = iapv4Receipt.product.marketPid
            it.title = iapv4Receipt.product.title
        }

        try {
            // Only GOOGLE_PLAYSTORE, HIVE_LEBI and ONESTORE receipts set refId, and only when the
            // receipt object has the matching subclass; any other case leaves refId unset.
            when(iapv4Receipt.type) {
                IAPV4Type.GOOGLE_PLAYSTORE -> {
                    if (iapv4Receipt is IAPV4ReceiptGoogle) {
                        // orderId is preferred; the purchase token is used only when orderId is
                        // blank, and when both are blank refId stays unset.
                        if (iapv4Receipt.orderId.isNotBlank()) {
                            analyticsRevenue.refId = iapv4Receipt.orderId
                        } else if (iapv4Receipt.token.isNotBlank()) {
                            analyticsRevenue.refId = iapv4Receipt.token
                        }
                    }
                }
                IAPV4Type.HIVE_LEBI -> {
                    if (iapv4Receipt is IAPV4ReceiptLebi) {
                        analyticsRevenue.refId = iapv4Receipt.tradeno.toString()
                    }
                }
                IAPV4Type.ONESTORE -> {
                    if (iapv4Receipt is IAPV4ReceiptOneStore) {
                        analyticsRevenue.refId = iapv4Receipt.orderId
                    }
                }
                else -> {
                    // Do nothing
                }
            }

            return analyticsRevenue
        } catch (e : Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Builds one JSON payload per receipt and queues it through IAPV4Network under the given api.
     * A market-specific failure for one receipt is only logged, so the generic fields are still
     * sent and the other receipts are still handled.
     */
    private fun sendPurchaseLog(isRestore: Boolean, api: REQUEST_NETWORK_API, vararg iapv4Receipts: IAPV4Receipt) {
        LoggerImpl.v("[HiveIAP] sendPurchaseLog")

        for (iapReceipt in iapv4Receipts) {
            val receiptInfo = JSONObject().apply {
                put(KEY_hiveiap_receipt, iapReceipt.hiveiapReceipt)
                put(KEY_price, iapReceipt.product.price)
                // original_price is added only when the product has a non-empty display original
                // price.
                if (iapReceipt.product.displayOriginalPrice.isNotEmpty()) {
                    put(KEY_original_price, iapReceipt.product.originalPrice)
                }
                put(KEY_currency, iapReceipt.product.currency)
                // request_type is added only for REQUEST_PURCHASE: 2 when restoring, 1 for a
                // normal purchase; post-purchase payloads carry no request_type.
                if (REQUEST_PURCHASE == api) {
                    put(KEY_request_type, if (isRestore) 2 else 1)
                }
                if (iapReceipt.type == IAPV4Type.ONESTORE) {
                    put(KEY_receipt_level, 6) //6 레벨이기 때문에
                }
                put(KEY_request_time_ms, System.currentTimeMillis())

                // Falls back to the account uid when vid is null; the GOOGLE_PLAYSTORE and
                // HIVE_LEBI branches below replace this with the receipt's own vid.
                val purchaseVid = HiveLifecycle.getAccount().vid ?: HiveLifecycle.getAccount().uid
                put(KEY_purchase_vid, purchaseVid)

                put(KEY_user_id_hash, getObfuscatedAccountId(iapReceipt.account))
            }

            var error: Throwable? = null
            // Market-specific fields go through runCatching on the already built payload, so a
            // failure here keeps the generic fields instead of dropping the receipt.
            runCatching {
                when(iapReceipt.type) {
                    IAPV4Type.GOOGLE_PLAYSTORE -> {
                        if (iapReceipt is IAPV4ReceiptGoogle) {
                            // For these receipts the game-side price and currency replace the
                            // product's values put in above.
                            receiptInfo.put(KEY_price, iapReceipt.gamePrice)
                            receiptInfo.put(KEY_currency, iapReceipt.gameCurrency)
                            receiptInfo.put(KEY_purchase_vid, iapReceipt.vid)
                        }
                    }
                    IAPV4Type.APPLE_APPSTORE -> {
                        // An APPLE_APPSTORE receipt always throws, so it is logged as an error and
                        // then sent with only the generic fields.
                        throw Exception("Invalid market : ${iapReceipt.type}")
                    }
                    IAPV4Type.HIVE_LEBI -> {
                        if (iapReceipt is IAPV4ReceiptLebi) {
                            receiptInfo.put(KEY_purchase_vid, iapReceipt.vid.toString())
                        }
                    }
                    IAPV4Type.ONESTORE -> {
                        if (iapReceipt is IAPV4ReceiptOneStore) {
                            receiptInfo.put(KEY_store_code, iapReceipt.storeCode)
                        }
                    }
                    IAPV4Type.AMAZON_APPSTORE -> {
                        if (iapReceipt is IAPV4ReceiptAmazon) {
                            receiptInfo.put(KEY_userId, iapReceipt.userId)
                            receiptInfo.put(KEY_receiptId, iapReceipt.receiptId)
                            receiptInfo.put(KEY_marketPlace, iapReceipt.marketPlace)
                            receiptInfo.put(KEY_sku, iapReceipt.sku)
                            receiptInfo.put(KEY_productType, iapReceipt.productType)
                            receiptInfo.put(KEY_purchaseDate, iapReceipt.purchaseDate)
                            receiptInfo.put(KEY_cancelDate, iapReceipt.cancelDate)
                        }
                    }
                    IAPV4Type.HUAWAI_APPGALLERY -> {
                        if (iapReceipt is IAPV4ReceiptHuawei) {
                            receiptInfo.put(KEY_purchaseData, iapReceipt.purchaseData)
                            receiptInfo.put(KEY_signature, iapReceipt.signature)
                            receiptInfo.put(KEY_orderId, iapReceipt.orderId)
                            receiptInfo.put(KEY_productId, iapReceipt.productId)
                            receiptInfo.put(KEY_priceType, iapReceipt.priceType)
                        }
                    }
                    else -> {}
                }
            }.onFailure { error = it }

            error?.let {
                LoggerImpl.w("[HiveIAP] ${iapReceipt.type.name} HIVEIAP_PURCHASE error: $it")
            }

            // The receipt is passed with the payload, so IAPV4Network has the receipt object
            // alongside the JSON.
            IAPV4Network.purchase(api, receiptInfo, iapReceipt)
        }
    }

    /**
     * The only path that both sends a purchase log and posts the purchase callback; purchase uses
     * it for early failures, passing a null receipt so no log is sent.
     */
    fun onPurchaseFinish(result: ResultAPI, iapv4Receipt: IAPV4Receipt?, listener: IAPV4PurchaseListener?) {
        LoggerImpl.vL("[HiveIAP] onPurchaseFinish \nResultAPI: $result\nIAPV4Receipt: $iapv4Receipt")
        LoggerImpl.vR("[HiveIAP] onPurchaseFinish \nResultAPI: $result\nIAPV4Receipt: ")

        // Only a successful result with a receipt is logged, as a non-restore REQUEST_PURCHASE
        // entry.
        if (result.isSuccess() && iapv4Receipt != null) {
            sendPurchaseLog(false, REQUEST_PURCHASE, iapv4Receipt)
        }

        // The listener is always called later on the main thread, even when this is called from
        // the main thread.
        val handler = Handler(Looper.getMainLooper())
        handler.post(PurchaseFinishRunnable(listener, result, iapv4Receipt))
    }

    /**
     * Logs every restored receipt as REQUEST_PURCHASE with isRestore true, so each payload carries
     * request_type 2, then posts the restore callback on the main thread.
     */
    fun onRestoreFinish(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4Receipt>?, listener: IAPV4RestoreListener?) {
        LoggerImpl.v("[HiveIAP] onRestoreFinish: $result")

        if (result.isSuccess() && iapv4ReceiptList != null) {
            sendPurchaseLog(true, REQUEST_PURCHASE, *iapv4ReceiptList.toTypedArray())
        }

        val handler = Handler(Looper.getMainLooper())
        handler.post(RestoreFinishRunnable(listener, result, iapv4ReceiptList))
    }

    /**
     * Sends a REQUEST_POST_PURCHASE log for a successfully finished receipt, then posts the
     * callback carrying only the result and marketPid, not the receipt.
     */
    fun onTransactionFinish(result: ResultAPI, marketPid: String, iapv4Receipt: IAPV4Receipt?, listener: IAPV4TransactionFinishListener?) {
        LoggerImpl.v("[HiveIAP] onTransactionFinish : $result\nmarketPid : $marketPid\niapv4Receipt : $iapv4Receipt")

        if (result.isSuccess() && iapv4Receipt != null) {
            sendPurchaseLog(false, REQUEST_POST_PURCHASE, iapv4Receipt)
        }

        val handler = Handler(Looper.getMainLooper())
        handler.post(TransactionFinishRunnable(listener, result, marketPid))
    }

    /**
     * The three lists are matched by index, and resultList sets how many entries are checked; all
     * three lists are passed back unchanged in the posted callback.
     */
    fun onTransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>,
                                 iapv4ReceiptList: ArrayList<IAPV4Receipt>, listener: IAPV4TransactionMultiFinishListener?) {
        LoggerImpl.v("[HiveIAP] onTransactionMultiFinish")

        for (i in 0 until resultList.size) {
            // Each index has its own try, so an index that marketPidList or iapv4ReceiptList lacks
            // only logs a warning, and the remaining entries and the callback still go ahead.
            try {
                val result = resultList[i]
                val marketPid = marketPidList[i]
                val iapReceipt = iapv4ReceiptList[i]
                LoggerImpl.vL("\n[HiveIAP] onTransactionMultiFinish [$i] : \nresult : $result\nmarketPid : $marketPid\niapv4Receipt : $iapReceipt")
                LoggerImpl.vR("\n[HiveIAP] onTransactionMultiFinish [$i] : \nresult : $result\nmarketPid : $marketPid\niapv4Receipt : ")

                if (result.isSuccess() && iapReceipt != null) {
                    sendPurchaseLog(false, REQUEST_POST_PURCHASE, iapReceipt)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] onTransactionMultiFinish exception : $e")
                e.printStackTrace()
            }
        }

        // The callback is posted after every index has been tried, whether or not any log failed.
        val handler = Handler(Looper.getMainLooper())
        handler.post(TransactionMultiFinishRunnable(listener, resultList, marketPidList))
    }

    /**
     * Queued purchase logs are flushed through IAPV4LogSender on each Activity start, but only
     * once this object is initialized.
     */
    fun onStart(activity: Activity) {
        if (isInitialized()) {
            IAPV4LogSender.doWork()
        }
    }

    /**
     * The base class is resumed first, then every entry in markets, placeholders included, so a
     * market sees the resume after the shared state is updated.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)

        isPause = false
        if (isInitialized()) {
            LoggerImpl.v("[HiveIAP] resume")
            for (i in 0 until markets.size()) {
                val iapApi = markets.valueAt(i)
                iapApi?.onResume(activity)
            }
        }
    }

    /**
     * The order is the reverse of onResume: markets pause first and the base class last.
     */
    override fun onPause(activity: Activity) {
        isPause = true
        if (isInitialized()) {
            LoggerImpl.v("[HiveIAP] pause")
            for (i in 0 until markets.size()) {
                val iapApi = markets.valueAt(i)
                iapApi?.onPause(activity)
            }
        }

        super.onPause(activity)
    }

    /**
     * After this, selectedMarket is 0 and this object is uninitialized, so every guarded API fails
     * until the market is connected and selected again.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.v("[HiveIAP] destroy")

        for (i in 0 until markets.size()) {
            val iapApi = markets.valueAt(i)
            iapApi?.onDestroy(activity)
        }

        selectedMarket = 0
        setInitialized(false)

        super.onDestroy(activity)
    }

    /**
     * Every market gets every result, so each one must ignore request codes it did not start.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.v("[HiveIAP] onActivityResult")

        for (i in 0 until markets.size()) {
            val iapApi = markets.valueAt(i)
            iapApi?.onActivityResult(activity, requestCode, resultCode, data)
        }
        super.onActivityResult(activity, requestCode, resultCode, data)
    }

    /**
     * Prefers vid over uid and returns the hex string of the SHA-256 digest of its bytes; returns
     * null when both ids are null or hashing returns null.
     */
    internal fun getObfuscatedAccountId(account: HiveAccount) : String? {
        val accountId = account.vid ?: account.uid

        // String.toByteArray encodes as UTF-8 by default, so the same id always hashes to the same
        // value.
        val id = (accountId ?: return null).toByteArray()
        val shaKey = Crypto.sha256(id) ?: return null
        return StringUtil.toHexString(shaKey)
    }

    /**
     * Applies checks in order and returns the first failure: Hive not standalone and neither
     * initialized nor set up (NEED_INITIALIZE), this object not initialized, then a selected
     * market that is not initialized or has no entry. With no market selected, the last check is
     * skipped and SUCCESS is returned, so callers test selectedMarket themselves.
     */
    private fun checkParams(apiName: String, listener: Any) : ResultAPI {
        val resultApi: ResultAPI

        LoggerImpl.i("[HiveIAP] checkParams: $apiName")

        if (!HiveLifecycle.isStandAlone() && !HiveLifecycle.isInitialize() && !HiveLifecycle.isSetup()) {
            LoggerImpl.e("[HiveIAP] $apiName need auth initialize")
            resultApi = ResultAPI(ResultAPI.NEED_INITIALIZE, IAPV4NotInitialize,
                "[HiveIAP] $apiName need auth initialize")
        } else if (!isInitialized()) {
            LoggerImpl.e("[HiveIAP] $apiName need market initialize")
            resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4NeedMarketConnect,
                "[HiveIAP] $apiName need market initialize")
        } else if (selectedMarket != 0 && markets[selectedMarket]?.isInitialized() != true) {
            LoggerImpl.e("[HiveIAP] $apiName need market initialize")
            resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4NeedMarketConnect,
                "[HiveIAP] $apiName need market initialize")
        } else {
            resultApi = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] success")
        }

        return resultApi
    }

    /**
     * One market's configuration: its type, app id, product id lists and the JSON it was parsed
     * from.
     */
    class IAPV4Market {
        lateinit var iapType : IAPV4Type
        var marketAppId : String
        var marketSubscriptionPidList = arrayListOf<String>()
        var licenseKey = ""
        var marketPidList : ArrayList<String>
        var originalJson : String

        /**
         * Takes the values as they are, with no parsing; licenseKey and the subscription list keep
         * their defaults.
         */
        internal constructor(iapType: IAPV4Type, marketAppId: String, marketPidList: ArrayList<String>, originalJson: String) {
            this.iapType = iapType
            this.marketAppId = marketAppId
            this.marketPidList = marketPidList
            this.originalJson = originalJson
        }

        /**
         * Parses market configuration JSON and throws JSONException on blank input, a missing or
         * non-integer market_id, a market_id that is not an IAPV4Type, or a missing or malformed
         * market_pid_list.
         */
        @Throws(JSONException::class)
        internal constructor(jsonMarketInfo: String) {
            if (jsonMarketInfo.isNotBlank()) {
                originalJson = jsonMarketInfo
                val json = JSONObject(originalJson)

                // getInt throws when market_id is missing or not numeric, so no object is created
                // with an unset iapType.
                val type = json.getInt("market_id")

                IAPV4Type.findValue(type)?.let { iapType = it }
                    ?: throw JSONException("jsonMarketInfo - market_id is not IAPType")

                // optString gives an empty string when market_app_id is absent, so a missing app
                // id does not fail the parse.
                marketAppId = json.optString("market_app_id")

                // Only market_pid_list is read here; marketSubscriptionPidList and licenseKey stay
                // at their defaults.
                marketPidList = createMarketPidList(json.optJSONArray("market_pid_list"))
            } else {
                throw JSONException("jsonMarketInfo is null")
            }
        }

        /**
         * Copies the JSON array into a list of strings in order; a null array throws, and
         * getString throws for an element that cannot be read as a string.
         */
        @Throws(JSONException::class)
        internal fun createMarketPidList(array: JSONArray?): ArrayList<String> {
            array?.let {
                val length = it.length()
                val list = ArrayList<String>(length)
                for (i in 0 until length) {
                    val marketPid = it.getString(i)
                    list.add(marketPid)
                }
                return list
            } ?: throw JSONException("Invalid market pid list")
        }

        /**
         * Builds a JSON view of the market; a JSONException from put is caught and ignored, so the
         * keys added up to that point are kept.
         */
        fun toJson() : JSONObject {
            return JSONObject().also {
                try {
                    // The keys here are camelCase, unlike the snake_case keys read by the parsing
                    // constructor, so this output cannot be read back by that constructor.
                    it.put("marketId", iapType)
                    it.put("marketAppId", marketAppId)
                    it.put("marketPidList", marketPidList)
                    it.put("originalJson", originalJson)
                } catch (e: JSONException) {

                }
            }
        }

        override fun toString() : String {
            return StringBuffer().also {
                it.append("IAPMarket ")
                it.append(toJson().toString())
                it.append("\n")
            }.toString()
        }
    }

    /**
     * Holds the persisted list of open purchase transactions, keyed by market id and marketPid and
     * stored as a serialized string in Property.
     */
    class TransactionInfo : DataModel() {
        /**
         * Serializable so that the whole list can be written with Android.serialize and read back
         * with Android.deserialize.
         */
        class Transaction(var marketId : Int, var marketPid : String) : DataModel(), Serializable {
            var serverId: String? = null
            var additionalInfo: String? = null
            var purchaseVid: String? = null
            var receipt: String? = null
            var signature: String? = null

            companion object {
                private const val serialVersionUID = 324897349L
            }

            /**
             * Equality compares only marketId and marketPid, so list lookups and removals with a
             * new Transaction(id, pid) match a stored entry whatever its receipt or other fields
             * hold.
             */
            override fun equals(other: Any?): Boolean {
                var equals = false
                if (other is Transaction) {
                    equals = (marketId == other.marketId) && (marketPid == other.marketPid)
                }

                return equals
            }

            override fun toString() : String {
                return "\nmarketId : $marketId\n" +
                        "marketPid : $marketPid\n" +
                        "serverId : $serverId\n" +
                        "additionalInfo : $additionalInfo\n" +
                        "purchaseVid : $purchaseVid\n" +
                        "\nreceipt : $receipt\n" +
                        "signature : $signature\n"
            }
        }

        companion object {
            /**
             * Loaded from storage when the class is first used; load assigns this field itself and
             * returns the same list.
             */
            internal var transactions: ArrayList<Transaction> = load()

            /**
             * An empty list is read again from storage before being returned, so a list that
             * really is empty costs a property read on every call.
             */
            fun get(): ArrayList<Transaction> {
                if (transactions.isEmpty()) {
                    load()
                }

                return transactions
            }

            /**
             * Finds the stored entry equal to a new key object, returning the stored instance so
             * its receipt and other fields can be read; null when absent.
             */
            fun get(marketId: Int, marketPid: String): Transaction? {
                val transaction = Transaction(marketId, marketPid)

                if (transactions.isEmpty()) {
                    load()
                }

                val index = transactions.indexOf(transaction)

                return if (index < 0) null else transactions[index]
            }

            /**
             * Every change is written out at once with save, so the list survives a restart.
             */
            fun add(transaction: Transaction) {
                if (transactions.isEmpty()) {
                    load()
                }

                // No check for an equal entry is made, so adding the same market id and marketPid
                // twice stores two entries.
                transactions.add(transaction)

                save()
            }

            /**
             * Checked by purchase and purchaseSubscriptionUpdate; true makes them return
             * NEED_RESTORE.
             */
            fun isContains(marketId: Int, marketPid: String): Boolean {
                val transaction = Transaction(marketId, marketPid)

                if (transactions.isEmpty()) {
                    load()
                }

                return transactions.contains(transaction)
            }

            /**
             * List.remove drops only the first equal entry, and save runs only when something was
             * removed.
             */
            fun remove(transaction: Transaction) {
                if (transactions.isEmpty()) {
                    load()
                }

                if (transactions.remove(transaction)) {
                    save()
                }
            }

            fun remove(marketId: Int, marketPid: String) {
                val transaction = Transaction(marketId, marketPid)

                if (transactions.isEmpty()) {
                    load()
                }

                if (transactions.remove(transaction)) {
                    save()
                }
            }

            /**
             * Replaces the list with a new empty one and saves it, so an earlier stored list is
             * overwritten only when save writes a non-blank string.
             */
            fun reset() {
                transactions.clear()
                transactions = ArrayList()
                save()
            }

            /**
             * Writes the property only when serialization gives a non-blank string, and returns
             * that string, null included, for the caller.
             */
            private fun save(): String? {
                val string = Android.serialize(transactions)
                string?.let {
                    if (it.isNotBlank()) {
                        Property.INSTANCE.setValue("iapv4.purchase_transaction_info", it)
                        Property.INSTANCE.writeProperties()
                    }
                }
                return string
            }

            /**
             * Replaces the in-memory list from the stored property; a missing or blank value, or
             * data that cannot be deserialized, gives an empty list.
             */
            private fun load(): ArrayList<Transaction> {
                val prop = Property.INSTANCE.getValue("iapv4.purchase_transaction_info")
                if (prop.isNullOrBlank()) {
                    transactions = ArrayList()
                } else {
                    try {
                        // Any deserialization failure is logged and replaced by an empty list.
                        transactions = Android.deserialize(prop) as ArrayList<Transaction>
                    } catch (e: Exception) {
                        LoggerImpl.w("[HiveIAP] Transaction load failed. $e")
                        transactions = ArrayList()
                    }
                }
                return transactions
            }
        }
    }
}
