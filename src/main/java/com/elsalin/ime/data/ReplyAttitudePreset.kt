/*
 * Holds a labelled reply instruction whose id defaults to a random UUID.
 */
package com.elsalin.ime.data

import java.util.UUID

data class ReplyAttitudePreset(
    val id: String = UUID.randomUUID().toString(),
    val label: String,
    val instruction: String,
)
