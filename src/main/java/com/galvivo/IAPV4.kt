/*
 * Declares the in-app purchase callback interfaces, the market ids, products and receipts. Each
 * receipt subclass fixes its market type and passes the product and receipt text up to
 * IAPV4Receipt. IAPV4Receipt records the signed-in account from HiveLifecycle at the moment the
 * receipt is constructed. The Google receipt builds its own hiveiapReceipt as a JSON string from
 * the product, the Play product and the billing Purchase, while the other receipts take it
 * ready-made from their caller.
 */
package com.galvivo

import com.galvivo.standalone.HiveLifecycle

/**
 * In-app purchase v4 types: markets, products, receipts and the listeners of IAPV4Impl.
 */
object IAPV4 {

    /**
     * Declared as fun interfaces, so each listener can be written as a Kotlin lambda.
     */
    fun interface IAPV4MarketInfoListener {
        fun onIAPV4MarketInfo(result: ResultAPI, marketId: ArrayList<IAPV4Type>?)
    }

    fun interface IAPV4ProductInfoListener {
        fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4Product>?, balance: Int)
    }

    fun interface IAPV4PurchaseListener {
        fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4Receipt?)
    }

    fun interface IAPV4RestoreListener {
        fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4Receipt>?)
    }

    fun interface IAPV4TransactionFinishListener {
        fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String)
    }

    fun interface IAPV4TransactionMultiFinishListener {
        fun onIAPV4TransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>)
    }

    fun interface IAPV4BalanceInfoListener {
        fun onIAPV4Balance(result: ResultAPI, balance: Int)
    }

    fun interface IAPV4CheckPromotePurchaseListener {
        fun onIAPV4CheckPromotePurchase(result: ResultAPI, marketPid: String?)
    }

    /** value is the market id the IAP server sends as market_id; 0 stands for no market. */
    enum class IAPV4Type(val value: Int) {
        APPLE_APPSTORE(1),
        GOOGLE_PLAYSTORE(2),
        HIVE_LEBI(3),
        ONESTORE(4),
        AMAZON_APPSTORE(5),
        HUAWAI_APPGALLERY(6);

        companion object {
            /**
             * Linear search over the six markets; it returns null for 0 and for any unknown id,
             * e.g. findValue(7).
             */
            fun findValue(value: Int): IAPV4Type? = values().firstOrNull { it.value == value }
        }
    }

    class IAPV4Product(
        val marketPid: String,
        val currency: String,
        val price: Double,
        val displayPrice: String,
        val title: String,
        val description: String,
        val originalPrice: Double,
        val displayOriginalPrice: String
    ) {
        /**
         * Leaves out the description and both original prices.
         */
        override fun toString() = "IAPV4Product(marketPid=$marketPid, price=$displayPrice $currency, title=$title)"
    }

    /** hiveiapReceipt is what the IAP server verifies; account is the signed-in account at purchase time. */
    open class IAPV4Receipt(val type: IAPV4Type, val product: IAPV4Product, val hiveiapReceipt: String) {
        /**
         * Set when the receipt is constructed, so it holds the account of that moment and does not
         * follow later sign-ins.
         */
        val account: HiveLifecycle.HiveAccount = HiveLifecycle.getAccount()

        /**
         * javaClass.simpleName gives the subclass name, e.g.
         * IAPV4ReceiptGoogle(type=GOOGLE_PLAYSTORE, product=...).
         */
        override fun toString() = "${javaClass.simpleName}(type=$type, product=$product)"
    }

    /**
     * The receipt JSON holds market_pid, the Play product type, the purchase's original JSON and
     * its signature, and server_id, which is an empty string when serverId is null.
     */
    class IAPV4ReceiptGoogle(
        val vid: String,
        val serverId: String?,
        product: IAPV4Product,
        playStoreProduct: com.galvivo.iapv4.google.PlayStoreProduct,
        purchase: com.android.billingclient.api.Purchase
    ) : IAPV4Receipt(
        IAPV4Type.GOOGLE_PLAYSTORE, product,
        org.json.JSONObject()
            .put("market_pid", product.marketPid)
            .put("type", playStoreProduct.type)
            .put("purchase_data", purchase.originalJson)
            .put("signature", purchase.signature)
            .put("server_id", serverId ?: "")
            .toString()
    ) {
        /**
         * A null orderId is stored as an empty string.
         */
        val orderId: String = purchase.orderId ?: ""
        val token: String = purchase.purchaseToken
        /**
         * Copied from the product at construction, so later products do not change it.
         */
        val gamePrice = product.price
        val gameCurrency = product.currency
    }

    class IAPV4ReceiptAmazon(
        product: IAPV4Product, hiveiapReceipt: String,
        val userId: String, val receiptId: String, val marketPlace: String, val sku: String,
        val productType: String, val purchaseDate: Long, val cancelDate: Long
    ) : IAPV4Receipt(IAPV4Type.AMAZON_APPSTORE, product, hiveiapReceipt)

    class IAPV4ReceiptHuawei(
        product: IAPV4Product, hiveiapReceipt: String,
        val purchaseData: String, val signature: String, val orderId: String, val productId: String, val priceType: Int
    ) : IAPV4Receipt(IAPV4Type.HUAWAI_APPGALLERY, product, hiveiapReceipt)

    class IAPV4ReceiptLebi(product: IAPV4Product, hiveiapReceipt: String, val tradeno: Long, val vid: Long) :
        IAPV4Receipt(IAPV4Type.HIVE_LEBI, product, hiveiapReceipt)

    class IAPV4ReceiptOneStore(product: IAPV4Product, hiveiapReceipt: String, val orderId: String, val storeCode: String) :
        IAPV4Receipt(IAPV4Type.ONESTORE, product, hiveiapReceipt)
}
