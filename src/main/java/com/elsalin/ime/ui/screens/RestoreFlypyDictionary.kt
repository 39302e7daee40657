/*
 * Restores the default Flypy dictionary, then has the app instance reload it so the restored data
 * is used.
 */
package com.elsalin.ime.ui.screens

import android.content.Context

import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.ime.flypy.FlypyDictionary

internal suspend fun restoreDefaultFlypyDictionary(context: Context) {
    FlypyDictionary.restoreDefaultDictionary(context)
    TypeFreeApp.instance.reloadFlypyDictionary()
}
