package com.elsalin.ime.ui.screens.insights

/** A labelled percentage row on the poster. */
internal data class PosterSceneRow(val label: String, val percent: Int)
