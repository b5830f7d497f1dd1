package com.galvivo

/**
 * Data for the permission view a game may draw itself: an intro text, the runtime permissions the
 * app requests and the common ones every online game holds.
 */
object Permission {
    enum class PermissionCategory(val id: Int) {
        COMMON(0), PHONE(1), CONTACTS(2), LOCATION(3), STORAGE(4), CAMERA(5), MICROPHONE(6),
        SMS(7), CALENDAR(8), SENSORS(9), NOTIFICATIONS(10)
    }

    class PermissionViewUnitData(
        val title: String,
        val contents: String,
        val nativePermissionName: String,
        val permissionCategory: PermissionCategory
    )

    class PermissionViewData(
        val contents: String,
        val permissions: List<PermissionViewUnitData>,
        val commons: List<PermissionViewUnitData>
    )

    interface PermissionViewDataListener {
        fun onPermissionViewData(resultAPI: ResultAPI, permissionViewData: PermissionViewData?)
    }
}
