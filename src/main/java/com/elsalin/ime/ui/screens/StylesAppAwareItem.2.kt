package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.elsalin.ime.R

private class StylesAppAwareItem(
    private val ruleSearchQuery: MutableState<String>,
    private val showAddAppRuleDialog: MutableState<Boolean>,
    private val showRestoreRulesConfirm: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Read once so the field value and the clear-icon check use the same text within this
        // composition.
        val query = ruleSearchQuery.value
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the add button takes weight, so it fills whatever width the restore button
                // leaves. Both buttons only set flags.
                Button(onClick = { showAddAppRuleDialog.value = true }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) { Text(stringResource(R.string.btn_add_new_app_rule)) }
                OutlinedButton(onClick = { showRestoreRulesConfirm.value = true }, shape = RoundedCornerShape(12.dp)) { Text(stringResource(R.string.btn_restore)) }
            }
            // The clear icon shows only while the query is non-empty, and tapping it resets the
            // query to an empty string. The search icon has a null description, so accessibility
            // services skip it.
            OutlinedTextField(
                value = query,
                onValueChange = { ruleSearchQuery.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.hint_search_app_rules)) },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                trailingIcon = if (query.isNotEmpty()) {
                    { IconButton(onClick = { ruleSearchQuery.value = "" }) { Icon(Icons.Filled.Clear, stringResource(R.string.action_clear)) } }
                } else null,
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
        }
    }
}
