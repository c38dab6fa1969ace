/*
 * Immutable login response holding the token, name, expiry as a String, and pkg.
 */
package com.app.kclatinopremium

data class LoginResult(val token:String,val name:String,val expires:String,val pkg:String)
