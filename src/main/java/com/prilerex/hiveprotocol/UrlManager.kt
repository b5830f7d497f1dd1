/*
 * Builds the full request URLs for many back-end services, with one nested object per service,
 * each choosing its base address from Configuration.zone. Every service object implements Server.
 * It supplies four hex-digit strings, one per zone, and the shared server getter decodes the
 * string for the current zone with hexToStr. The object's endpoint properties then append fixed
 * paths to that decoded base. Because the endpoints are plain vals, each is computed once, when
 * its object is first touched, so Configuration.zone must already hold its final value before any
 * endpoint is read. getMirrorUrl separately rewrites a finished URL through a host-and-path
 * mapping that setMirrorUrl stores in Configuration.mirrorUrl.
 */
package com.prilerex.hiveprotocol

import com.prilerex.hivecore.Configuration
import java.net.URL
import org.json.JSONObject

/**
 * Holds no state of its own. The zone and the mirror mapping both live in Configuration, so
 * everything here depends on what Configuration holds when it runs.
 */
object UrlManager {

    /**
     * Contract for one service: an implementer gives one hex-digit string per zone and gets server
     * from the default getter. Implementers must declare these overrides above any property that
     * reads server. Kotlin initializes an object's properties in declaration order, so an override
     * read earlier would still be unset and the decode would fail.
     */
    interface Server {
        val real: String
        val sandbox: String
        val test: String
        val dev: String

        /**
         * Recomputed on every read. It reads Configuration.zone and decodes the matching string
         * again each time, so code that reads server directly follows zone changes, unlike the
         * endpoint vals built from it.
         */
        val server: String
            get() = when (Configuration.zone) {
                Configuration.ZoneType.REAL -> hexToStr(real)
                Configuration.ZoneType.SANDBOX -> hexToStr(sandbox)
                Configuration.ZoneType.TEST -> hexToStr(test)
                Configuration.ZoneType.DEV -> hexToStr(dev)
            }

        // Turns each pair of hex digits into one character
        fun hexToStr(hex: String): String {
            // The result grows by repeated concatenation, and each += creates a new String.
            var str = ""
            // Visits even indices only. With an odd number of digits, the last substring(i, i + 2)
            // runs past the end and throws StringIndexOutOfBoundsException, so every per-zone
            // string must have even length.
            for (i in hex.indices step 2) {
                // toInt(16) throws NumberFormatException on any character that is not a hex digit.
                // toChar then uses the value, 0 to 255, as a UTF-16 code unit. Example: "4a" gives
                // 74, which is 'J', so "4a4b" decodes to "JK".
                str += hex.substring(i, i + 2).toInt(16).toChar()
            }
            return str
        }
    }

    /**
     * Like every service object below, IapV1 computes all its endpoint vals together the first
     * time any member is accessed, using the zone in effect at that moment.
     */
    object IapV1 : Server {
        /*real*/
        override val real = "68747470733a2f2f732e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d732e636f6d3275732e6e6574"
        override val test = "68747470733a2f2f6d6465762e636f6d3275732e6e6574"
        override val dev = "68747470733a2f2f6465762d732e7170796f752e636e"


        /**
         * Evaluated once, in the object's initializer. A later change to Configuration.zone leaves
         * log, verify, check and init on the earlier zone's base.
         */
        val log: String = server + "/common/billing/log.c2s"

        val verify: String = server + "/common/billing/verify.c2s"

        val check: String = server + "/common/billing/check2.c2s"

        val init: String = server + "/common/billing/init.c2s"
    }

    /**
     * Its four per-zone strings are identical to IapV4's, so the two services differ only in the
     * paths they append.
     */
    object IapV2 : Server {
        override val real = "68747470733a2f2f686976656961702e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d686976656961702e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d686976656961702e636f6d3275732e6e6574"
        override val dev = "68747470733a2f2f6465762d686976656961702e7170796f752e636e"

        /**
         * market, shop, shopBadge, purchase and purchaseCheck all produce the same URL, so code
         * cannot tell these calls apart by comparing the strings.
         */
        val market: String = server + "/api/call"

        val shop: String = server + "/api/call"

        val shopBadge: String = server + "/api/call"

        val purchase: String = server + "/api/call"

        val purchaseCheck: String = server + "/api/call"
    }

    object IapV4 : Server {
        override val real = "68747470733a2f2f686976656961702e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d686976656961702e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d686976656961702e636f6d3275732e6e6574"
        override val dev = "68747470733a2f2f6465762d686976656961702e7170796f752e636e"

        /**
         * As in IapV2, all five endpoints here resolve to one identical URL, this time under the
         * api_v4 path.
         */
        val market: String = server + "/api_v4/call"

        val product: String = server + "/api_v4/call"

        val prePurchase: String = server + "/api_v4/call"

        val purchase: String = server + "/api_v4/call"

        val postPurchase: String = server + "/api_v4/call"
    }

    object Mercury : Server {
        override val real = "68747470733a2f2f6d2d6d6572637572792e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d6d2d6d6572637572792e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d6d6572637572792e7170796f752e636e"
        override val dev = "68747470733a2f2f6465762d6d2d6d6572637572792e7170796f752e636e"

        /**
         * badge extends init's path. getMirrorUrl matches whole host-plus-path keys exactly, so a
         * mirror entry for init does not cover badge; each one needs its own key.
         */
        val init: String = server + "/init"

        val eventBanner: String = server + "/api/eventbanner"

        val badge: String = server + "/init/badge"

        val main: String = server + "/mercury_new"

        val fullBanner: String = server + "/mercury_new/fullbanner"

        val notice: String = server + "/notice"

        val checkUid: String = server + "/api/checkUid"

        val review: String = server + "/api/review"

        val reviewLogging: String = server + "/logging/review"

        val moreGames: String = server + "/api/moregames"

        val moreGamesLogging: String = server + "/logging/moregames"

        val customBoard: String = server + "/custom_board"

        val videoEnd: String = server + "/video/end"

        val videoClose: String = server + "/video/close"
    }

    object Offerwall : Server {
        override val real = "68747470733a2f2f6d2d77616c6c2e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d6d2d77616c6c2e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d77616c6c2e7170796f752e636e"
        override val dev = "68747470733a2f2f6465762d6d2d77616c6c2e7170796f752e636e"

        /**
         * web is the bare base with a trailing slash. Its mirror key is the host followed by "/",
         * which differs from the key for a base written without a slash, whose path is empty.
         */
        val web: String = server + "/"

        val init: String = server + "/api/init"

        val reward: String = server + "/api/reward"
    }

    /**
     * PromotionV2 has the most endpoints of any service here. All of them are built at once on
     * first access, so reading any single one fixes the zone for the whole group.
     */
    object PromotionV2 : Server {
        override val real = "68747470733a2f2f70726f6d6f74696f6e2e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d70726f6d6f74696f6e2e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d70726f6d6f74696f6e2e7170796f752e636e"
        override val dev = "68747470733a2f2f6465762d70726f6d6f74696f6e2e7170796f752e636e"

        val news: String = server + "/news"

        val newsNotice: String = server + "/news/notice"

        /**
         * Stored exactly as written. A mirror mapping key for newsSpot must match this path
         * character for character.
         */
        val newsSpot: String = server + "/news/soit"

        val newsBanner: String = server + "/news/banner"

        val init: String = server + "/api/init"

        val review: String = server + "/api/review"

        val reviewClick: String = server + "/api/review/click"

        val moreGames: String = server + "/api/moregames"

        val moreGamesClick: String = server + "/api/moregames/click"

        val customView: String = server + "/custom/view"

        val customBoard: String = server + "/custom/board"

        val videoEnd: String = server + "/video/end"

        val videoClose: String = server + "/video/close"

        val direct: String = server + "/news/direct"

        val offerwall: String = server + "/offerwall"

        val uaUser: String = server + "/ua/user"

        val banner: String = server + "/api/banner"

        val bannerList: String = server + "/api/banner/list"

        val companion: String = server + "/api/get/companion"

        val cpi: String = server + "/api/cpi"

        val cpa: String = server + "/api/cpa"

        val navigation: String = server + "/api/dashboard/nav"

        val newsLogOpenBanner: String = server + "/news/log_open/banner_image"

        val newsLogClickBanner: String = server + "/news/log_click/banner_image"
    }

    /**
     * inquiry here is the decoded base followed by a single slash, with no further path.
     */
    object CustomerCenter : Server {
        override val real = "68747470733a2f2f637573746f6d65722e7170796f752e636e2f696e7175697279"
        override val sandbox = "68747470733a2f2f73616e64626f782d637573746f6d65722e7170796f752e636e2f696e7175697279"
        override val test = "68747470733a2f2f746573742d637573746f6d65722e7170796f752e636e2f696e7175697279"
        override val dev = "68747470733a2f2f6465762d637573746f6d65722e7170796f752e636e2f696e7175697279"

        /**
         * Because the path is just "/", the mirror key is the decoded host plus whatever path the
         * base already carries, then "/".
         */
        val inquiry: String = server+"/"
    }

    object Push : Server {
        override val real = "68747470733a2f2f707573682e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d707573682e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d707573682e7170796f752e636e"
        override val dev = "68747470733a2f2f6465762d707573682e7170796f752e636e"

        /**
         * Push paths name .php scripts directly. Any mirror key for them must include the
         * extension as well.
         */
        val agreeV1Get: String = server + "/api/agree/v1/get.php"

        val agreeV1Set: String = server + "/api/agree/v1/set.php"

        val tokenReg: String = server + "/api/token_reg.php"

        val tokenUnreg: String = server + "/api/token_unreg.php"

        val confirm: String = server + "/api/confirm.php"

        val sender: String = server + "/api/sender.php"
    }

    object Provision : Server {
        override val real = "68747470733a2f2f70726f766973696f6e2e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d70726f766973696f6e2e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d70726f766973696f6e2e7170796f752e636e"
        override val dev = "68747470733a2f2f6465762d70726f766973696f6e2e7170796f752e636e"

        /**
         * All Provision endpoints share one zone-selected base, even though verifyRemoteLogging
         * sits under a different path prefix.
         */
        val getInfo: String = server + "/provision/get-info"

        val getAgreement: String = server + "/provision/get-agreement"

        val getBlockedCountry: String = server + "/provision/get-blocked-country"

        val getMaintenance: String = server + "/provision/get-maintenance"

        val addSetInfo: String = server + "/provision/addset-info"

        val integration: String = server + "/provision/integration"

        val addDownload: String = server + "/provision/add-download"

        val getWhitelistDomain: String = server + "/provision/get-whitelist-domain"

        val verifyRemoteLogging: String = server + "/configuration/verifyRemoteLogging"
    }

    object Analytics : Server {
        override val real = "68747470733a2f2f616e616c79746963732d6c6f672e77697468686976652e636f6d"
        override val sandbox = "68747470733a2f2f73616e64626f782d616e616c79746963732d6c6f672e77697468686976652e636f6d"
        override val test = "68747470733a2f2f746573742d616e616c79746963732d6c6f672e77697468686976652e636f6d"
        override val dev = "68747470733a2f2f746573742d616e616c79746963732d6c6f672e77697468686976652e636f6d"

        /**
         * analyticsLog is the only endpoint Analytics defines.
         */
        val analyticsLog: String = server + "/v1/recv"
    }

    object ActiveCcu : Server {
        override val real = "68747470733a2f2f616e616c79746963732d6363752e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d616e616c79746963732d6363752e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d616e616c79746963732d6363752e7170796f752e636e"
        override val dev = ""

        /**
         * ActiveCcu and StandByCcu both append /ccu. They differ only in their per-zone base
         * strings, so the zone picks both the service and the instance.
         */
        val ccu: String = server + "/ccu"
    }

    object StandByCcu : Server {
        override val real = "68747470733a2f2f616e616c79746963732d6c6f672e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d616e616c79746963732d6c6f672e77697468686976652e636f6d"
        override val test = "68747470733a2f2f746573742d616e616c79746963732d6c6f672e77697468686976652e636f6d"
        override val dev = ""

        /**
         * Built the same way as ActiveCcu.ccu but from StandByCcu's own per-zone strings.
         */
        val ccu: String = server + "/ccu"
    }

    object AuthV4 : Server {
        override val real = "68747470733a2f2f617574682e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d617574682e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d617574682e7170796f752e636e"
        override val dev = "68747470733a2f2f6465762d617574682e7170796f752e636e"

        /**
         * The AuthV4 paths are grouped by prefix: /auth, /view, /player, /token, plus the bare
         * /idp and /blacklist paths.
         */
        val idp: String = server + "/idp"

        val selectIdp: String = server + "/auth/selectidp"

        val viewSelectIdp: String = server + "/view/selectidp"

        val viewIdp: String = server + "/view/idp"

        val signIn: String = server + "/auth/signin"

        val signInPlayer: String = server + "/auth/signinplayer"

        val connect: String = server + "/auth/connect"

        val disconnect: String = server + "/auth/disconnect"

        val isGamerId: String = server + "/player/is-gamerid"

        val signInIdp: String = server + "/auth/signinidp"

        val getPolicy: String = server + "/player/get-policy"

        val getIdpUid: String = server + "/player/get-idpuid"

        val blacklist: String = server + "/blacklist"

        val getUid: String = server + "/token/get-uid"

        val getToken: String = server + "/token/get-token"
    }

    object LoginCenter : Server {
        override val real = "68747470733a2f2f6c6f67696e63656e7465722e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d6c6f67696e63656e7465722e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d6c6f67696e63656e7465722e636f6d3275732e6e6574"
        override val dev = "68747470733a2f2f6465762d6c6f67696e63656e7465722e636f6d3275732e6e6574"

        /**
         * LoginCenter endpoints all live under /api on their own base, separate from AuthV4's
         * base.
         */
        val preLogin: String = server + "/api/preLogin"

        val login: String = server + "/api/login"

        val update: String = server + "/api/update"

        val logout: String = server + "/api/logout"

        val guestLogin: String = server + "/api/guestLogin"

        val getUid: String = server + "/api/getUid"

        val getVid: String = server + "/api/getVid"
    }

    object ActiveUser : Server {
        override val real = "68747470733a2f2f616374697665757365722e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d616374697665757365722e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d616374697665757365722e7170796f752e636e"
        override val dev = "68747470733a2f2f6465762d616374697665757365722e7170796f752e636e"

        /**
         * All nine ActiveUser endpoints are the same gateway URL. Their names only label which
         * call a caller means; the URL itself carries no difference.
         */
        val getConfig: String = server + "/gateway.php"
        val sessionLog: String = server + "/gateway.php"
        val getAgreement: String = server + "/gateway.php"
        val getDid: String = server + "/gateway.php"
        val updateDid: String = server + "/gateway.php"
        val getNotice: String = server + "/gateway.php"
        val referrer: String = server + "/gateway.php"
        val download: String = server + "/gateway.php"
        val agreement: String = server + "/gateway.php"
    }

    object LebiWeb : Server {
        override val real = "68747470733a2f2f6d2d62696c6c2e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d6d2d62696c6c2e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d6d2d62696c6c2e7170796f752e636e"
        override val dev = "68747470733a2f2f6465762d6d2d62696c6c2e7170796f752e636e"

        /**
         * charge is the only LebiWeb endpoint and points at a page path ending in .jsp.
         */
        val charge: String = server + "/cn/login/BillLogin.jsp"
    }

    object LebiApiV1 : Server {
        override val real = "68747470733a2f2f6d2d62696c6c6170702e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d6d2d62696c6c6170702e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d6d2d62696c6c6170702e7170796f752e636e"
        override val dev = "68747470733a2f2f6465762d6d2d62696c6c6170702e7170796f752e636e"

        /**
         * init, balance and buyItem resolve to one identical URL.
         */
        val init: String = server + "/module/BillRequest2.c2s"

        val balance: String = server + "/module/BillRequest2.c2s"

        val buyItem: String = server + "/module/BillRequest2.c2s"
    }

    object LebiApiV2 : Server {
        override val real = "68747470733a2f2f6d2d62696c6c6170692e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d6d2d62696c6c6170692e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d6d2d62696c6c6170692e7170796f752e636e"
        override val dev = "68747470733a2f2f6465762d6d2d62696c6c6170692e7170796f752e636e"

        /**
         * All five LebiApiV2 endpoints resolve to the same /module/api URL.
         */
        val verifyOrder: String = server + "/module/api"

        val restore: String = server + "/module/api"

        val initialize: String = server + "/module/api"

        val balance: String = server + "/module/api"

        val purchase: String = server + "/module/api"
    }

    object AdultConfirm : Server {
        override val real = "68747470733a2f2f6164756c742d617574682e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d6164756c742d617574682e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d6164756c742d617574682e636f6d3275732e6e6574"
        override val dev = "68747470733a2f2f6465762d6164756c742d617574682e636f6d3275732e6e6574"

        /**
         * adultCheck uses /api/call, while adultConfirm is the bare base with a trailing slash.
         */
        val adultCheck: String = server + "/api/call"

        val adultConfirm: String = server + "/"
    }

    object Membership : Server {
        override val real = "68747470733a2f2f6d656d6265722e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d6d656d6265722e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d6d656d6265722e7170796f752e636e"
        override val dev = "68747470733a2f2f6465762d6d656d6265722e7170796f752e636e"

        /**
         * Membership paths mix /main, /server, /login and /api prefixes on one shared base.
         */
        val login: String = server + "/main/login"

        val getGdpr: String = server + "/server/policy/get-gdpr"

        val getView: String = server + "/login/gdpr/get-view"

        val getId: String = server + "/api/token/get-id"

        val getSession: String = server + "/api/player/get-session"


    }

    object SocialApi : Server {
        override val real = "68747470733a2f2f6170692e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d6170692e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d6170692e7170796f752e636e"
        override val dev = "68747470733a2f2f6465762d6170692e7170796f752e636e"

        /**
         * user and users are distinct paths. The V2 counterparts further down put /v2 in front of
         * each on the same base rather than using another Server object.
         */
        val user: String = server + "/user"

        val wallWrite: String = server + "/wall/write"

        val userMe: String = server + "/user/me"

        val users: String = server + "/users"

        val deviceUsePGS: String = server + "/device/use_pgs"

        val uploadImage: String = server + "/upload/image_with_json"

        val userMeNotifications: String = server + "/user/me/notifications"

        val userModify: String = server + "/user/modify_info"

        val saveDataUpload: String = server + "/savedata/upload"

        val saveDataDownload: String = server + "/savedata/download"

        val saveDataDelete: String = server + "/savedata/delete"

        //region Guest
        val guest: String = server + "/guest/create"

        val guestKey: String = server + "/guest/key"

        val guestGenerate: String = server + "/guest/generate"

        val guestAuth: String = server + "/guest/auth"

        val guestLogin: String = server + "/guest/login"
        //endregion

        //region V2
        val userV2: String = server + "/v2/user"

        /**
         * Same shape as userMe, with a /v2 prefix.
         */
        val userMeV2: String = server + "/v2/user/me"

        val usersV2: String = server + "/v2/users"
        //endregion

        val deviceRegistered: String = server + "/device/registered"

        //region Social
        val socialConnect: String = server + "/social/connect"
        //endregion

        val guestStatusSaveData: String = server + "/guest/status_savedata"

        /**
         * undefinedRequest is just the base plus "/", matching the bare-base form used by other
         * services.
         */
        val undefinedRequest: String = server + "/"
    }

    object SocialWeb : Server {
        override val real = "68747470733a2f2f6875622e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d6875622e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d6875622e7170796f752e636e"
        override val dev = "68747470733a2f2f6465762d6875622e7170796f752e636e"

        /**
         * SocialWeb has its own base, separate from SocialApi, and builds its page paths from it
         * in the same way.
         */
        val game: String = server + "/game"

        val home: String = server + "/home"

        val inquiry: String = server + "/inquiry"

        val login: String = server + "/auth"

        val logout: String = server + "/auth/logout_proc"

        //region GuestMode
        val guestAcquire: String = server + "/guest"

        /**
         * guestBind is a sub-path of guestAcquire. Under exact-match mirror keys, the two need
         * separate entries.
         */
        val guestBind: String = server + "/guest/bind"
        //endregion

        //region Profile
        val profile: String = server + "/profile"

        val editProfilePicture: String = server + "/edit/profile/picture"

        //region Facebook
        val editFacebook: String = server + "/edit/facebook"
        //endregion

        val undefinedRequest: String = server + "/"
    }

    /**
     * The v1 and v2 friend list paths differ only by the /v2 segment after /api.
     */
    object SocialFriendApi : Server {
        override val real = "68747470733a2f2f667269656e642d6170692e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d667269656e642d6170692e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d667269656e642d6170692e7170796f752e636e"
        override val dev = "68747470733a2f2f6465762d667269656e642d6170692e7170796f752e636e"

        val friendsAll: String = server + "/api/friends"

        val friendsInGame: String = server + "/api/friends/game"

        val friendsOutGame: String = server + "/api/friends/other"

        //region v2
        val friendsAllV2: String = server + "/api/v2/friends"

        /**
         * Same as friendsInGame, with /api/v2 in place of /api.
         */
        val friendsInGameV2: String = server + "/api/v2/friends/game"

        val friendsOutGameV2: String = server + "/api/v2/friends/other"
        //endregion

        val friendsInvite: String = server + "/api/message/get_invitations"

        val messageNotiCount: String = server + "/api/message/noticount"

        val messageWrite: String = server + "/api/message/write"

        val friendsInfo: String = server + "/api/friends/info"

        val friendsRequest: String = server + "/api/friends/request"

        val friendsRejectRequest: String = server + "/api/friends/reject_request"

        @Deprecated("GCPSDK-294")
        val addressBookSync: String = server + "/api/addressbook/addressbooksync"

        @Deprecated("GCPSDK-294")
        val addressBookSyncCount: String = server + "/api/addressbook/addressbooksynccount"

        val friendsRequestList: String = server + "/api/friends/request_list"

        val friendsReceiveList: String = server + "/api/friends/receive_list"

        val friendsFacebookRequest: String = server + "/api/friends/facebook"
    }

    //region Social Friend Web
    object SocialFriendWeb : Server {
        override val real = "68747470733a2f2f667269656e642d6875622e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d667269656e642d6875622e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d667269656e642d6875622e7170796f752e636e"
        override val dev = "68747470733a2f2f6465762d667269656e642d6875622e7170796f752e636e"
        /**
         * Its type is inferred as String, because server is a String.
         */
        val message = server + "/message"
    }
    //endregion

    //region Profile Web
    object ProfileWeb : Server {
        override val real = "68747470733a2f2f70726f66696c652e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d70726f66696c652e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d70726f66696c652e7170796f752e636e"
        override val dev = "68747470733a2f2f6465762d70726f66696c652e7170796f752e636e"
        /**
         * view is the only ProfileWeb endpoint, built from its own base.
         */
        val view = server + "/v4/view/profile/information"
    }
    //endregion

    //region Profile API
    object ProfileApi : Server {
        override val real = "68747470733a2f2f6170692d70726f66696c652e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d6170692d70726f66696c652e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d6170692d70726f66696c652e7170796f752e636e"
        override val dev = "68747470733a2f2f6465762d6170692d70726f66696c652e7170796f752e636e"

        /**
         * uploadFile and upload are separate paths under /v4/profile.
         */
        val uploadFile = server + "/v4/profile/upload-file"

        val upload = server + "/v4/profile/upload"

        val getPlayer = server + "/v4/profile/get-player"

        /**
         * Unlike the other three ProfileApi endpoints, profileGetUser has no /v4 prefix.
         */
        val profileGetUser = server + "/profile/get-user"
    }
    //endregion

    //region Chatbot API
    object Chatbot : Server {
        override val real = "68747470733a2f2f636861742d63732e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d636861742d63732e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d636861742d63732e7170796f752e636e"
        override val dev = ""

        /**
         * chat is the only Chatbot endpoint.
         */
        val chat: String = server + "/chat/cs"
    }
    //endregion

    //region Push V4
    object PushV4 : Server {
        override val real = "68747470733a2f2f6e6f74696669636174696f6e2e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d6e6f74696669636174696f6e2e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d6e6f74696669636174696f6e2e7170796f752e636e"
        override val dev = "68747470733a2f2f6465762d6e6f74696669636174696f6e2e7170796f752e636e"

        /**
         * PushV4 uses a different base from Push and uses paths without file extensions.
         */
        val tokens = server + "/push/2/tokens"

        val senderId = server + "/push/apps/google/senderId"

        val opens = server + "/push/opens"

        val agreement = server + "/push/agreement"

        val agreementInfo = server + "/push/agreement/info"
    }
    //endregion

    //region User Engagement
    object UserEngagement : Server {
        override val real = "68747470733a2f2f636f75706f6e2e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d636f75706f6e2e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d636f75706f6e2e7170796f752e636e"
        override val dev = "68747470733a2f2f6465762d636f75706f6e2e7170796f752e636e"

        /**
         * consumeCoupon is the only UserEngagement endpoint.
         */
        val consumeCoupon: String = server + "/ci/coupon_page/version2/submit"
    }
    //endregion
    object TimeZone : Server {
        override val real = "68747470733a2f2f74696d657a6f6e652e7170796f752e636e"
        override val sandbox = "68747470733a2f2f73616e64626f782d74696d657a6f6e652e7170796f752e636e"
        override val test = "68747470733a2f2f746573742d74696d657a6f6e652e7170796f752e636e"
        override val dev = ""

        /**
         * getCountryCodeByIp is the only TimeZone endpoint.
         */
        val getCountryCodeByIp: String = server + "/public/api/getCountryCodeByIp"
    }
    /**
     * Stores the mapping as its JSON text and replaces any earlier mapping. Nothing is checked
     * here. The text is parsed again on every getMirrorUrl call, so a problem only shows up there,
     * as a null result.
     */
    fun setMirrorUrl(mirrorServerDomains: JSONObject) {
        Configuration.mirrorUrl = mirrorServerDomains.toString()
    }

    // Maps host + path of the given url to a mirror domain, or null if none is configured
    fun getMirrorUrl(inputUrl: String): String? {
        // Stays null unless a matching key is found, so a miss and every caught failure both
        // return null.
        var result: String? = null
        val mirrorUrl = Configuration.mirrorUrl
        // A null or blank stored mapping skips all parsing and goes straight to the null result.
        if(!mirrorUrl.isNullOrBlank()) {
            try {
                // Parsed again on each call from the stored text. A JSONException here is caught
                // below.
                val mirrorMapping = JSONObject(mirrorUrl)
                // An input without a recognized protocol throws MalformedURLException, which also
                // lands in the catch.
                val url = URL(inputUrl)
                val inputUrlKey = url.host + url.path
                // A linear scan with exact string comparison. Prefixes and partial paths never
                // match.
                for (key in mirrorMapping.keys()) {
                    if (key == inputUrlKey) {
                        result = url.protocol + "://" + mirrorMapping.getString(key)
                        break
                    }
                }
            } catch (e: Exception) {
                // The exception is printed and swallowed, so callers get null and cannot tell a
                // parse failure from an input with no mapping.
                e.printStackTrace()
            }
        }
        // A null return means no mirror entry applied to this URL.
        return result
    }
}
