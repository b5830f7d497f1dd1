package com.galvivo.ui

import android.net.Uri

/** A link with an app scheme (not http/https) that a web page asked to open. */
data class Scheme(val url: String) {
    val scheme: String? = Uri.parse(url).scheme
    val host: String? = Uri.parse(url).host
}
