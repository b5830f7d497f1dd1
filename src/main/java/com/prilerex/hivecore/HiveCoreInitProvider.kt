/*
 * Keeps the application context in a static field when Android creates this provider, which
 * happens before Application.onCreate, so HiveContext and PropertyManager can reach it without
 * being passed a Context; every data method answers null or 0.
 */
package com.prilerex.hivecore

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

/** Created by Android at start: keeps the application context for the SDK. It serves no data. */
class HiveCoreInitProvider : ContentProvider() {
    companion object {
        /**
         * Reading it before onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var initContext: Context
    }

    override fun onCreate(): Boolean {
        initContext = context!!.applicationContext ?: context!!
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
