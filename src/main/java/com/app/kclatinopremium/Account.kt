package com.app.kclatinopremium

/**
 * The logged-in account; expires is text whose first 10 characters are the date (YYYY-MM-DD).
 */
data class Account(
    val username: String, val status: String, val expires: String,
    val maxConnections: Int, val activeConnections: Int, val m3uUrl: String,
    val createdAt: String, val plan: String, val devicesUsed: Int, val devicesMax: Int
)
