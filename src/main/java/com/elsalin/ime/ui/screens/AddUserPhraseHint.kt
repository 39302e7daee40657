/*
 * Renders the placeholder for the add-phrase input: a sample phrase when the Xiaohe schema flag is
 * set, otherwise a plain prompt.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.ime.i18n.tr

internal class AddUserPhraseHint(
    private val isXiaoheSchema: Boolean,
) {
    @Composable
    operator fun invoke() = Text(
        if (isXiaoheSchema) {
            // Each tr call gets Simplified Chinese, English and Traditional Chinese variants.
            tr("输入 2~4+ 汉字，如：双拼输入", "2–4+ Chinese chars, e.g. 双拼输入", "輸入 2~4+ 漢字，如：雙拼輸入")
        } else {
            tr("输入要添加的词条", "Enter word or phrase", "輸入要新增的詞條")
        }
    )
}
