package com.app.kclatinopremium.ui

/** contentType por defecto de los ítems del row (sin tipo). */
private val PosterRowNoType: (Any) -> Any? = { null }
