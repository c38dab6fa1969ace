package com.app.kclatinopremium

/** Error raised by the updater. */
class UpdateException(message: String) : Exception(message)
