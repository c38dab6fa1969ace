package com.app.kclatinopremium.ui

// Default item key: no explicit key for any item.
internal object SearchTabDefaultKey : Function1<Any?, Any?> { override fun invoke(item: Any?): Any? = null }
