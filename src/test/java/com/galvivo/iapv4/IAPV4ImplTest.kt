/*
 * Drives IAPV4Impl end to end under Robolectric. Backend serves the market and log routes, and
 * ShadowBillingClientBuilder replaces the billing client builder. setUp resets the backend, the
 * billing shadow, transaction info, the log sender and the stored market selection, then registers
 * a live activity, so each test starts unconnected in stand-alone mode. Helpers start an
 * asynchronous call, capture its callback into a local, and wait on the main looper for the
 * answer. Tests cover connecting, loading products, purchasing, restoring and finishing
 * transactions.
 */
package com.galvivo.iapv4

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Type.APPLE_APPSTORE
import com.galvivo.IAPV4.IAPV4Type.GOOGLE_PLAYSTORE
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.awaitOnMainLooper
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.HiveCoreInitProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.Backend
import stubs.backend.IapRoutes
import stubs.billing.ShadowBillingClientBuilder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBillingClientBuilder::class])
class IAPV4ImplTest {
    private val pids = listOf("gem_10", "gem_50")

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(HiveCoreInitProvider::class.java)
        Backend.start()
        Backend.reset()
        ShadowBillingClientBuilder.reset()
        HiveActivity.onCreate(Robolectric.buildActivity(Activity::class.java).setup().get())
        HiveLifecycle.standAlone = true
        // Clears both the in-memory and the stored market selection, so no market carries over
        // from a previous test.
        IAPV4Impl.selectedMarket = 0
        IAPV4Impl.setInitialized(false)
        IAPV4Impl.isMarketConnect = false
        IAPV4Impl.TransactionInfo.reset()
        IAPV4LogSender.reset()
        Property.INSTANCE.setValue("iapv4.selected_market", null)
    }

    /**
     * awaitOnMainLooper runs the main looper until get gives a non-null value, with 1000 as its
     * limit.
     */
    private fun <T> await(get: () -> T?): T = awaitOnMainLooper(1000, get)

    private fun connect(): Pair<ResultAPI, ArrayList<IAPV4.IAPV4Type>?> {
        var answer: Pair<ResultAPI, ArrayList<IAPV4.IAPV4Type>?>? = null
        IAPV4Impl.marketConnect { r, m -> answer = r to m }
        return await { answer }
    }

    private fun connectWithProducts() {
        // Registers Google Play with two in-app pids and one subscription pid. getProductInfo must
        // then list only the in-app pids, in order.
        IapRoutes.registerMarket(GOOGLE_PLAYSTORE.value, pids, listOf("pass_month"))
        assertEquals(Code.Success, connect().first.code)
        var products: ArrayList<IAPV4.IAPV4Product>? = null
        IAPV4Impl.getProductInfo { _, list, _ -> products = list }
        assertEquals(pids, await { products }.map { it.marketPid })
    }

    private fun purchase(pid: String): Pair<ResultAPI, IAPV4.IAPV4Receipt?> {
        var answer: Pair<ResultAPI, IAPV4.IAPV4Receipt?>? = null
        IAPV4Impl.purchase(pid, null) { r, receipt -> answer = r to receipt }
        return await { answer }
    }

    private fun restore(subscription: Boolean = false): Pair<ResultAPI, ArrayList<IAPV4.IAPV4Receipt>?> {
        var answer: Pair<ResultAPI, ArrayList<IAPV4.IAPV4Receipt>?>? = null
        val listener = IAPV4.IAPV4RestoreListener { r, list -> answer = r to list }
        if (subscription) IAPV4Impl.restoreSubscription(listener) else IAPV4Impl.restore(listener)
        return await { answer }
    }

    @Test
    fun connectsOneMarketAndRefusesUninitializedAndSecondCall() {
        // Outside stand-alone mode, with nothing initialized, the connect is refused.
        HiveLifecycle.standAlone = false
        assertEquals(Code.IAPV4NotInitialize, connect().first.code)
        HiveLifecycle.standAlone = true

        IapRoutes.registerMarket(GOOGLE_PLAYSTORE.value, pids)
        var second: ResultAPI? = null
        var first: Pair<ResultAPI, ArrayList<IAPV4.IAPV4Type>?>? = null
        // The second call arrives while the first is in flight and is refused with
        // IAPV4InProgressMarketSelect. That is why its answer is awaited first.
        IAPV4Impl.marketConnect { r, m -> first = r to m }
        IAPV4Impl.marketConnect { r, _ -> second = r }
        assertEquals(Code.IAPV4InProgressMarketSelect, await { second }.code)
        assertEquals(arrayListOf(GOOGLE_PLAYSTORE), await { first }.second)
        assertEquals(GOOGLE_PLAYSTORE.value, IAPV4Impl.selectedMarket)
    }

    @Test
    fun twoMarketsKeepTheOneThatConnects() {
        // When the backend offers both markets, only Google Play connects, and it becomes
        // selectedMarket.
        IapRoutes.registerMarket(APPLE_APPSTORE.value, pids)
        IapRoutes.registerMarket(GOOGLE_PLAYSTORE.value, pids)
        val (result, markets) = connect()
        assertEquals(Code.Success, result.code)
        assertEquals(arrayListOf(GOOGLE_PLAYSTORE), markets)
        assertEquals(GOOGLE_PLAYSTORE.value, IAPV4Impl.selectedMarket)
        assertEquals(true, IAPV4Impl.marketSelectUrl?.endsWith("/market_select"))
    }

    @Test
    fun emptyListAndServerErrorFailTheConnect() {
        // With nothing registered, the connect fails. A server error on the market route instead
        // reports NETWORK, gives no market list and leaves IAPV4 uninitialized.
        assertEquals(Code.IAPV4FailMarketConnect, connect().first.code)
        IapRoutes.registerMarket(GOOGLE_PLAYSTORE.value, pids)
        IapRoutes.registerFailure("market")
        val (result, markets) = connect()
        assertEquals(ResultAPI.NETWORK, result.errorCode)
        assertNull(markets)
        assertEquals(false, IAPV4Impl.isInitialized())
    }

    @Test
    fun unpaidPurchaseIsCanceledAndBadPidsAreRefused() {
        connectWithProducts()
        // A blank pid and a pid missing from the loaded products are both refused.
        assertEquals(Code.IAPV4EmptyParamMarketPID, purchase(" ").first.code)
        assertEquals(Code.IAPV4ProductNotExist, purchase("unknown").first.code)
        // The billing shadow has no payment marked for gem_10, so the purchase ends as canceled
        // with no receipt. The pre_purchase log is still sent with the pid, and since nothing is
        // owned, both kinds of restore find nothing.
        val (result, receipt) = purchase("gem_10")
        assertEquals(Code.IAPV4CancelPayment, result.code)
        assertNull(receipt)
        assertEquals("gem_10", await { IapRoutes.logs("pre_purchase").firstOrNull() }.getString("market_pid"))
        assertEquals(Code.IAPV4NothingToRestore, restore().first.code)
        assertEquals(ResultAPI.RESTORE_NOT_OWNED, restore(subscription = true).first.errorCode)
    }

    @Test
    fun paidPurchaseIsRestoredUntilFinished() {
        connectWithProducts()
        // markPaid makes the next gem_10 purchase succeed, and its receipt is then sent to the
        // purchase log route.
        ShadowBillingClientBuilder.markPaid("gem_10")
        val (result, receipt) = purchase("gem_10")
        assertEquals(Code.Success, result.code)
        assertEquals("gem_10", (receipt as IAPV4.IAPV4ReceiptGoogle).product.marketPid)
        assertEquals(true, await { IapRoutes.logs("purchase").firstOrNull() }.has("hiveiap_receipt"))

        // An unfinished paid purchase blocks buying the same pid again. A restore returns it until
        // it is finished.
        assertEquals(Code.IAPV4NeedRestore, purchase("gem_10").first.code)
        val (restored, receipts) = restore()
        assertEquals(Code.Success, restored.code)
        assertEquals(listOf("gem_10"), receipts!!.map { it.product.marketPid })

        // Before any subscription product info, restoreSubscription loads it and returns the
        // owned subscription, not the unfinished in-app receipt.
        ShadowBillingClientBuilder.owned["subs"] = mutableListOf(Purchase(JSONObject().put("orderId", "GPA.sub")
            .put("productIds", JSONArray().put("pass_month")).put("purchaseState", 0).put("purchaseToken", "token-pass").toString(), "sig"))
        val (subscribed, subscriptions) = restore(subscription = true)
        assertEquals(Code.Success, subscribed.code)
        assertEquals(listOf("pass_month"), subscriptions!!.map { it.product.marketPid })

        // Finishing gem_10 empties the in-app restore list.
        var finished: ResultAPI? = null
        IAPV4Impl.transactionFinish("gem_10") { r, _ -> finished = r }
        assertEquals(Code.Success, await { finished }.code)
        assertEquals(Code.IAPV4NothingToRestore, restore().first.code)
    }

    @Test
    fun multiFinishLinesResultsUpWithPids() {
        connectWithProducts()
        ShadowBillingClientBuilder.markPaid("gem_50")
        assertEquals(Code.Success, purchase("gem_50").first.code)
        var answer: Pair<ArrayList<ResultAPI>, ArrayList<String>>? = null
        // Results come back in the order of the pids given. gem_10 was never bought, so it reports
        // NOT_OWNED, while the paid gem_50 finishes with SUCCESS.
        IAPV4Impl.transactionMultiFinish(arrayListOf("gem_10", "gem_50")) { r, p -> answer = r to p }
        val (results, finishedPids) = await { answer }
        assertEquals(listOf("gem_10", "gem_50"), finishedPids)
        assertEquals(listOf(ResultAPI.NOT_OWNED, ResultAPI.SUCCESS), results.map { it.errorCode })
    }
}
