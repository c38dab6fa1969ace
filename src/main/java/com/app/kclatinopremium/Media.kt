/*
 * Catalog item: toMedia takes its type as an argument instead of reading it from JSON, and plot
 * defaults to empty.
 */
package com.app.kclatinopremium

data class Media(val type:String,val id:Int,val name:String,val icon:String,val categoryId:String,val rating:String,val plot:String="")
