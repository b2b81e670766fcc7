/*
 * Keeps a cloud event channel running only while the activity is in the foreground and every gate
 * condition holds, and feeds the channel's events into a CloudEventsPlan that decides when to
 * sync. foreground(true) subscribes to gate signals and default-network changes, then calls
 * reevaluate. reevaluate computes the gate on the IO dispatcher and then starts, restarts or stops
 * the client on the main thread. A generation counter makes late gate results harmless. Timers the
 * plan asks for run as main-looper runnables, with one runnable per timer kind.
 */
package br.com.ralvaza

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The cloud event channel host for one [activity]: it owns the foreground connection client,
 * the shared gate-signal listener, the network watch and the push-gate re-evaluation.
 * The pure decisions live in [CloudEventsPlan]; this is the Android glue around them.
 */
class CloudEventsHost(
    private val activity: ComponentActivity,
    private val vaultNow: () -> Vault?,
    private val runSync: suspend (Vault) -> String?,
    private val onRevoked: (Vault) -> Unit,
) : CloudEventsPlan.Effects {
    private val main = Handler(Looper.getMainLooper())

    private val plan = CloudEventsPlan(this)
    private var foreground = false
    /**
     * Bumped whenever a pending gate result must be ignored; each gate coroutine keeps the value
     * it started with and drops its result if gen has changed since.
     */
    private var gen = 0
    private var gateJob: Job? = null
    private var client: CloudEventsClient? = null
    private var clientConfig: CloudEventsClient.Config? = null
    private var ownSync = false
    /**
     * Null until the first capabilities callback, so that callback only records a baseline and
     * does not trigger a reevaluation.
     */
    private var lastAllowed: Boolean? = null
    private var networkCb: ConnectivityManager.NetworkCallback? = null
    private val timers = HashMap<CloudEventsPlan.Timer, Runnable>()
    /**
     * One lambda instance is kept so that unlisten removes the same object listen registered;
     * posting makes reevaluate always run on the main looper.
     */
    private val gateChanged: () -> Unit = { main.post { if (foreground) reevaluate() } }

    fun foreground(on: Boolean) {
        // Repeating the current state does nothing, so the listener and network callback are never
        // registered twice.
        if (on == foreground) return
        foreground = on
        if (on) {
            CloudGateSignal.listen(gateChanged)
            watchNetwork(true)
            reevaluate()
        } else {
            CloudGateSignal.unlisten(gateChanged)
            watchNetwork(false)
            gateJob?.cancel()
            // Together with the cancel, this makes a gate result still in flight unable to start a
            // client after going to the background.
            gen++
            plan.reset()
            stopClient()
        }
    }

    fun vaultChanged() {
        // The plan is handed an empty space first, so it holds no space until the next gate result
        // supplies one.
        plan.spaceChanged("")
        reevaluate()
    }

    fun openingSync() = plan.openingRequested()

    fun syncNow() = plan.request()

    fun destroy() = foreground(false)

    // ----- CloudEventsPlan.Effects --------------------------------------------------------

    override fun sync() {
        val v = vaultNow() ?: return
        // Without a vault, or when automatic sync is not allowed, sync returns here and
        // syncFinished is not called.
        if (!AppSettingsStore.autoSyncAllowed(activity)) return
        ownSync = true
        activity.lifecycleScope.launch {
            try {
                // An "unauthorized" result revokes the channel with record false, so onRevoked is
                // not invoked.
                if (runSync(v) == "unauthorized") onChannelRevoked(clientConfig, false)
            } finally {
                // The finally block clears busy and notifies the plan even if runSync throws or
                // the coroutine is cancelled.
                ownSync = false
                plan.syncFinished()
            }
        }
    }

    override fun busy(): Boolean = ownSync

    override fun schedule(timer: CloudEventsPlan.Timer, delayMs: Long) {
        // A new schedule replaces the pending one of the same kind: scheduling CHANGED twice
        // within the delay fires once, a full delay after the second call.
        cancel(timer)
        val runnable = Runnable {
            // The entry is removed before dispatch, so the plan can reschedule the same timer from
            // inside its callback.
            timers.remove(timer)
            when (timer) {
                CloudEventsPlan.Timer.OPENING_WAIT -> plan.openingWaitElapsed()
                CloudEventsPlan.Timer.CHANGED -> plan.changedElapsed()
            }
        }
        timers[timer] = runnable
        main.postDelayed(runnable, delayMs)
    }

    override fun cancel(timer: CloudEventsPlan.Timer) {
        timers.remove(timer)?.let(main::removeCallbacks)
    }

    // ----- channel gate ------------------------------------------------------------------

    private fun reevaluate() {
        if (!foreground) return
        val v = vaultNow()
        if (v == null || !AppSettingsStore.autoSyncAllowed(activity) || !Cloud.mayHaveAccount(activity)) {
            gateJob?.cancel()
            gen++
            stopClient()
            plan.spaceChanged("")
            plan.connecting(false)
            return
        }
        // connecting(true) is reported only when no client exists; a live client reports its own
        // connecting state.
        if (client == null) plan.connecting(true)
        // Example: gen is 4, so mine is 5; if foreground(false) raises gen to 6 before the gate
        // returns, the result is dropped.
        val mine = ++gen
        gateJob?.cancel()
        gateJob = activity.lifecycleScope.launch {
            // Any exception thrown by gate becomes null, which is treated the same as a closed
            // gate.
            val gate = withContext(Dispatchers.IO) { runCatching { gate(v) }.getOrNull() }
            // The result is also dropped when the current vault is no longer the same object it
            // was computed for.
            if (mine != gen || !foreground || vaultNow() !== v) return@launch
            if (gate == null) {
                stopClient()
                plan.spaceChanged("")
                plan.connecting(false)
                return@launch
            }
            val (cfg, space) = gate
            plan.spaceChanged(space)
            val running = client
            // The client is restarted only when none exists, it has stopped, or the config is not
            // equal to the one it started with.
            if (running == null || !running.running || clientConfig != cfg) {
                stopClient()
                startClient(cfg)
            }
        }
    }

    /** Every pure-gate condition; null means "keep the channel stopped". */
    private suspend fun gate(v: Vault): Pair<CloudEventsClient.Config, String>? {
        if (!networkUp()) return null
        val state = Cloud.folderState(activity, v.root)
        if (!state.linked || !state.thisAccount || state.spaceId.isEmpty()) return null
        val cfg = Cloud.eventsAuth(activity) ?: return null
        // A token whose fingerprint matches the one recorded at revocation keeps the channel
        // closed.
        if (fingerprint(cfg.token) == CloudEventsMemory.revokedToken) return null
        if (behindProxy(cfg.server)) return null
        // The root locale keeps lowercasing independent of the device language.
        return Pair(cfg, state.spaceId.lowercase(Locale.ROOT))
    }

    private fun startClient(cfg: CloudEventsClient.Config) {
        var own: CloudEventsClient? = null
        // listener callbacks only reach the plan while this client is still the current one
        fun posted(body: () -> Unit) {
            // Because own is assigned only after construction, callbacks posted earlier, or after
            // this client was replaced, are dropped.
            main.post { if (own != null && own === client) body() }
        }
        val listener = object : CloudEventsClient.Listener {
            override fun connecting(on: Boolean) = posted { plan.connecting(on) }
            override fun opened() = posted {
                // a completed handshake ends any honored throttle-freeze
                CloudEventsMemory.notBeforeElapsed = 0L
                plan.opened()
            }
            override fun lost() = posted { plan.lost() }
            override fun changed(space: String) = posted { plan.changed(space) }
            override fun account() = posted {
                activity.lifecycleScope.launch { runCatching { CloudNoticeCheck.readAccount(activity) } }
            }
            override fun revoked() = posted { onChannelRevoked(cfg, record = true) }
            override fun waiting(after: CloudEventsRules.After) = posted {
                // Example: a 2500 ms wait at elapsed time 7500 stores 10000; a client started at
                // 9000 then gets start(1000), or start(0) once that time has passed.
                CloudEventsMemory.notBeforeElapsed = SystemClock.elapsedRealtime() + after.waitMs
            }
        }
        val fresh = CloudEventsClient(cfg, listener)
        own = fresh
        client = fresh
        clientConfig = cfg
        fresh.start(
            (CloudEventsMemory.notBeforeElapsed - SystemClock.elapsedRealtime()).coerceAtLeast(0),
        )
    }

    private fun stopClient() {
        val c = client ?: return
        // The field is cleared before stop, so callbacks this client posts afterwards fail the
        // identity check in posted.
        client = null
        clientConfig = null
        c.stop()
        // plan.lost is sent only if the plan considers the channel live.
        if (plan.live) plan.lost()
        plan.connecting(false)
    }

    private fun onChannelRevoked(cfg: CloudEventsClient.Config?, record: Boolean) {
        // remember the revoked token by fingerprint so the gate refuses it afterwards
        cfg?.let { CloudEventsMemory.revokedToken = fingerprint(it.token) }
        val c = client
        client = null
        clientConfig = null
        c?.stop()
        // Unlike stopClient, this does not call lost or connecting(false); the plan is reset
        // instead.
        plan.reset()
        if (record) vaultNow()?.let(onRevoked)
    }

    // ----- plumbing ----------------------------------------------------------------------

    private fun networkUp(): Boolean {
        val cm = activity.getSystemService(ConnectivityManager::class.java) ?: return false
        // With no active network, getNetworkCapabilities yields null here and the gate stays
        // closed.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun behindProxy(server: String): Boolean = runCatching {
        // A missing default selector or an unparsable server URI ends up as false.
        ProxySelector.getDefault()?.select(URI(server))
            .orEmpty()
            .any { it.type() != Proxy.Type.DIRECT }
    }.getOrDefault(false)

    private fun watchNetwork(on: Boolean) {
        val cm = activity.getSystemService(ConnectivityManager::class.java) ?: return
        // An earlier callback is unregistered with its errors ignored, and the baseline is reset
        // so the next callback starts fresh.
        networkCb?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        networkCb = null
        lastAllowed = null
        if (!on) return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                main.post {
                    // Only a reevaluation that would otherwise be missed is triggered: one with no
                    // client and no gate job running.
                    if (foreground && client == null && gateJob?.isActive != true) reevaluate()
                }
            }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                main.post {
                    if (!foreground) return@post
                    val allowed = AppSettingsStore.autoSyncAllowed(activity)
                    val prev = lastAllowed
                    lastAllowed = allowed
                    // Only a flip of the setting, such as true to false, leads to a reevaluation.
                    if (prev != null && prev != allowed) reevaluate()
                }
            }
        }
        // only keep the callback for the later unregister when the registration succeeded
        runCatching { cm.registerDefaultNetworkCallback(cb, main) }.onSuccess { networkCb = cb }
    }

    /**
     * The token's UTF-8 bytes are hashed with SHA-256 and rendered as 64 lowercase hex characters.
     */
    private fun fingerprint(token: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
