package com.example

import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.ui.theme.LightAppColors
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun opensOnTheTermsInThePersistedPalette() {
        TinyDB(ApplicationProvider.getApplicationContext()).putBoolean("dark_mode_enabled", false)
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            compose.onNodeWithText("Li e Concordo").assertExists()
            val screen = activity.screenshot()
            assertEquals(LightAppColors.bg.toArgb(), screen.getPixel(2, screen.height - 2))
        }
    }
}
