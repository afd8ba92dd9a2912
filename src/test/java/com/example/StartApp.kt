/*
 * Runs MainActivity under Robolectric as a scripted session. It clears a cached view model
 * factory, builds the activity, and waits for the app to finish loading. If login details are
 * given, it fills in and submits the login form. It then prints the current screen and saves a PNG
 * of the window. A local polling helper drains the main looper between short sleeps so the view
 * model's state can move forward.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.activity.viewModels
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.ui.IPTVViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app: MainActivity under Robolectric, then, when -Dtype (M3U or XTREAM) -Durl [-Duser -Dpass]
 * are given, logs in through the LOGIN screen. Prints the screen reached and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * This rule launches nothing itself; it finds whatever Compose content the activity sets.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // This must run before the activity builds its view model, which is when the factory is
        // first used.
        forgetEarlierApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val viewModel: IPTVViewModel by activity.viewModels()
        fun waitFor(done: () -> Boolean) {
            val until = System.currentTimeMillis() + 20000
            // The loop ends when done() is true or after 20000 ms; a timeout does not fail the
            // test, it just continues.
            while (!done() && System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
            compose.waitForIdle()
        }
        waitFor { !viewModel.isLoadingApp.value }
        System.getProperty("type")?.let { type ->
            if (type == "XTREAM") compose.onNodeWithText("Xtream Codes").performClick()
            compose.onNodeWithText(if (type == "XTREAM") "Servidor" else "URL da Lista").performTextInput(System.getProperty("url"))
            if (type == "XTREAM") {
                compose.onNodeWithText("Usuário").performTextInput(System.getProperty("user"))
                compose.onNodeWithText("Senha").performTextInput(System.getProperty("pass"))
            }
            compose.onNodeWithText("Entrar").performClick()
            // An Error state also ends the wait, so a failed login stops early instead of running
            // the full 20 s.
            waitFor { viewModel.currentScreen.value.name != "LOGIN" || viewModel.uiState.value is com.example.ui.IPTVUiState.Error }
        }
        println("Screen: " + viewModel.currentScreen.value)
        val view = activity.window.decorView
        // setup() has already laid out the decor view; a zero width or height would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Reflection clears the static _instance, so the next lookup creates a new factory.
     */
    companion object {
        /** Robolectric keeps statics between tests: the view model factory would hand out an earlier test's Application. */
        fun forgetEarlierApplication() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
    }
}
