/*
 * Bridges a product-info load to a restore. On success it calls restore, with the wrapped restore
 * listener, on the store registered under IAPV4Impl.selectedMarket. On failure it ends the restore
 * through IAPV4Impl.onRestoreFinish with an empty-product-list error that embeds the original
 * result.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class RestoreProductInfoListener constructor(private val listener: IAPV4.IAPV4RestoreListener) :
    IAPV4.IAPV4ProductInfoListener {
    override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4.IAPV4Product>?, balance: Int) {
        if (result.isSuccess) {
            LoggerImpl.w("[HiveIAP] restore internal getProductInfo() success. try restore.")
            // The store is looked up at callback time, using selectedMarket as it is then.
            IAPV4Impl.markets[IAPV4Impl.selectedMarket].restore(listener)
        } else {
            LoggerImpl.w("[HiveIAP] restore product list is empty. plz try getProductInfo() first. : $result")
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
