package com.elsalin.ime.studio

import com.elsalin.core.ime.enhancer.CodetableAutoEncoder
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.testing.ComposeTree
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Codetable management on the Keyboard tab (its own JVM: the flypy table scheme it selects outlives the test). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class CodetableStudioTest {
    private val app get() = TypeFreeApp.instance

    /**
     * A14: with a codetable scheme, a phrase added in the codetable card is written as pinned; a word
     * blocked there lands in the shadow rules; a quick symbol is saved and reset to the defaults.
     */
    @Test
    fun codetablePhraseBlockRuleAndQuickSymbol() {
        val root = StudioUi.open("Dictionary") { it.copy(inputScheme = InputScheme.FLYPY_TABLE) }
        val schemaId = app.rimeDataManager.activeSchemaProfile.schemaId
        ComposeTree.click(root, "Pinned & User Phrases (_top / _user)")
        StudioUi.frames(root)
        ComposeTree.click(root, "Add phrase")
        StudioUi.type(StudioUi.dialog(), "Word", "你好")
        StudioUi.type(StudioUi.dialog(), "Code", "nihk")
        ComposeTree.click(StudioUi.dialog(), "Save")
        StudioUi.waitFor(what = "phrase saved") {
            app.rimeDataManager.getUserPhraseEditor(schemaId).listPhrases(true).any { it.word == "你好" && it.code == "nihk" }
        }
        ComposeTree.click(root, "Pin & Block Rules (shadow.yaml)")
        StudioUi.frames(root)
        StudioUi.type(root, "Word", "垃圾")
        ComposeTree.click(root, "Block")
        StudioUi.waitFor(what = "word blocked") { "垃圾" in app.rimeDataManager.getShadowDictManager(schemaId).loadRules().blockedWords }
        ComposeTree.click(root, "Quick Symbols (quick_symbols.yaml)")
        StudioUi.frames(root)
        StudioUi.type(root, "Key", "zz")
        StudioUi.type(root, "Symbol", "★")
        ComposeTree.click(root, "Save symbol")
        val symbols = { app.rimeDataManager.loadQuickSymbolsTrie(schemaId).entriesList() }
        StudioUi.waitFor(what = "quick symbol saved") { symbols().any { it.key == "zz" && it.displayText == "★" } }
        ComposeTree.click(root, "Reset to default")
        StudioUi.waitFor(what = "quick symbols reset") { symbols().none { it.key == "zz" } }
    }

    /** An auto-made phrase file read back keeps its whole header when the next phrase is written. */
    @Test
    fun autoPhraseFileKeepsItsHeaderAfterARestart() {
        val file = File.createTempFile("auto", ".dict.yaml").apply { delete() }
        CodetableAutoEncoder(file, "flypy").recordCommittedUnit("你好", "nihk")
        CodetableAutoEncoder(file, "flypy").recordCommittedUnit("世界", "uiji")
        assertEquals(listOf("# Rime table", "# coding: utf-8", "flypy_user", "#@/db_type\ttabledb", "你好\tnihk\t1"), file.readLines().take(5))
    }
}
