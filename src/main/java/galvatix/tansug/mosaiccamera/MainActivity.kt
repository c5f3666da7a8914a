package galvatix.tansug.mosaiccamera

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Compose content is empty, so this activity draws nothing itself.
        setContent {
        }
    }
}
