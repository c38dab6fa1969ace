/*
 * Three sealed states; covariant T lets the Nothing-typed Loading and Err serve as a UiState of
 * any type.
 */
package com.app.kclatinopremium.ui

/** Generic loading/content/error state. */
sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data class Ok<T>(val v: T) : UiState<T>
    data class Err(val msg: String) : UiState<Nothing>
}
