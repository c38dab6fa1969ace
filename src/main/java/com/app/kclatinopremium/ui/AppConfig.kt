package com.app.kclatinopremium.ui

/** Config que la Activity pasa al AppRoot. */
class AppConfig(
  val apiBase: String, val platform: String, val isTv: Boolean,
  val versionCode: Int, val versionName: String, val appName: String
)
