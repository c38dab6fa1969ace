/*
 * Bundles a Saved list with separate movie and series Media lists.
 */
package com.app.kclatinopremium

data class Home(val cont:List<Saved>,val movies:List<Media>,val series:List<Media>)
