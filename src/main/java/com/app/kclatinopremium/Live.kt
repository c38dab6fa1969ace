/*
 * Channel record that toLive fills from the category_id and stream_url JSON keys.
 */
package com.app.kclatinopremium

data class Live(val id:Int,val name:String,val icon:String,val categoryId:String,val number:Int,val url:String)
