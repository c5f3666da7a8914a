/*
 * Holds the intent extra keys shared by the menu screen and the camera activity.
 */
package galvatix.tansug.mosaiccamera

class Constants {
    companion object{
        const val EXTRA_NAME_MODE = "MODE"
        const val EXTRA_NAME_ROUGHNESS = "ROUGHNESS"
    }
}
