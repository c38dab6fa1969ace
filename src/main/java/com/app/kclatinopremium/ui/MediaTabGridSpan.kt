/*
 * Adapts an item-based span lambda into the index-based form that lazy grid span callbacks take,
 * looking up each index in items.
 */
package com.app.kclatinopremium.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class MediaTabGridSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        i: Int,
    ): GridItemSpan = span(scope, items[i])
}
