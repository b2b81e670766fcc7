package br.com.ralvaza

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as its launcher does, under Robolectric, and shows what it displays: the texts on
 * screen are printed and a screenshot goes to target/start.png. Not part of the test run; start it
 * with `mvn -B test -Dtest=StartApp [-Dabrir='*buscar']` (the `abrir` request as RunRequest.kt
 * reads it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = AppDriver(System.getProperty("abrir")?.takeIf { it.isNotEmpty() })
        app.idle(60)
        println("== on screen: " + app.texts())
        app.screenshot(File("target/start.png"))
        println("== screenshot: " + File("target/start.png").absolutePath)
    }
}
