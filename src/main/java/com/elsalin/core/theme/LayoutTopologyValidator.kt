/*
 * Audits a custom keyboard layout spec for structural faults and returns the findings as issues
 * marked WARNING or ERROR. auditLayout runs its checks in stages: an empty layout, grid bounds for
 * positioned keys, the row count, and then checks on the boxes from compileNormalizedBoxes for
 * required roles, minimum touch size and pairwise overlap. It stops early only when nothing is
 * defined or compilation yields no boxes; otherwise every stage adds its findings to one list.
 * isRenderSafe is a separate yes/no gate that compiles the spec again and does not use
 * auditLayout's result.
 */
package com.elsalin.core.theme

/**
 * 跨端结构化验证、防重叠和越界检测算法体系。
 * 
 * 色彩无关(Color-Agnostic)的物理布局审计：检测坐标越界、行数异常、必备按键缺失、触控热区过小与重叠。
 */
object LayoutTopologyValidator {

    /**
     * 执行全量结构审计。
     * 审计结果按照严重程度分为 WARNING / ERROR。
     */
    fun auditLayout(spec: CustomKeyboardLayoutSpec): List<LayoutAuditIssue> {
        // Issues build up in the order they are found, so callers receive findings from every
        // stage that ran, not only the first.
        val issues = mutableListOf<LayoutAuditIssue>()

        // 1. 布局类型全局基板审计
        if (spec.rows.isEmpty() && spec.positionedKeys.isEmpty()) {
            issues.add(
                LayoutAuditIssue(
                    field = "layout",
                    severity = ThemeAuditIssue.Severity.ERROR,
                    message = "配列未定义任何行(rows)或2D坐标键(positionedKeys)"
                )
            )
            // Returning here skips all later stages, so a spec with no rows and no positioned keys
            // yields exactly this one ERROR.
            return issues
        }

        // 2. 后台预防越界穿透与坐标分辨率合理性审计
        if (spec.positionedKeys.isNotEmpty()) {
            val gc = spec.gridCols
            val gr = spec.gridRows

            // 分辨率防御
            if (gc !in 3f..24f) {
                issues.add(LayoutAuditIssue("gridCols", ThemeAuditIssue.Severity.ERROR, "gridCols 必须在 [3, 24] 之间"))
            }
            if (gr !in 2f..8f) {
                issues.add(LayoutAuditIssue("gridRows", ThemeAuditIssue.Severity.ERROR, "gridRows 必须在 [2, 8] 之间"))
            }

            // A key fails if it starts below -0.01, has a span of 0.05 or less, or ends more than
            // 0.05 past the grid. With gc = 10 and colX = 9, a colSpan of 1.04 ends at 10.04 and
            // passes, but 1.06 ends at 10.06 and fails.
            spec.positionedKeys.forEachIndexed { index, key ->
                // 边界防越界校验
                if (key.colX < -0.01f || key.rowY < -0.01f ||
                    key.colSpan <= 0.05f || key.rowSpan <= 0.05f ||
                    key.colX + key.colSpan > gc + 0.05f ||
                    key.rowY + key.rowSpan > gr + 0.05f
                ) {
                    issues.add(
                        LayoutAuditIssue(
                            field = "positionedKeys[$index]",
                            severity = ThemeAuditIssue.Severity.ERROR,
                            message = "按键 '${key.label.ifBlank { key.text }}' 坐标越界或宽高非法: (${key.colX}, ${key.rowY}, ${key.colSpan}x${key.rowSpan}) 超出 ${gc}x${gr}"
                        )
                    )
                }
            }
        }

        // 3. 关键交互面板行列参数审计
        if (spec.rows.size > 7) {
            // This runs whether or not positioned keys exist: 7 rows pass and 8 rows give an
            // ERROR.
            issues.add(
                LayoutAuditIssue(
                    field = "rows",
                    severity = ThemeAuditIssue.Severity.ERROR,
                    message = "键盘行数过多 (${spec.rows.size} > 7)，将导致按键高度无法触控"
                )
            )
        }

        // 编译完成并提取标准化的物理网格矩阵
        val compiled = spec.compileNormalizedBoxes()
        // The role, size and overlap checks all need boxes, so they are skipped here, while any
        // issues found earlier are kept.
        if (compiled.isEmpty()) {
            issues.add(
                LayoutAuditIssue(
                    field = "boxes",
                    severity = ThemeAuditIssue.Severity.ERROR,
                    message = "编译后无有效可触控按键"
                )
            )
            return issues
        }

        // 4. 防误识别与语义角色必备核查
        val hasBackspace = compiled.any { it.role == LayoutKeyRole.BACKSPACE }
        // A CHAR key whose text is one space also counts as a space key. A missing space key is
        // only a WARNING, whereas missing backspace or character keys are ERRORs.
        val hasSpaceSmart = compiled.any { it.role == LayoutKeyRole.SPACE_SMART || (it.role == LayoutKeyRole.CHAR && it.text == " ") }
        val hasChar = compiled.any { it.role == LayoutKeyRole.CHAR && it.text.isNotEmpty() }

        if (!hasBackspace) {
            issues.add(LayoutAuditIssue("role.backspace", ThemeAuditIssue.Severity.ERROR, "缺失退格键 (BACKSPACE)，用户将无法删除字符"))
        }
        if (!hasSpaceSmart) {
            issues.add(LayoutAuditIssue("role.space_smart", ThemeAuditIssue.Severity.WARNING, "未检测到智能空格键 (SPACE_SMART)"))
        }
        if (!hasChar) {
            issues.add(LayoutAuditIssue("role.char", ThemeAuditIssue.Severity.ERROR, "未包含任何字符输入键 (CHAR)"))
        }

        // 5. 热区占比与碰撞重叠审计
        for (i in compiled.indices) {
            val boxA = compiled[i]
            // 触控占比审计：防误触尺寸下限
            if (boxA.w < 0.045f || boxA.h < 0.110f) {
                issues.add(
                    LayoutAuditIssue(
                        field = boxA.id,
                        severity = ThemeAuditIssue.Severity.WARNING,
                        message = "按键 '${boxA.label.ifBlank { boxA.text }}' 触控占比过小 (${(boxA.w * 100f).let { String.format("%.1f", it) }}%x${(boxA.h * 100f).let { String.format("%.1f", it) }}%)，易误触"
                    )
                )
            }

            // 重叠防触区爆炸审计
            for (j in (i + 1) until compiled.size) {
                // Because j starts at i + 1, each pair is tested once and no box is compared with
                // itself.
                val boxB = compiled[j]
                // 计算包围盒重叠交集区
                val overlapX = kotlin.math.min(boxA.x + boxA.w, boxB.x + boxB.w) - kotlin.math.max(boxA.x, boxB.x)
                val overlapY = kotlin.math.min(boxA.y + boxA.h, boxB.y + boxB.h) - kotlin.math.max(boxA.y, boxB.y)

                // Both axes must exceed 0.008, so boxes that only touch or share a thin sliver are
                // ignored.
                if (overlapX > 0.008f && overlapY > 0.008f) {
                    val overlapArea = overlapX * overlapY
                    // The ratio is taken against the smaller box, and the floor keeps the divisor
                    // above zero. Overlap 0.01x0.2 = 0.002 over a smaller area of 0.02 gives 0.1,
                    // which is above 0.06 and is reported as 10%.
                    val minArea = kotlin.math.min(boxA.w * boxA.h, boxB.w * boxB.h).coerceAtLeast(0.0001f)
                    val ratio = overlapArea / minArea
                    
                    if (ratio > 0.06f) {
                        issues.add(
                            LayoutAuditIssue(
                                field = "${boxA.id}<->${boxB.id}",
                                severity = ThemeAuditIssue.Severity.ERROR,
                                message = "按键 '${boxA.label.ifBlank { boxA.text }}' 与 '${boxB.label.ifBlank { boxB.text }}' 发生触控热区重叠 (${String.format("%.0f", ratio * 100)}%)"
                            )
                        )
                    }
                }
            }
        }

        return issues
    }

    /**
     * 就绪安全校验：判断当前配列是否已成熟到允许在真实输入法界面安全渲染的坐标系。
     */
    fun isRenderSafe(spec: CustomKeyboardLayoutSpec): Boolean {
        val boxes = spec.compileNormalizedBoxes()
        // Fewer than 8 compiled boxes is never render-safe, whatever their roles are.
        if (boxes.size < 8) return false
        val hasBs = boxes.any { it.role == LayoutKeyRole.BACKSPACE }
        val charCount = boxes.count { it.role == LayoutKeyRole.CHAR && it.text.isNotEmpty() }
        // Only a backspace key and at least five non-empty CHAR keys are required. Size, overlap
        // and space checks are not applied here, so a spec can pass this gate while auditLayout
        // still reports errors.
        return hasBs && charCount >= 5
    }
}
