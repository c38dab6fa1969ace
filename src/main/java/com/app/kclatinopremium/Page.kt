/*
 * Holds one page of items with its total, page number and size.
 */
package com.app.kclatinopremium

data class Page<T>(val items: List<T>, val total: Int, val page: Int, val pageSize: Int)
