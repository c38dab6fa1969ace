/*
 * Holds an EPG flag, a PIN string and a restricted flag.
 */
package com.app.kclatinopremium

data class Settings(val isEpg: Boolean, val pin: String, val restricted: Boolean)
