package br.com.ralvaza

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The cloud account, reached from Home: the service refuses the trial, the plan code
 * and a pairing link, and no account is made.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CloudTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val server = CloudSyncServer()
    private lateinit var app: AppDriver

    @After
    fun finish() {
        if (::app.isInitialized) app.finish()
        server.close()
    }

    /** Ticks the [i]th checkbox on screen. */
    private fun tick(i: Int) {
        app.nodes().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }[i]
            .config[SemanticsActions.OnClick].action!!.invoke()
        app.idle()
    }

    @Test
    fun trialPlanCodeAndPairingLinkReachTheServiceRefusalAndLeaveNoAccount() {
        // A debuggable build honours the debug server setting: the app talks to the loopback stand-in.
        ctx.applicationInfo.flags = ctx.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        ctx.getSharedPreferences(Cloud.PREFS, Context.MODE_PRIVATE).edit()
            .putString(Cloud.KEY_DEBUG_SERVER, server.url).commit()
        File(ctx.filesDir, "vault/Nota.md").apply { parentFile!!.mkdirs(); writeText("# Nota\n") }
        app = AppDriver()
        assertTrue(app.shows { "Cloud" in it })
        app.tap("Cloud")
        assertTrue(app.shows { "Set up cloud sync" in it && "I have an account code" in it })
        app.tap("Start free trial")
        assertTrue(app.shows { "I agree" in it && "Only you hold the keys" in it && "Step 2 of 5 · Terms" in it })
        (0 until 4).forEach(::tick)
        app.tap("I agree")
        assertTrue(app.shows { "New trials are paused right now. Try again later." in it })
        assertTrue(app.shows { "Set up cloud sync" in it }) // back at the choice
        // The plan-code path: the service has no plan for the code either, and the screen stays at the code.
        app.tap("I have an account code")
        app.type("ABCD-1234", "Account code")
        app.tap("Join")
        assertTrue(app.shows { "Your subscription is not active." in it && "Use an existing account" in it })
        // A pairing link reaching the app from Home opens Cloud, which claims it: refused too.
        app.back()
        app.back()
        assertTrue(app.shows { "Set up cloud sync" !in it && "Cloud" in it })
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("ralvaza://sync/pair?c=QR1")))
        assertTrue(app.shows { "The pairing was refused on the other device." in it && "Set up cloud sync" in it })
        assertEquals(listOf("POST /v1/trial", "POST /v1/activate", "POST /v1/pair/claim"), server.requests.filter { it.startsWith("POST") })
        app.screenshot(File("target/cloud.png"))
        assertEquals(CloudAccountStatus.NO_ACCOUNT, runBlocking { Cloud.accountState(ctx) }.state)
        assertFalse(Cloud.mayHaveAccount(ctx))
    }
}
