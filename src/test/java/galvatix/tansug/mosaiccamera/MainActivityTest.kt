/*
 * Tests MainActivity's Compose screens under Robolectric, through a compose rule that launches the
 * activity. The first test drives the start screen's mode choice, slider and Run camera button,
 * then reads the intent the shadow activity recorded to check which activity starts and with which
 * extras. The other tests replace the activity's content with their own layouts through show: one
 * measures TitleLayout in both layout directions, and the other navigates between the two screens
 * next to the greeting preview.
 */
package galvatix.tansug.mosaiccamera

import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertLeftPositionInRootIsEqualTo
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Launches MainActivity before each test; show replaces its composition, so the later tests
     * lay out only what they pass in.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun firstScreenStartsCameraWithChosenModeAndRoughness() {
        // The mode labels come from resources, so the test follows their text; the first label
        // starts out selected.
        val modes = listOf(R.string.desc_first, R.string.desc_second, R.string.desc_third, R.string.desc_fourth)
            .map { rule.activity.getString(it) }
        rule.onNodeWithText("Mosaic Camera").assertIsDisplayed()
        rule.onNodeWithText("Kind of mosaic").assertIsDisplayed()
        modes.forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        rule.onNodeWithText(modes[0]).assertIsSelected()
        rule.onNodeWithText("Roughness of mosaic: 5.0").assertIsDisplayed()

        rule.onNodeWithText(modes[2]).performClick().assertIsSelected()
        rule.onNodeWithText(modes[0]).assertIsNotSelected()
        // The slider is found as the node offering SetProgress; setting 12 shows as 12.0 because
        // the value is a float.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
        rule.onNodeWithText("Roughness of mosaic: 12.0").assertIsDisplayed()
        rule.onNodeWithText("Run camera").performClick()

        // nextStartedActivity returns the intent that the shadow recorded for the Run camera
        // click.
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(CameraActivity::class.java.name, started.component?.className)
        // The mode extra carries the chosen label's text, not its position.
        assertEquals(modes[2], started.getStringExtra(Constants.EXTRA_NAME_MODE))
        assertEquals(12f, started.getFloatExtra(Constants.EXTRA_NAME_ROUGHNESS, 0f))
    }

    /**
     * Assumes the activity's content view holds a ComposeView as its first child; otherwise the
     * cast fails.
     */
    private fun show(content: @Composable () -> Unit) = rule.runOnUiThread {
        (rule.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView).setContent(content)
    }

    @Test fun titleIsCentredWithinTwoButtonWidthsAndButtonSitsAtTheEnd() {
        show {
            Column(Modifier.width(300.dp)) {
                // 240 characters on one line force the title to fill the widest slot TitleLayout
                // allows.
                TitleLayout(navigationIcon = { Text("Mosaic".repeat(40), Modifier.testTag("title"), maxLines = 1) },
                    actions = { Box(Modifier.size(48.dp).testTag("button")) })
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                    TitleLayout(navigationIcon = { Text("Mosaic") }, actions = { Box(Modifier.size(48.dp).testTag("rtlButton")) })
                }
            }
        }
        // Inside the 16dp padding the row is 268 wide; the title gets 268 - 2 * 48 = 172, centred.
        rule.onNodeWithTag("title").assertWidthIsEqualTo(172.dp).assertLeftPositionInRootIsEqualTo(64.dp)
        // 300 minus 16 of padding minus the 48 button gives 236, which puts the button at the end
        // edge.
        rule.onNodeWithTag("button").assertLeftPositionInRootIsEqualTo(236.dp)
        // In right-to-left layout the end edge is on the left, just inside the 16dp padding.
        rule.onNodeWithTag("rtlButton").assertLeftPositionInRootIsEqualTo(16.dp)
    }

    @Test fun secondScreenGoesToFirstScreenAndPreviewGreets() {
        show {
            Column {
                val navController = rememberNavController()
                // Starts on the second screen, so the click below must navigate to the first
                // screen, where Run camera shows.
                NavHost(navController = navController, startDestination = "Second Screen") {
                    composable("First Screen") { FirstScreen(navController) }
                    composable("Second Screen") { SecondScreen(navController) }
                }
                GreetingPreview()
            }
        }
        rule.onNodeWithText("This is Second Screen").performClick()
        rule.onNodeWithText("Run camera").assertIsDisplayed()
        // Only assertExists is used: these texts must be in the tree, not necessarily on screen.
        listOf("Hello Android!", "Compose", "終了").forEach { rule.onNodeWithText(it).assertExists() }
    }
}
