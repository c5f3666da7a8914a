/*
 * Measures the end button first so the centered title can be kept clear of it on both sides, then
 * sizes the row to the full available width and the taller child's height and places both
 * children.
 */
package galvatix.tansug.mosaiccamera

import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize

internal object TitleLayoutMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Each child is found by its layoutId, and a missing tag throws instead of laying out.
        val title = measurables.find { it.layoutId == "title" } ?: error("title not found")
        val button = measurables.find { it.layoutId == "button" } ?: error("button not found")

        // ボタンのサイズを測定
        val buttonPlaceable = button.measure(constraints.copy(minWidth = 0, minHeight = 0))

        // タイトルにはボタンの幅*2を引いた幅を与える
        val titleConstraints = constraints.copy(
            minWidth = 0,
            maxWidth = maxOf(0, constraints.maxWidth - buttonPlaceable.width * 2),
            minHeight = 0,
        )
        // For example, with a max width of 360 and a 48 wide button, the title gets at most 264,
        // so once centered it ends at 312, exactly where the button starts.
        val titlePlaceable = title.measure(titleConstraints)

        // 全体サイズ計算
        val width = constraints.maxWidth
        val height = maxOf(
            constraints.minHeight,
            maxOf(titlePlaceable.height, buttonPlaceable.height)
        )

        return layout(width, height) {
            val containerSize = IntSize(width, height)
            val titleSize = IntSize(titlePlaceable.width, titlePlaceable.height)
            val buttonSize = IntSize(buttonPlaceable.width, buttonPlaceable.height)

            // Both offsets are measured against the whole container, so the title centers on the
            // full row, shorter children center vertically, and in right-to-left layouts the
            // button ends up on the left.
            val titleOffset = Alignment.Center.align(
                size = titleSize,
                space = containerSize,
                layoutDirection = layoutDirection
            )

            val buttonOffset = Alignment.CenterEnd.align(
                size = buttonSize,
                space = containerSize,
                layoutDirection = layoutDirection
            )

            // 配置
            titlePlaceable.place(titleOffset)
            buttonPlaceable.place(buttonOffset)
        }
    }
}
