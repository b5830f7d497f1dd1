/*
 * Builds the permission screen's data. It makes a copy of the app's resources in the requested
 * language and reads the permissions the manifest requests. It keeps those listed in the
 * categories table and splits the COMMON ones from the rest. Titles and descriptions are taken by
 * category ordinal, so the resource arrays must follow PermissionCategory's order.
 */
package com.galvivo.permission

import android.content.pm.PackageManager
import com.galvivo.Permission.PermissionCategory
import com.galvivo.Permission.PermissionViewData
import com.galvivo.Permission.PermissionViewUnitData
import com.galvivo.ui.R
import com.prilerex.hivecore.Configuration.HIVELanguage
import com.prilerex.hivecore.HiveCoreInitProvider
import java.util.Locale

object PermissionImpl {
    /**
     * Keys are permission names without the "android.permission." prefix. A requested permission
     * not listed here is left off the screen. Several permissions can share a category, and each
     * still becomes its own item.
     */
    private val categories = mapOf(
        "INTERNET" to PermissionCategory.COMMON,
        "ACCESS_NETWORK_STATE" to PermissionCategory.COMMON,
        "ACCESS_WIFI_STATE" to PermissionCategory.COMMON,
        "READ_PHONE_STATE" to PermissionCategory.PHONE,
        "CALL_PHONE" to PermissionCategory.PHONE,
        "GET_ACCOUNTS" to PermissionCategory.CONTACTS,
        "READ_CONTACTS" to PermissionCategory.CONTACTS,
        "ACCESS_COARSE_LOCATION" to PermissionCategory.LOCATION,
        "ACCESS_FINE_LOCATION" to PermissionCategory.LOCATION,
        "READ_EXTERNAL_STORAGE" to PermissionCategory.STORAGE,
        "WRITE_EXTERNAL_STORAGE" to PermissionCategory.STORAGE,
        "READ_MEDIA_IMAGES" to PermissionCategory.STORAGE,
        "CAMERA" to PermissionCategory.CAMERA,
        "RECORD_AUDIO" to PermissionCategory.MICROPHONE,
        "READ_SMS" to PermissionCategory.SMS,
        "SEND_SMS" to PermissionCategory.SMS,
        "READ_CALENDAR" to PermissionCategory.CALENDAR,
        "BODY_SENSORS" to PermissionCategory.SENSORS,
        "POST_NOTIFICATIONS" to PermissionCategory.NOTIFICATIONS
    )

    /**
     * One item per permission the app's manifest requests and the view knows, titled in the given
     * language; network permissions go to the commons, the others to the permissions.
     */
    fun getPermissionViewData(language: HIVELanguage): PermissionViewData {
        val context = HiveCoreInitProvider.initContext
        val config = android.content.res.Configuration(context.resources.configuration)
        // language.value is read as a language tag. A tag Locale cannot parse gives an
        // undetermined locale, and with it the default resources.
        config.setLocale(Locale.forLanguageTag(language.value))
        // Only this copy of the resources is localized; the app context's configuration stays as
        // it was.
        val res = context.createConfigurationContext(config).resources
        val titles = res.getStringArray(R.array.config_permission_titles)
        val descriptions = res.getStringArray(R.array.config_permission_descriptions)
        // requestedPermissions is null when the manifest requests none, so the list is empty.
        val requested = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions ?: emptyArray()
        val items = requested.mapNotNull { name ->
            categories[name.removePrefix("android.permission.")]?.let {
                // Both string arrays need an entry at every ordinal used, or this indexing throws.
                PermissionViewUnitData(titles[it.ordinal], descriptions[it.ordinal], name, it)
            }
        }
        // Both lists keep the manifest's order.
        val (commons, permissions) = items.partition { it.permissionCategory == PermissionCategory.COMMON }
        return PermissionViewData(res.getString(R.string.config_permission_contents), permissions, commons)
    }
}
