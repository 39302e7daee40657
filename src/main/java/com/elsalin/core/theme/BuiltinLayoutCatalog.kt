/*
 * Holds the built-in keyboard layouts as in-memory constants and offers lookup, labelling and
 * key-swap helpers over them. Most layouts are row-based: each row has a height weight, and its
 * keys have width weights. ISO_TALL_ENTER_2D instead places every key on a 10.5 by 4 grid with an
 * explicit position and span. findById resolves a stored id to one entry of ALL_BUILTIN_LAYOUTS,
 * and shortBoxLabel turns a normalized key box into display text. swapTwoKeysByBoxIndex derives a
 * new spec from any layout, taking the grid path when positionedKeys is non-empty and the row path
 * otherwise, and no shared state is changed by any helper.
 */
package com.elsalin.core.theme

/**
 * 纯内存内置库（原厂模板 + 备选方案）
 */
object BuiltinLayoutCatalog {

    /**
     * findById treats this id, in any letter case, like a null or blank id and returns null rather
     * than searching the catalog.
     */
    const val ID_DEFAULT = "default"

    // ── 原厂标准 26 键模板
    val STANDARD_26_TEMPLATE = CustomKeyboardLayoutSpec(
        id = "standard-26-template",
        name = "标准 26 键模板",
        nameEn = "Standard 26-Key Template",
        author = "Example Maker",
        description = "原生标准 4 行 26 键基底模板",
        tags = listOf("日常微调", "标准"),
        rows = listOf(
            CustomLayoutRow(1f, charRowKeys(listOf("q", "w", "e", "r", "t", "y", "u", "i", "o", "p"))),
            CustomLayoutRow(
                rowWeight = 1f,
                keys = listOf(CustomRowKeyDef(LayoutKeyRole.SPACER, widthWeight = 0.5f)) +
                    charRowKeys(listOf("a", "s", "d", "f", "g", "h", "j", "k", "l")) +
                    listOf(CustomRowKeyDef(LayoutKeyRole.SPACER, widthWeight = 0.5f)),
            ),
            CustomLayoutRow(
                rowWeight = 1f,
                keys = listOf(CustomRowKeyDef(LayoutKeyRole.SHIFT_OR_CLEAR, widthWeight = 1.5f)) +
                    charRowKeys(listOf("z", "x", "c", "v", "b", "n", "m")) +
                    listOf(CustomRowKeyDef(LayoutKeyRole.BACKSPACE, widthWeight = 1.5f)),
            ),
            CustomLayoutRow(
                rowWeight = 1.05f,
                keys = listOf(
                    CustomRowKeyDef(LayoutKeyRole.LAYER_SYMBOL_EMOJI, widthWeight = 1.35f),
                    CustomRowKeyDef(LayoutKeyRole.COMMA_SMART, widthWeight = 1f),
                    CustomRowKeyDef(LayoutKeyRole.SPACE_SMART, widthWeight = 3.95f),
                    CustomRowKeyDef(LayoutKeyRole.PERIOD_SMART, widthWeight = 1f),
                    CustomRowKeyDef(LayoutKeyRole.LANGUAGE_TOGGLE, widthWeight = 1.05f),
                    CustomRowKeyDef(LayoutKeyRole.ENTER_SMART, widthWeight = 1.65f, isAccent = true),
                ),
            ),
        ),
    )

    // ── 备选方案 1：简约标准 + 中英切换在左
    val LANG_LEFT_STANDARD = CustomKeyboardLayoutSpec(
        id = "lang-left-standard",
        name = "中英切换在左底排",
        nameEn = "Left Language Toggle",
        author = "Sample Works",
        description = "将「中/英」移至左侧紧邻 123 符号键，右手句号紧贴大回车，日常盲打顺手",
        tags = listOf("免费", "日常微调", "中英在左", "盲打顺手"),
        rows = listOf(
            CustomLayoutRow(1f, charRowKeys(listOf("q", "w", "e", "r", "t", "y", "u", "i", "o", "p"))),
            CustomLayoutRow(
                rowWeight = 1f,
                keys = listOf(CustomRowKeyDef(LayoutKeyRole.SPACER, widthWeight = 0.5f)) +
                    charRowKeys(listOf("a", "s", "d", "f", "g", "h", "j", "k", "l")) +
                    listOf(CustomRowKeyDef(LayoutKeyRole.SPACER, widthWeight = 0.5f)),
            ),
            CustomLayoutRow(
                rowWeight = 1f,
                keys = listOf(CustomRowKeyDef(LayoutKeyRole.SHIFT_OR_CLEAR, widthWeight = 1.5f)) +
                    charRowKeys(listOf("z", "x", "c", "v", "b", "n", "m")) +
                    listOf(CustomRowKeyDef(LayoutKeyRole.BACKSPACE, widthWeight = 1.5f)),
            ),
            CustomLayoutRow(
                rowWeight = 1.05f,
                keys = listOf(
                    CustomRowKeyDef(LayoutKeyRole.LAYER_SYMBOL_EMOJI, widthWeight = 1.35f),
                    CustomRowKeyDef(LayoutKeyRole.LANGUAGE_TOGGLE, widthWeight = 1.05f),
                    CustomRowKeyDef(LayoutKeyRole.COMMA_SMART, widthWeight = 1f),
                    CustomRowKeyDef(LayoutKeyRole.SPACE_SMART, widthWeight = 3.9f),
                    CustomRowKeyDef(LayoutKeyRole.PERIOD_SMART, widthWeight = 1f),
                    CustomRowKeyDef(LayoutKeyRole.ENTER_SMART, widthWeight = 1.7f, isAccent = true),
                ),
            ),
        ),
    )

    // ── 备选方案 2：双区 Ortholinear 人体工学 + 双拇指分体行
    val ERGO_SPLIT_ORTHO = CustomKeyboardLayoutSpec(
        id = "ergo-split-ortho",
        name = "左右分体人体工学 (Split)",
        nameEn = "Ergo Split Ortholinear",
        author = "Sample Works",
        description = "中央裂开分体间距 + 双拇指对称空格与中排直列对齐，缓解手腕内扣疲劳",
        tags = listOf("分体键盘", "人体工学", "双拇指"),
        rows = listOf(
            CustomLayoutRow(
                rowWeight = 1f,
                keys = charRowKeys(listOf("q", "w", "e", "r", "t")) +
                    CustomRowKeyDef(LayoutKeyRole.SPACER, widthWeight = 1.15f) +
                    charRowKeys(listOf("y", "u", "i", "o", "p")),
            ),
            CustomLayoutRow(
                rowWeight = 1f,
                keys = charRowKeys(listOf("a", "s", "d", "f", "g")) +
                    CustomRowKeyDef(LayoutKeyRole.SPACER, widthWeight = 1.15f) +
                    charRowKeys(listOf("h", "j", "k", "l", ";")),
            ),
            CustomLayoutRow(
                rowWeight = 1f,
                keys = listOf(CustomRowKeyDef(LayoutKeyRole.SHIFT_OR_CLEAR, widthWeight = 1.15f)) +
                    charRowKeys(listOf("z", "x", "c", "v")) +
                    CustomRowKeyDef(LayoutKeyRole.SPACER, widthWeight = 0.85f) +
                    charRowKeys(listOf("b", "n", "m")) +
                    listOf(CustomRowKeyDef(LayoutKeyRole.BACKSPACE, widthWeight = 1.45f)),
            ),
            CustomLayoutRow(
                rowWeight = 1.06f,
                keys = listOf(
                    CustomRowKeyDef(LayoutKeyRole.LAYER_SYMBOL_EMOJI, widthWeight = 1.35f),
                    CustomRowKeyDef(LayoutKeyRole.LANGUAGE_TOGGLE, widthWeight = 1f),
                    CustomRowKeyDef(LayoutKeyRole.SPACE_SMART, widthWeight = 2.65f),
                    CustomRowKeyDef(LayoutKeyRole.SPACER, widthWeight = 0.75f),
                    CustomRowKeyDef(LayoutKeyRole.COMMA_SMART, widthWeight = 1.15f),
                    CustomRowKeyDef(LayoutKeyRole.PERIOD_SMART, widthWeight = 1.15f),
                    CustomRowKeyDef(LayoutKeyRole.ENTER_SMART, widthWeight = 1.95f, isAccent = true),
                ),
            ),
        ),
    )

    // ── 备选方案 3：2D 坐标 ISO 跨两行大回车
    val ISO_TALL_ENTER_2D = CustomKeyboardLayoutSpec(
        id = "iso-tall-enter-2d",
        name = "跨两行竖向大回车 (2D ISO)",
        nameEn = "2D ISO Tall Enter",
        author = "Sample Works",
        description = "基于 2D 自由网格坐标，将回车键纵跨第 3、4 两行，防误触高命中",
        tags = listOf("2D自由坐标", "跨两行大回车", "客制化"),
        gridCols = 10.5f,
        gridRows = 4f,
        positionedKeys = buildList {
            // Ten top-row keys of width 1.05 add up to 10.5, which is exactly gridCols, so the q
            // row fills the full grid width; pYh gives every key except Enter a height of one grid
            // row.
            val pXw = 1.05f
            val pYh = 1f
            // The colX of each key is its index times 1.05, so q starts at 0 and p starts at 9.45
            // and ends at 10.5.
            listOf("q", "w", "e", "r", "t", "y", "u", "i", "o", "p").forEachIndexed { i, ch ->
                add(PositionedLayoutKey(role = LayoutKeyRole.CHAR, text = ch, colX = i * pXw, rowY = 0f, colSpan = pXw, rowSpan = pYh))
            }
            // The nine home-row keys have width 1 and cover x 0 to 9, which leaves 9 to 10.5 for
            // the 1.5-wide Backspace added next.
            listOf("a", "s", "d", "f", "g", "h", "j", "k", "l").forEachIndexed { i, ch ->
                add(PositionedLayoutKey(role = LayoutKeyRole.CHAR, text = ch, colX = i.toFloat(), rowY = 1f, colSpan = 1f, rowSpan = pYh))
            }
            // Backspace sits at the right end of the home row, not in the shift row, because the
            // tall Enter below takes the right end of rows 2 and 3.
            add(PositionedLayoutKey(role = LayoutKeyRole.BACKSPACE, colX = 9f, rowY = 1f, colSpan = 1.5f, rowSpan = pYh))
            // Shift covers x 0 to 1.35 of row 2, and the letter keys start where it ends.
            add(PositionedLayoutKey(role = LayoutKeyRole.SHIFT_OR_CLEAR, colX = 0f, rowY = 2f, colSpan = 1.35f, rowSpan = pYh))
            listOf("z", "x", "c", "v", "b", "n", "m").forEachIndexed { i, ch ->
                val xw = 1.08f
                // Seven keys of width 1.08 starting at 1.35 end at about 1.35 + 7.56 = 8.91, which
                // is where the tall Enter begins.
                add(PositionedLayoutKey(role = LayoutKeyRole.CHAR, text = ch, colX = 1.35f + i * xw, rowY = 2f, colSpan = xw, rowSpan = pYh))
            }
            // With xE = 1.59, the Enter's colX is 10.5 - 1.59 = 8.91, so it spans from the right
            // edge of m to the grid's right edge.
            val xE = 1.59f
            // rowSpan 2 from rowY 2 covers rows 2 and 3, the last row allowed by gridRows = 4.
            add(
                PositionedLayoutKey(
                    id = "iso_tall_enter",
                    role = LayoutKeyRole.ENTER_SMART,
                    colX = 10.5f - xE,
                    rowY = 2f,
                    colSpan = xE,
                    rowSpan = 2f,
                ),
            )
            // The bottom row is placed edge to edge: 0 to 1.35, 1.35 to 2.4, 2.4 to 3.45, then
            // space from 3.45 to 7.86, then period from 7.86 to 8.91, ending at the Enter's left
            // edge.
            add(PositionedLayoutKey(role = LayoutKeyRole.LAYER_SYMBOL_EMOJI, colX = 0f, rowY = 3f, colSpan = 1.35f, rowSpan = pYh))
            add(PositionedLayoutKey(role = LayoutKeyRole.LANGUAGE_TOGGLE, colX = 1.35f, rowY = 3f, colSpan = 1.05f, rowSpan = pYh))
            add(PositionedLayoutKey(role = LayoutKeyRole.COMMA_SMART, colX = 2.4f, rowY = 3f, colSpan = 1.05f, rowSpan = pYh))
            // The space width of 4.41 is the gap left between the comma's right edge at 3.45 and
            // the period's left edge at 7.86.
            add(PositionedLayoutKey(role = LayoutKeyRole.SPACE_SMART, colX = 3.45f, rowY = 3f, colSpan = 4.41f, rowSpan = pYh))
            add(PositionedLayoutKey(role = LayoutKeyRole.PERIOD_SMART, colX = 7.86f, rowY = 3f, colSpan = 1.05f, rowSpan = pYh))
        },
    )

    // ── 备选方案 4：5 行阵列终端（Termux）
    val HACKER_5ROW_VIM = CustomKeyboardLayoutSpec(
        id = "hacker-5row-vim",
        name = "5行极客终端 (Esc/Tab/方向)",
        nameEn = "5-Row Hacker Terminal",
        author = "Sample Works",
        description = "自定义 5 行高密度阵列：顶排内置 Esc、Tab、花括号与四向光标键",
        tags = listOf("5行自定义", "程序员", "方向键", "Termux"),
        rows = listOf(
            CustomLayoutRow(
                rowWeight = 0.8f,
                keys = listOf(
                    CustomRowKeyDef(LayoutKeyRole.ESCAPE, label = "Esc", isAccent = true),
                    CustomRowKeyDef(LayoutKeyRole.TAB, label = "Tab"),
                    CustomRowKeyDef(LayoutKeyRole.CHAR, text = "{", swipeUpText = "<"),
                    CustomRowKeyDef(LayoutKeyRole.CHAR, text = "}", swipeUpText = ">"),
                    CustomRowKeyDef(LayoutKeyRole.CHAR, text = "[", swipeUpText = "("),
                    CustomRowKeyDef(LayoutKeyRole.CHAR, text = "]", swipeUpText = ")"),
                    CustomRowKeyDef(LayoutKeyRole.ARROW_LEFT, label = "←"),
                    CustomRowKeyDef(LayoutKeyRole.ARROW_DOWN, label = "↓"),
                    CustomRowKeyDef(LayoutKeyRole.ARROW_UP, label = "↑"),
                    CustomRowKeyDef(LayoutKeyRole.ARROW_RIGHT, label = "→"),
                ),
            ),
            CustomLayoutRow(1f, charRowKeys(listOf("q", "w", "e", "r", "t", "y", "u", "i", "o", "p"))),
            CustomLayoutRow(
                rowWeight = 1f,
                keys = listOf(CustomRowKeyDef(LayoutKeyRole.SPACER, widthWeight = 0.5f)) +
                    charRowKeys(listOf("a", "s", "d", "f", "g", "h", "j", "k", "l")) +
                    listOf(CustomRowKeyDef(LayoutKeyRole.SPACER, widthWeight = 0.5f)),
            ),
            CustomLayoutRow(
                rowWeight = 1f,
                keys = listOf(CustomRowKeyDef(LayoutKeyRole.SHIFT_OR_CLEAR, widthWeight = 1.5f)) +
                    charRowKeys(listOf("z", "x", "c", "v", "b", "n", "m")) +
                    listOf(CustomRowKeyDef(LayoutKeyRole.BACKSPACE, widthWeight = 1.5f)),
            ),
            CustomLayoutRow(
                rowWeight = 1.02f,
                keys = listOf(
                    CustomRowKeyDef(LayoutKeyRole.LAYER_SYMBOL_EMOJI, widthWeight = 1.3f),
                    CustomRowKeyDef(LayoutKeyRole.LANGUAGE_TOGGLE, widthWeight = 1f),
                    CustomRowKeyDef(LayoutKeyRole.COMMA_SMART, widthWeight = 1f),
                    CustomRowKeyDef(LayoutKeyRole.SPACE_SMART, widthWeight = 4f),
                    CustomRowKeyDef(LayoutKeyRole.PERIOD_SMART, widthWeight = 1f),
                    CustomRowKeyDef(LayoutKeyRole.ENTER_SMART, widthWeight = 1.7f, isAccent = true),
                ),
            ),
        ),
    )

    // ── 备选方案 5：Colemak-DH 现代配列
    val COLEMAK_DH = CustomKeyboardLayoutSpec(
        id = "colemak-dh-matrix",
        name = "Colemak-DH 现代配列",
        nameEn = "Colemak-DH Layout",
        author = "Sample Works",
        description = "将最高频字母置于中排手指自然落点，大幅缩短长文打字手指移动距离",
        tags = listOf("Colemak", "高频中排", "英文效率"),
        rows = listOf(
            CustomLayoutRow(1f, charRowKeys(listOf("q", "w", "f", "p", "b", "j", "l", "u", "y", ";"))),
            CustomLayoutRow(1f, charRowKeys(listOf("a", "r", "s", "t", "g", "m", "n", "e", "i", "o"))),
            CustomLayoutRow(
                rowWeight = 1f,
                keys = listOf(CustomRowKeyDef(LayoutKeyRole.SHIFT_OR_CLEAR, widthWeight = 1.5f)) +
                    charRowKeys(listOf("z", "x", "c", "d", "v", "k", "h")) +
                    listOf(CustomRowKeyDef(LayoutKeyRole.BACKSPACE, widthWeight = 1.5f)),
            ),
            CustomLayoutRow(
                rowWeight = 1.04f,
                keys = listOf(
                    CustomRowKeyDef(LayoutKeyRole.LAYER_SYMBOL_EMOJI, widthWeight = 1.35f),
                    CustomRowKeyDef(LayoutKeyRole.LANGUAGE_TOGGLE, widthWeight = 1f),
                    CustomRowKeyDef(LayoutKeyRole.COMMA_SMART, widthWeight = 1f),
                    CustomRowKeyDef(LayoutKeyRole.SPACE_SMART, widthWeight = 3.95f),
                    CustomRowKeyDef(LayoutKeyRole.PERIOD_SMART, widthWeight = 1f),
                    CustomRowKeyDef(LayoutKeyRole.ENTER_SMART, widthWeight = 1.7f, isAccent = true),
                ),
            ),
        ),
    )

    /**
     * findById searches only this list, so STANDARD_26_TEMPLATE cannot be found by its id through
     * that function; the list order is the order callers iterate.
     */
    val ALL_BUILTIN_LAYOUTS: List<CustomKeyboardLayoutSpec> = listOf(
        LANG_LEFT_STANDARD,
        ERGO_SPLIT_ORTHO,
        ISO_TALL_ENTER_2D,
        HACKER_5ROW_VIM,
        COLEMAK_DH,
    )

    /**
     * Each string becomes a CHAR key with that text, and all other key fields keep their defaults.
     * Because this is a function and not a property, the property initializers above can call it
     * regardless of where it is declared.
     */
    private fun charRowKeys(chars: List<String>): List<CustomRowKeyDef> =
        chars.map { CustomRowKeyDef(LayoutKeyRole.CHAR, text = it) }

    fun findById(id: String?): CustomKeyboardLayoutSpec? {
        // The default-id check uses the untrimmed id, so " default " gets past it. That input
        // still yields null, because no catalog entry has the id "default".
        if (id.isNullOrBlank() || id.equals(ID_DEFAULT, ignoreCase = true)) return null
        // The match ignores case and surrounding whitespace. For example, " ERGO-Split-Ortho "
        // resolves to ERGO_SPLIT_ORTHO, and an unknown id gives null.
        return ALL_BUILTIN_LAYOUTS.find { it.id.equals(id.trim(), ignoreCase = true) }
    }

    /** 键框的简短显示标签：优先使用 label，否则按角色给出默认文字 */
    fun shortBoxLabel(box: NormalizedKeyBox): String {
        // A non-blank label wins over the role default, which is how the terminal layout's
        // explicit "Esc" or "←" labels show up as written.
        if (box.label.isNotBlank()) return box.label
        // The when has no else branch and is used as an expression, so it must name every
        // LayoutKeyRole; a new role will not compile until a label is added here.
        return when (box.role) {
            // Character keys show their text uppercased, so "q" shows as "Q", while symbols such
            // as ";" or "{" are unchanged.
            LayoutKeyRole.CHAR -> box.text.uppercase()
            LayoutKeyRole.SHIFT_OR_CLEAR -> "⇧"
            LayoutKeyRole.BACKSPACE -> "⌫"
            LayoutKeyRole.SPACE_SMART -> "空格"
            LayoutKeyRole.ENTER_SMART -> "⏎"
            LayoutKeyRole.COMMA_SMART -> "，"
            LayoutKeyRole.PERIOD_SMART -> "。"
            LayoutKeyRole.LAYER_SYMBOL_EMOJI -> "123"
            LayoutKeyRole.LANGUAGE_TOGGLE -> "中/英"
            LayoutKeyRole.TAB -> "Tab"
            LayoutKeyRole.ESCAPE -> "Esc"
            LayoutKeyRole.ARROW_LEFT -> "←"
            LayoutKeyRole.ARROW_RIGHT -> "→"
            LayoutKeyRole.ARROW_UP -> "↑"
            LayoutKeyRole.ARROW_DOWN -> "↓"
            LayoutKeyRole.CLIPBOARD_OPEN -> "剪贴"
            LayoutKeyRole.VOICE_PANEL_OPEN -> "语音"
            LayoutKeyRole.UNDO_ACTION -> "撤销"
            // Spacers get an empty label, because they are gaps and not keys.
            LayoutKeyRole.SPACER -> ""
        }
    }

    /**
     * 对调两枚键（跳过 [LayoutKeyRole.SPACER]），返回新的定制布局。
     * [boxIdxA]、[boxIdxB] 为去掉 SPACER 后的键框序号；序号相同或越界时原样返回 [base]。
     */
    fun swapTwoKeysByBoxIndex(
        base: CustomKeyboardLayoutSpec,
        boxIdxA: Int,
        boxIdxB: Int,
        newId: String,
        newName: String,
    ): CustomKeyboardLayoutSpec {
        // In these cases the original spec is returned unchanged, keeping its own id and name, not
        // a renamed copy.
        if (boxIdxA == boxIdxB || boxIdxA < 0 || boxIdxB < 0) return base
        // A non-empty positionedKeys list takes priority, and this branch never touches base.rows.
        if (base.positionedKeys.isNotEmpty()) {
            // This maps each box index to a list index while skipping spacers. For keys [A,
            // SPACER, B], box 1 maps to list index 2. The built-in ISO layout has no spacers, so
            // there its box and list indices coincide.
            val placementIdxs = base.positionedKeys.indices.filter { base.positionedKeys[it].role != LayoutKeyRole.SPACER }
            if (boxIdxA >= placementIdxs.size || boxIdxB >= placementIdxs.size) return base
            val i1 = placementIdxs[boxIdxA]
            val i2 = placementIdxs[boxIdxB]
            val k1 = base.positionedKeys[i1]
            val k2 = base.positionedKeys[i2]
            // Edits go into a fresh mutable copy, so base.positionedKeys is left as it was.
            val list = base.positionedKeys.toMutableList()
            // Each slot keeps its own position and size, and only the key content moves between
            // slots. Fields not listed here, such as id and role, travel with the
            // content. So swapping onto the tall Enter slot gives the moved key the 2-row box
            // while "iso_tall_enter" lands in the small one.
            list[i1] = k2.copy(colX = k1.colX, rowY = k1.rowY, colSpan = k1.colSpan, rowSpan = k1.rowSpan)
            list[i2] = k1.copy(colX = k2.colX, rowY = k2.rowY, colSpan = k2.colSpan, rowSpan = k2.rowSpan)
            // The two customization tags are put in front, duplicates are dropped keeping the
            // first occurrence, and the list is cut to six. The ISO layout's three tags thus
            // become five, while a base with five distinct new tags loses its last one.
            return base.copy(
                id = newId,
                name = newName,
                author = "手机端快调",
                tags = (listOf("我的定制", "两键互换") + base.tags).distinct().take(6),
                positionedKeys = list,
            )
        }
        // Pos records a row index and a key index within that row, so a box index can be traced
        // back to its slot.
        data class Pos(val ri: Int, val ki: Int)
        val positions = ArrayList<Pos>()
        // Boxes are numbered row by row, left to right, without spacers. In STANDARD_26_TEMPLATE,
        // q to p are boxes 0 to 9, the leading spacer of row 1 is skipped so a is box 10, and the
        // bottom row runs from 28 (symbol layer) to 33 (Enter).
        base.rows.forEachIndexed { ri, row ->
            row.keys.forEachIndexed { ki, def ->
                if (def.role != LayoutKeyRole.SPACER) positions.add(Pos(ri, ki))
            }
        }
        // The range check happens only after spacers are removed, so an index that is valid for
        // the raw key lists can still be rejected here.
        if (boxIdxA >= positions.size || boxIdxB >= positions.size) return base
        val pa = positions[boxIdxA]
        val pb = positions[boxIdxB]
        val a = base.rows[pa.ri].keys[pa.ki]
        val b = base.rows[pb.ri].keys[pb.ki]
        // All rows are rebuilt, but only the two matched slots change; rowWeight and every other
        // key are carried over as they are.
        val newRows = base.rows.mapIndexed { ri, row ->
            row.copy(
                keys = row.keys.mapIndexed { ki, key ->
                    when {
                        // In this branch the width stays with the slot, and the role, text, label,
                        // accent and other fields move. Swapping boxes 28 and 33 in the standard
                        // template puts the accented Enter on the left at width 1.35 and the
                        // symbol key on the right at width 1.65.
                        ri == pa.ri && ki == pa.ki -> b.copy(widthWeight = a.widthWeight)
                        // Both slots are checked in the same mapping pass, so the swap also works
                        // when the two keys share a row.
                        ri == pb.ri && ki == pb.ki -> a.copy(widthWeight = b.widthWeight)
                        else -> key
                    }
                },
            )
        }
        // The result has the same renaming and tag rules as the grid branch, but only the rows are
        // replaced; positionedKeys stays empty.
        return base.copy(
            id = newId,
            name = newName,
            author = "手机端快调",
            tags = (listOf("我的定制", "两键互换") + base.tags).distinct().take(6),
            rows = newRows,
        )
    }
}
