/*
 * Builds the app's Compose start screen, where the user picks a covering mode and a mosaic
 * roughness before opening the camera. DisplayNav hosts two routes and opens on FirstScreen.
 * FirstScreen keeps the chosen label and the slider value in remembered state, and its title
 * action starts CameraActivity with both as intent extras. CameraActivity compares only the first
 * character of the label and uses the roughness as the number of mosaic blocks across a face. A
 * banner ad view sits below the controls.
 */
package galvatix.tansug.mosaiccamera

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import galvatix.tansug.mosaiccamera.ui.theme.MosaicCameraTheme
import kotlin.math.roundToInt

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Compose content is the navigation host, which opens on the first screen.
        setContent {
            MosaicCameraTheme {
                DisplayNav()
            }
        }
    }
}

/**
 * Here it is shown only by GreetingPreview, and its buttons have empty click handlers.
 */
@Composable
fun Greeting(name: String, modifier: Modifier = Modifier) {
    Row(modifier = Modifier) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Hello $name!", modifier = modifier)
            Button(onClick = {}) {
                Text("Compose")
            }
            TitleLayout(navigationIcon = {
                Text("Mosaic Camera111")
            }, actions = { Button(onClick = {}) { Text("終了") } })
        }
    }

}

@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    MosaicCameraTheme {
        Greeting("Android")
    }
}

/**
 * Declares the two routes by name. The navigation controller is remembered, so the back stack
 * survives recomposition.
 */
@Composable
fun DisplayNav() {
    val navController = rememberNavController()
    NavHost(navController = navController, startDestination = "First Screen") {
        composable("First Screen") {
            FirstScreen(navController)
        }
        composable("Second Screen") {
            SecondScreen(navController)
        }
    }
}

@Composable
fun FirstScreen(navController: NavController) {

    val context = LocalContext.current
    // The four option labels come from string resources. The selected label itself is sent to the
    // camera, so the first character of each label decides the mode there.
    val modeList = listOf(
        context.getString(R.string.desc_first),
        context.getString(R.string.desc_second),
        context.getString(R.string.desc_third),
        context.getString(R.string.desc_fourth)
    )

    // Starts on the first label; because the state object is remembered, the selection survives
    // recomposition.
    val selectedValue = remember {
        mutableStateOf(modeList[0])
    }

    // Both lambdas are remembered per state object, so every row reuses the same instances on each
    // recomposition.
    val isSelectedItem: (String) -> Boolean = remember(selectedValue) { { selectedValue.value == it } }
    val onChangeState: (String) -> Unit = remember(selectedValue) { { selectedValue.value = it } }

    // The mosaic roughness, starting at 5.
    var sliderPosition by remember {
        mutableFloatStateOf(5f)
    }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {

        // Title
        TitleLayout(navigationIcon = {
            Text(
                context.getString(R.string.mosaic_camera),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }, actions = {
            TextButton(onClick = {
                val intent = Intent(context, CameraActivity::class.java)
                intent.putExtra(Constants.EXTRA_NAME_MODE, selectedValue.value)
                intent.putExtra(Constants.EXTRA_NAME_ROUGHNESS, sliderPosition)
                context.startActivity(intent)
            }) {
                Text(
                    context.getString(
                        R.string.run_camera
                    )
                )
            }
        })


        Text(
            context.getString(R.string.kind_mosaic),
            Modifier.padding(start = 16.dp), style = MaterialTheme.typography.bodySmall
        )
        // One row per label; tapping either the whole row or its radio button selects that label.
        modeList.forEach {
            Row(modifier = Modifier
                .fillMaxWidth()
                .selectable(
                    selected = isSelectedItem(it), onClick = { onChangeState(it) }
                )
                .padding(horizontal = 16.dp)) {
                RadioButton(
                    selected = isSelectedItem(it), onClick = { onChangeState(it) }
                )
                Text(
                    text = it,
                    modifier = Modifier
                        .padding(start = 16.dp)
                        .align(Alignment.CenterVertically),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        Spacer(Modifier.padding(8.dp))

        // slider
        Text(
            context.getString(R.string.roughness_of_mosaic) + sliderPosition,
            Modifier.padding(start = 16.dp), style = MaterialTheme.typography.bodySmall
        )
        // With 18 steps over 1 to 20, the slider has 20 stops, one per whole number. onValueChange
        // also rounds, so the stored value is always whole; a drag to 7.4 stores 7.0, and the
        // label above shows it as 7.0.
        Slider(
            value = sliderPosition, onValueChange = { sliderPosition = it.roundToInt().toFloat() },
            Modifier.padding(start = 16.dp, end = 16.dp),
            steps = 18,
            valueRange = 1f..20f,
            colors = SliderDefaults.colors(
                thumbColor = MaterialTheme.colorScheme.secondary,
                activeTrackColor = MaterialTheme.colorScheme.secondary,
                inactiveTrackColor = MaterialTheme.colorScheme.secondaryContainer
            )
        )

        // Embeds an AdView as a banner. The factory runs when the view is first created, so one ad
        // request is sent each time this screen enters composition.
        AndroidView(factory = {
            AdView(it).apply {
                setAdSize(AdSize.BANNER)
                adUnitId = "ca-app-pub-0000000000000000/0000000000"
                loadAd(AdRequest.Builder().build())
            }
        }, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Its button navigates to the first screen's route.
 */
@Composable
fun SecondScreen(navController: NavController) {
    Button(onClick = { navController.navigate("First Screen") }) {
        Text(text = "This is Second Screen")
    }
}
