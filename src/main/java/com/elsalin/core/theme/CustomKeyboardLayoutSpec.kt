/*
 * Describes a custom keyboard layout and flattens it into key boxes whose x, y, w and h are
 * fractions of the keyboard. Any positioned key selects 2D mode, where keys sit at grid
 * coordinates and rows are ignored; otherwise rows of weighted keys fill top to bottom, left to
 * right. Compiling clamps counts, weights and coordinates into fixed ranges, drops spacers and
 * sanitizes texts through KeyboardThemeSpec.
 */
package com.elsalin.core.theme

/**
 * 符合规则的「自定义键盘布局」信息模型。
 */
data class CustomKeyboardLayoutSpec(
    val id: String,
    val name: String,
    val nameEn: String = name,
    val author: String = "TypeFree Official",
    val version: String = "1.0.0",
    val description: String = "",
    val tags: List<String> = emptyList(),
    val isFreeTier: Boolean = false,
    /** 行级 + 键级 1D 弹性布局；与 [positionedKeys] 二选一。 */
    val rows: List<CustomLayoutRow> = emptyList(),
    /** 2D 自由布局模式的列数 C（3..24），与 [positionedKeys] 联用。 */
    val gridCols: Float = 10f,
    /** 2D 自由布局模式的行数 R（2..8）。 */
    val gridRows: Float = 4f,
    /** 2D 自由布局：每键独立的列/行坐标与跨度。 */
    val positionedKeys: List<PositionedLayoutKey> = emptyList(),
) {
    fun uses2DCoordinates(): Boolean = positionedKeys.isNotEmpty()

    /**
     * 布局推荐的 pointer 行数。
     * 1D 模式用 [rows] 的数量；2D 模式用 [gridRows]。
     */
    fun effectiveRowCount(): Int = if (positionedKeys.isNotEmpty()) {
        // Clamps to 2..7 then truncates, so 4.6 gives 4.
        gridRows.coerceIn(2f, 7f).toInt()
    } else {
        // Counts every row, including empty ones, so an empty list still gives 1.
        rows.size.coerceIn(1, 7)
    }

    /** 将「可见行」压平为归一化键盒。 */
    fun compileNormalizedBoxes(): List<NormalizedKeyBox> {
        if (positionedKeys.isNotEmpty()) {
            // A non-finite value or one of 0.5 or less falls back to 10; otherwise 30 becomes 24.
            val cols = gridCols.takeIf { it.isFinite() && it > 0.5f }?.coerceIn(3f, 24f) ?: 10f
            val gridRowsN = gridRows.takeIf { it.isFinite() && it > 0.5f }?.coerceIn(2f, 8f) ?: 4f
            // At most 96 keys are read, and a key with any non-finite coordinate or span is
            // skipped.
            return positionedKeys.take(96).mapIndexedNotNull { index, key ->
                if (!key.colX.isFinite() || !key.rowY.isFinite() || !key.colSpan.isFinite() || !key.rowSpan.isFinite()) {
                    return@mapIndexedNotNull null
                }
                // These caps keep each coerceIn range valid, since 1 - nx is at least 0.04 and 1 -
                // ny about 0.08 (in Float just below, so that bound is floored at 0.08). For
                // example, colX 9.8 of 10 columns clamps to 0.96, and a 1-column span shrinks to
                // 0.04.
                val nx = (key.colX / cols).coerceIn(0f, 0.96f)
                val ny = (key.rowY / gridRowsN).coerceIn(0f, 0.92f)
                // Width is at least 0.03 and never passes the right edge.
                val nw = (key.colSpan / cols).coerceIn(0.03f, 1f - nx)
                // With 4 rows, a rowSpan of 1 gives 0.25.
                val nh = (key.rowSpan / gridRowsN).coerceIn(0.08f, (1f - ny).coerceAtLeast(0.08f))
                // Spacers are dropped here; positions are absolute, so other keys do not shift.
                if (key.role == LayoutKeyRole.SPACER) return@mapIndexedNotNull null
                // Index counts every entry kept by take(96), skipped ones included, and the raw
                // unsanitized text is used.
                val id = key.id.ifBlank { "k2d_${index}_${key.role.wireCode}_${key.text}" }
                NormalizedKeyBox(
                    id = id,
                    role = key.role,
                    text = KeyboardThemeSpec.sanitizePlainText(key.text, 16),
                    label = KeyboardThemeSpec.sanitizePlainText(key.label, 16),
                    swipeUpText = key.swipeUpText?.let { KeyboardThemeSpec.sanitizePlainText(it, 12) }?.ifEmpty { null },
                    longPressText = key.longPressText?.let { KeyboardThemeSpec.sanitizePlainText(it, 12) }?.ifEmpty { null },
                    isAccent = key.isAccent,
                    x = nx,
                    y = ny,
                    w = nw,
                    h = nh,
                )
            }
        }
        // Keyless rows are dropped before weighting, and at most 7 rows remain.
        val visibleRows = rows.filter { it.keys.isNotEmpty() }.take(7)
        if (visibleRows.isEmpty()) return emptyList()
        // Weights that are invalid or 0.05 or less count as 1, so weights 1, 2, 1 sum to 4 and
        // give heights 0.25, 0.5, 0.25.
        val rowSum = visibleRows.sumOf { row ->
            (row.rowWeight.takeIf { it.isFinite() && it > 0.05f } ?: 1f).toDouble()
        }.toFloat().coerceAtLeast(0.1f)
        val result = ArrayList<NormalizedKeyBox>()
        var rowTopN = 0f
        // Each row is at least 0.06 high and is capped at the height left below rowTopN.
        visibleRows.forEachIndexed { rowIndex, row ->
            val rowHeightFrac = ((row.rowWeight.takeIf { it.isFinite() && it > 0.05f } ?: 1f) / rowSum)
                .coerceIn(0.06f, (1f - rowTopN).coerceAtLeast(0.06f))
            // At most 18 keys per row are laid out.
            val keys = row.keys.take(18)
            // A null or invalid width weight counts as 1.
            val wsum = keys.sumOf { def ->
                (def.widthWeight?.takeIf { it.isFinite() && it > 0.05f } ?: 1f).toDouble()
            }.toFloat().coerceAtLeast(0.1f)
            var x = 0f
            keys.forEachIndexed { keyIndex, def ->
                val w = (def.widthWeight?.takeIf { it.isFinite() && it > 0.05f } ?: 1f) / wsum
                // Width is at least 0.02 and capped at the space left in the row.
                val nw = w.coerceIn(0.02f, (1f - x).coerceAtLeast(0.02f))
                if (def.role != LayoutKeyRole.SPACER) {
                    // keyIndex counts spacers too, so ids keep their positions when spacers change
                    // role.
                    val id = "r${rowIndex}_c${keyIndex}_${def.role.wireCode}_${def.text}"
                    result.add(
                        NormalizedKeyBox(
                            id = id,
                            role = def.role,
                            text = KeyboardThemeSpec.sanitizePlainText(def.text, 16),
                            label = KeyboardThemeSpec.sanitizePlainText(def.label, 16),
                            swipeUpText = def.swipeUpText?.let { KeyboardThemeSpec.sanitizePlainText(it, 12) }?.ifEmpty { null },
                            longPressText = def.longPressText?.let { KeyboardThemeSpec.sanitizePlainText(it, 12) }?.ifEmpty { null },
                            isAccent = def.isAccent,
                            x = x,
                            y = rowTopN,
                            w = nw,
                            h = rowHeightFrac,
                        ),
                    )
                }
                // Advancing for spacers too leaves them as empty gaps; the cap keeps x within 1.
                x = (x + nw).coerceAtMost(1f)
            }
            // The next row starts below this one, with the top capped at 1.
            rowTopN = (rowTopN + rowHeightFrac).coerceAtMost(1f)
        }
        return result
    }
}
