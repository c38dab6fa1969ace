/*
 * Click handler that reports a fixed row index i to onPick.
 */
package com.app.kclatinopremium.ui

class OptionPickAction(private val onPick: (Int) -> Unit, private val i: Int) : () -> Unit {
    override fun invoke() = onPick(i)
}
