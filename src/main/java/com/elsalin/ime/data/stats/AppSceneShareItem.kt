/*
 * One app's usage count and integer percent share, tagged with a scene category.
 */
package com.elsalin.ime.data.stats

data class AppSceneShareItem(
    val appName: String,
    val sceneCategory: String,
    val count: Int,
    val percent: Int
)
