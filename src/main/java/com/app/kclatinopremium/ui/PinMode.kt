/*
 * Lists four PIN modes as plain enum constants carrying no data.
 */
package com.app.kclatinopremium.ui

internal enum class PinMode {
    None,
    Set,
    UnlockToggle,
    Verify,
}
