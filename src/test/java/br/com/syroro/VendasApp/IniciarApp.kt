package br.com.syroro.VendasApp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as the launcher does, with Robolectric as the Android host (README:
 * `mvn test -Dtest=IniciarApp`). Leaves the home screen's text in target/tela-inicial.txt and its
 * picture, drawn by Robolectric's native graphics, in target/tela-inicial.png. Not part of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IniciarApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun iniciar() {
        rule.mainClock.advanceTimeBy(2000)
        rule.onNodeWithText("Entrar").assertIsDisplayed()
        File("target/tela-inicial.txt").writeText(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        runCatching {
            val tela = rule.activity.window.decorView
            val imagem = Bitmap.createBitmap(tela.width, tela.height, Bitmap.Config.ARGB_8888)
            rule.runOnUiThread { tela.draw(Canvas(imagem)) }
            File("target/tela-inicial.png").outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.onFailure { println("Robolectric did not draw the screen: $it") }
        println(File("target/tela-inicial.txt").readText())
    }
}
