/*
 * Builds a header row with the navigationIcon slot centered and the actions slot at the end edge,
 * with 16 dp padding around both.
 */
package galvatix.tansug.mosaiccamera

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.dp

@Composable
fun TitleLayout(
    navigationIcon: @Composable () -> Unit,
    actions: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The layoutId strings must match those TitleLayoutMeasurePolicy looks up, or measuring throws
    // an error.
    Layout(
        content = {
            Box(modifier = Modifier.layoutId("title")) { navigationIcon() }
            Box(modifier = Modifier.layoutId("button")) { actions() }
        },
        modifier = modifier.padding(16.dp),
        measurePolicy = TitleLayoutMeasurePolicy
    )
}
