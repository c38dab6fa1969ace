/*
 * Starts the Compose UI, passing AppRoot a config built from BuildConfig (API base, platform,
 * TV flag) and the installed package's version and app name.
 */
package com.app.kclatinopremium.mobile

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.app.kclatinopremium.ui.AppConfig
import com.app.kclatinopremium.ui.AppRoot

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val pi = packageManager.getPackageInfo(packageName, 0)
        // API 28+ narrows longVersionCode to Int; older releases read the deprecated versionCode.
        val code = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
        setContent {
            AppRoot(AppConfig(BuildConfig.API_BASE, BuildConfig.PLATFORM, BuildConfig.IS_TV, code, pi.versionName ?: "", getString(R.string.app_name)))
        }
    }
}
