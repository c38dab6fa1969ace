package com.app.kclatinopremium

/**
 * One programme of a channel's guide; start and end are epoch seconds.
 */
data class Epg(val title:String,val description:String,val start:Long,val end:Long)
