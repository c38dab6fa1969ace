package com.app.kclatinopremium

/** Error from the API: code is the envelope's code, or 0 without a usable answer. */
class ApiException(val code: Int, message: String) : Exception(message)
