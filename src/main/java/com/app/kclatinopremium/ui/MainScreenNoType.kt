package com.app.kclatinopremium.ui

/** contentType por defecto de los mosaicos de la grilla principal (sin tipo). */
internal val MainScreenNoType: (Any) -> Any? = { null }
