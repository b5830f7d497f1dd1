/*
 * Holds the JSON parameter names that requests send, as string constants whose values repeat the
 * text after KEY_. putCI reads seven of them (appid, server_id, game_language, country, os,
 * os_version, sdk_version) to stamp common fields onto a request body, and ActiveUserTest finds
 * recorded request params through the same constants. As compile-time constants, their values are
 * inlined into the code that uses them, so a changed value only takes effect where callers are
 * rebuilt.
 */
package com.prilerex.hivecore;

/** Parameter names of the SDK's server requests. */
public final class HiveKeys {
    /**
     * Private so the class serves only as a namespace and is never instantiated.
     */
    private HiveKeys() {
    }

    public static final String KEY_agreement = "agreement";
    /**
     * ActiveUserTest counts recorded requests whose api param is "did" through this key.
     */
    public static final String KEY_api = "api";
    public static final String KEY_app = "app";
    /**
     * Differs from KEY_appversion only by the underscore; the two are separate fields, not
     * aliases.
     */
    public static final String KEY_app_version = "app_version";
    public static final String KEY_appId = "appId";
    /**
     * Sent by putCI with Configuration.appId; JSON keys are case-sensitive, so this and KEY_appId
     * ("appId") are distinct fields.
     */
    public static final String KEY_appid = "appid";
    public static final String KEY_appversion = "appversion";
    public static final String KEY_cancelDate = "cancelDate";
    public static final String KEY_company = "company";
    public static final String KEY_companyIndex = "companyIndex";
    public static final String KEY_country = "country";
    public static final String KEY_cpu = "cpu";
    public static final String KEY_currency = "currency";
    public static final String KEY_device = "device";
    /**
     * Distinct from KEY_game_language, which putCI fills from Configuration.getGameLanguage();
     * putCI never sets this one.
     */
    public static final String KEY_device_language = "device_language";
    public static final String KEY_did = "did";
    public static final String KEY_game_language = "game_language";
    public static final String KEY_hiveiap_receipt = "hiveiap_receipt";
    public static final String KEY_identifier = "identifier";
    public static final String KEY_language = "language";
    public static final String KEY_log = "log";
    public static final String KEY_logBody = "logBody";
    public static final String KEY_market = "market";
    public static final String KEY_market_pid = "market_pid";
    public static final String KEY_marketPlace = "marketPlace";
    public static final String KEY_model = "model";
    public static final String KEY_msg = "msg";
    public static final String KEY_night = "night";
    public static final String KEY_notice = "notice";
    public static final String KEY_orderId = "orderId";
    public static final String KEY_original_price = "original_price";
    /**
     * putCI pairs this with Platform.platform, and KEY_os_version with Build.VERSION.RELEASE.
     */
    public static final String KEY_os = "os";
    public static final String KEY_os_version = "os_version";
    public static final String KEY_playerId = "playerId";
    public static final String KEY_price = "price";
    public static final String KEY_priceType = "priceType";
    public static final String KEY_productId = "productId";
    public static final String KEY_productType = "productType";
    public static final String KEY_purchase_vid = "purchase_vid";
    public static final String KEY_purchaseData = "purchaseData";
    public static final String KEY_purchaseDate = "purchaseDate";
    public static final String KEY_receipt_level = "receipt_level";
    public static final String KEY_receiptId = "receiptId";
    public static final String KEY_referrer = "referrer";
    public static final String KEY_request_time_ms = "request_time_ms";
    public static final String KEY_request_type = "request_type";
    public static final String KEY_sdk_version = "sdk_version";
    /**
     * SenderId.Response reads an array under this same name from the push server's answer.
     */
    public static final String KEY_senderIds = "senderIds";
    public static final String KEY_server_id = "server_id";
    public static final String KEY_signature = "signature";
    public static final String KEY_sku = "sku";
    public static final String KEY_store_code = "store_code";
    public static final String KEY_timestamp = "timestamp";
    public static final String KEY_timezone = "timezone";
    public static final String KEY_token = "token";
    public static final String KEY_uid = "uid";
    public static final String KEY_user_id_hash = "user_id_hash";
    public static final String KEY_userId = "userId";
    public static final String KEY_version = "version";
    public static final String KEY_vid = "vid";
}
