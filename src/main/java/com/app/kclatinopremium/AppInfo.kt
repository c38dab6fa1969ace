package com.app.kclatinopremium

/**
 * Public app configuration: offered version and its download, maintenance notice and texts.
 */
data class AppInfo(
    val versionCode: Int, val versionName: String, val force: Boolean, val checkVersion: Boolean,
    val downloadUrl: String, val updateMsg: String, val maintenance: Boolean, val maintenanceMsg: String,
    val announcements: List<String>, val themes: List<String>, val payUrl: String, val supportMsg: String,
    val md5: String, val backupUrl: String, val size: Long, val changelog: String
)
