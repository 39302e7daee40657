/*
 * Shows a shadow rule's action label in a row, tinted with the theme's primary color when
 * tagHighlight is true and with TypeFreeAmber otherwise.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.elsalin.ime.ui.theme.TypeFreeAmber

/**
 * The label is shown exactly as the caller passes it; no tr lookup happens here.
 */
@Composable
fun RowScope.LocalizedShadowRuleRowTextContent(tagHighlight: Boolean, actionLabel: String) {
// Action label
                    Text(
                        actionLabel,
                        color = if (tagHighlight) MaterialTheme.colorScheme.primary else TypeFreeAmber,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
