/*
 * Bridges a subscription product-info load to a subscription restore. On success it calls
 * restoreSubscription on the store under IAPV4Impl.selectedMarket. On failure it ends the restore
 * through IAPV4Impl.onRestoreFinish with an empty-product-list error embedding the original
 * result.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class RestoreSubscriptionProductInfoListener constructor(private val listener: IAPV4.IAPV4RestoreListener) :
    IAPV4.IAPV4ProductInfoListener {
    override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4.IAPV4Product>?, balance: Int) {
        if (result.isSuccess) {
            LoggerImpl.w("[HiveIAP] restoreSubscription internal getSubscriptionProductInfo() success. try restoreSubscription.")
            IAPV4Impl.markets[IAPV4Impl.selectedMarket].restoreSubscription(listener)
        } else {
            LoggerImpl.w("[HiveIAP] restoreSubscription product list is empty. plz try getProductInfo() first. : $result")
            // The error text says restore rather than restoreSubscription, and no product list is
            // passed on.
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4EmptyProductList,
                    "[HiveIAP] restore product list is empty. plz try getProductInfo() first. : $result"
                ), null, listener
            )
        }
    }
}
