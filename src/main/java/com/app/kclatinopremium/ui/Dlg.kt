package com.app.kclatinopremium.ui

/** Diálogo de opción del player. */
enum class Dlg { None, Audio, Subs, Speed, Scale, Info, Episodes, Channels, Guide, Quality }
