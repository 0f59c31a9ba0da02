package com.welvitra.come.model

/** The screen's top and bottom system bar insets in dp, as the page reads them. */
data class Insets(val top: Float, val bottom: Float)
