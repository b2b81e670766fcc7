/*
 * Keeps the current AppSettings in a Compose MutableState, so composables reading current
 * recompose when it changes, and persists it in the private "config" SharedPreferences. Until load
 * runs, current holds the defaults. save writes the map form and updates the state at once. The
 * remaining methods answer device-dependent questions (language, auto-sync on the active network,
 * web zoom) from current.
 */
package br.com.ralvaza

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Preferências em SharedPreferences (só este aparelho): [current] é o estado
 * lido pelo Compose e atualizado a cada [save].
 */
object AppSettingsStore {
    private const val PREFS = "config"
    private val state: MutableState<AppSettings> = mutableStateOf(AppSettings())
    val current: AppSettings get() = state.value

    /**
     * Parses the saved map without touching state, so callers can inspect stored values without
     * publishing them.
     */
    fun stored(ctx: Context): AppSettings =
        AppSettings.parse(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all)

    /** Lê as preferências salvas e atualiza [current]. */
    fun load(ctx: Context): AppSettings = stored(ctx).also { state.value = it }

    fun save(ctx: Context, s: AppSettings) {
        val e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        // Existing keys are overwritten, but keys absent from toMap are never removed by this
        // edit.
        s.toMap().forEach { (k, v) -> when (v) { is Boolean -> e.putBoolean(k, v); is Int -> e.putInt(k, v); is String -> e.putString(k, v) } }
        // apply commits to disk asynchronously, and the state is set right after, so the UI sees
        // the new settings without waiting for the write.
        e.apply()
        state.value = s
    }

    /** Idioma em uso: no Android 13+ pergunta ao sistema (idioma por app);
     *  abaixo, o cache. */
    fun language(ctx: Context): String =
        if (Build.VERSION.SDK_INT >= 33) AppLocales.get(ctx) else current.language

    /** Auto-sync pode rodar AGORA? Desligado, ou restrito ao Wi-Fi sem Wi-Fi
     *  ativo → não. A decisão em si mora no dono ([AppSettings.allowsAutoSync]);
     *  aqui só se lê a rede — `null` (rede desconhecida) conta como SEM Wi-Fi. */
    fun autoSyncAllowed(ctx: Context): Boolean {
        val s = current
        if (!s.autoSync) return false
        if (!s.wifiOnly) return true
        // A missing service or a missing active network makes wifiOnly block the sync.
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // Either an unmetered network or a Wi-Fi transport counts as unmetered. Since autoSync and
        // wifiOnly are both true here, allowsAutoSync simply returns this flag.
        return s.allowsAutoSync(
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        )
    }

    /** Zoom da página com o fontScale atual do sistema, lido da configuration. */
    fun webTextZoom(ctx: Context): Int =
        current.webTextZoom(ctx.resources.configuration.fontScale)
}
