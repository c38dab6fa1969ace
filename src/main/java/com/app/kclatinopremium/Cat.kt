package com.app.kclatinopremium

/**
 * A category of live channels, movies or series; the id stays text.
 */
data class Cat(val id:String,val name:String)
