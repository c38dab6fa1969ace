/*
 * Immutable guide entry holding title, text, Long start and end times, an archive flag and a
 * replay URL.
 */
package com.app.kclatinopremium

data class EpgFull(val title:String,val description:String,val start:Long,val end:Long,val archive:Boolean,val replayUrl:String)
