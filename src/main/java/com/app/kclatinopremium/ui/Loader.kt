package com.app.kclatinopremium.ui

/** Agrupa el estado de una carga con la acción para reintentarla. */
class Loader<T>(
    val state: UiState<T>,
    val retry: () -> Unit,
)
