/*
 * Lists four PIN steps as plain constants, distinct from PinMode's values.
 */
package com.app.kclatinopremium.ui

internal enum class PinStep {
    None,
    Set,
    Unlock,
    VerifyChange,
}
