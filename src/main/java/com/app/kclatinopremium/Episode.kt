/*
 * Immutable episode record whose duration is kept as a String, not a number.
 */
package com.app.kclatinopremium

data class Episode(val id:Int,val number:Int,val title:String,val plot:String,val icon:String,val duration:String,val url:String)
