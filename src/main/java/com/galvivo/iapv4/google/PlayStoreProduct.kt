package com.galvivo.iapv4.google

import com.android.billingclient.api.SkuDetails
import com.galvivo.IAPV4

/** A Play product: its billing SkuDetails (INAPP or SUBS) and the IAPV4Product the game sees. */
class PlayStoreProduct(val skuDetails: SkuDetails) {
    val marketPid: String = skuDetails.sku
    val type: String = skuDetails.type

    val product = IAPV4.IAPV4Product(
        marketPid,
        skuDetails.priceCurrencyCode,
        skuDetails.priceAmountMicros / 1_000_000.0,
        skuDetails.price,
        skuDetails.title,
        skuDetails.description,
        skuDetails.originalPriceAmountMicros / 1_000_000.0,
        // Only a discounted product shows an original price.
        if (skuDetails.originalPriceAmountMicros != skuDetails.priceAmountMicros) skuDetails.originalPrice else ""
    )
}
