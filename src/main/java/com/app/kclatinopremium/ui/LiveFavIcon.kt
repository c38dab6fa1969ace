/*
 * Draws the favorite star for a live channel: a filled star tinted MAccent when fav is true,
 * otherwise an outlined star tinted textDim. The instance itself serves as the composable lambda.
 */
package com.app.kclatinopremium.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

class LiveFavIcon(
    private val fav: Boolean
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Icon(
            if (fav) Icons.Filled.Star else Icons.Filled.StarBorder,
            "Favorito",
            tint = if (fav) MAccent else textDim
        )
    }
}
