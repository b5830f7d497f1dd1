package com.galvivo.iapv4

import com.galvivo.IAPV4

/**
 * Resolves the market when the task runs, so it uses whatever selectedMarket is then; the call
 * throws if no market is stored under that key.
 */
internal class GetProductInfoRunnable constructor(private val listener: IAPV4.IAPV4ProductInfoListener) : Runnable {
    override fun run() {
        IAPV4Impl.markets[IAPV4Impl.selectedMarket].getProductInfo(listener)
    }
}
