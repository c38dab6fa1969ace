package com.app.kclatinopremium.ui

/** Fetches the app info and, if there is a newer version, opens the prompt. */
suspend fun checkForUpdate(vm: AppVM) {
    try {
        // A download is already in progress: just show the update dialog again.
        if (vm.upState == UpState.Downloading) { vm.showUpdate = true; return }
        val info = vm.api.info()
        vm.info = info
        // All three are needed: the check flag, a higher version code, and a non-blank download
        // URL.
        val newer = info.checkVersion && info.versionCode > vm.cfg.versionCode && info.downloadUrl.isNotBlank()
        if (newer) vm.showUpdate = true else vm.toast = "Ya tienes la última versión"
    } catch (e: Exception) {
        // Any failure shows its message as a toast, which may be null.
        vm.toast = e.message
    }
}
