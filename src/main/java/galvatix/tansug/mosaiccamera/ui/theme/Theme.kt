/*
 * Wraps content in Material 3's default theme, overriding no colours or fonts.
 */
package galvatix.tansug.mosaiccamera.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun MosaicCameraTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
