/*
 * Launches `MainActivity` with no terms accepted and checks its first screen. The test verifies
 * that the terms button is shown, that the background colour comes from the palette persisted in
 * `TinyDB`, and that the osmdroid user agent is set. It then denies the location permission
 * request the activity makes and checks the toast that results.
 */
package com.example

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.ui.theme.LightAppColors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.config.Configuration
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Native graphics mode is needed for `screenshot` to return real rendered pixels to compare
 * against the palette.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun opensOnTheTermsInThePersistedPalette() {
        // Stores the light palette before launch, so the first frame is drawn from the persisted
        // choice.
        TinyDB(ApplicationProvider.getApplicationContext()).putBoolean("dark_mode_enabled", false)
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            compose.onNodeWithText("Li e Concordo").assertExists()
            val screen = activity.screenshot()
            // A pixel two pixels in from the bottom-left corner is expected to show the screen
            // background, not a control.
            assertEquals(LightAppColors.bg.toArgb(), screen.getPixel(2, screen.height - 2))
            assertEquals("com.example/1.0 (CellTracker; Android)", Configuration.getInstance().userAgentValue)

            val request = shadowOf(activity).lastRequestedPermission
            assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
            // Answers every requested permission as denied, with the same request code the
            // activity used.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            assertEquals("Permissões de GPS negadas. O aplicativo requer localização para funcionar.", ShadowToast.getTextOfLatestToast())
        }
    }
}
