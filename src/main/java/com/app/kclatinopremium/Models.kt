package com.app.kclatinopremium

import org.json.JSONArray
import org.json.JSONObject

/**
 * isNull catches JSON null, which optString would turn into the text "null".
 */
fun JSONObject.str(k:String):String=if(isNull(k))"" else optString(k,"")
fun JSONObject.int_(k:String):Int=optInt(k,0)
fun JSONObject.long_(k:String):Long=optLong(k,0L)
/**
 * A missing or non-object value gives an empty object, never null.
 */
fun JSONObject.obj(k:String):JSONObject=optJSONObject(k)?:JSONObject()
fun JSONObject.arr(k:String):JSONArray=optJSONArray(k)?:JSONArray()
// Skips entries that are not objects and null mapping results
fun <T>JSONArray.mapObj(f:(JSONObject)->T?):List<T>{val out=mutableListOf<T>();for(i in 0 until length()){optJSONObject(i)?.let(f)?.let(out::add)};return out}

fun JSONObject.toCat():Cat=Cat(str("id"),str("name"))

fun JSONObject.toLive():Live=Live(int_("id"),str("name"),str("icon"),str("category_id"),int_("number"),str("stream_url"))

fun JSONObject.toMedia(type:String):Media=Media(type,int_("id"),str("name"),str("icon"),str("category_id"),str("rating"),str("plot"))

fun JSONObject.toSaved():Saved{
 val t=str("type")
 // Prefers item_id, else id (also when item_id is JSON null); a non-numeric or absent value becomes 0.
 val iid=(if(isNull("item_id"))str("id") else optString("item_id")).toIntOrNull()?:0
 return Saved(t,iid,str("name"),str("icon"),long_("progress"),long_("duration"),str("parent_id"))
}
