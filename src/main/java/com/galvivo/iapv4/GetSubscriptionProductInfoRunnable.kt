package com.galvivo.iapv4

import com.galvivo.IAPV4

/**
 * Resolves the market when the task runs; the call throws if no market is stored under
 * selectedMarket.
 */
internal class GetSubscriptionProductInfoRunnable constructor(private val listener: IAPV4.IAPV4ProductInfoListener) : Runnable {
    override fun run() {
        IAPV4Impl.markets[IAPV4Impl.selectedMarket].getSubscriptionProductInfo(listener)
    }
}
