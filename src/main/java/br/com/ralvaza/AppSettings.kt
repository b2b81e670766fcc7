/*
 * Holds the app's per-device preferences as an immutable value and converts them to and from a
 * flat key/value map. toMap writes one entry per field, plus one "feature.<key>" boolean per
 * Feature. parse reads such a map back and falls back to the defaults of AppSettings() for any key
 * that is missing, has the wrong type or lies outside its allowed list. Helper methods turn the
 * fields into decisions such as whether auto-sync may run, the download ceiling and the text zoom.
 * The companion also hides tasks inside ".lnt" folders when the Tasks feature is off.
 */
package br.com.ralvaza

import kotlin.math.roundToInt

/**
 * Preferências do app, guardadas só neste dispositivo. [disabled] guarda os
 * recursos desligados.
 */
data class AppSettings(
    val theme: ThemeMode = ThemeMode.System,
    val dynamicColor: Boolean = true,
    val textScale: Int = 100,
    val language: String = "",           // tag ("en", "pt", …) ou ""
    val disabled: Set<Feature> = emptySet(),
    val openInEdit: Boolean = false,
    val keyboardSuggestions: Boolean = true,
    val autoSync: Boolean = true,
    val wifiOnly: Boolean = false,       // auto-sync só em rede não medida
    val secureScreen: Boolean = false,
    val appLock: Boolean = false,
    val lockAfter: Int = 60,             // em segundos
    val onDemandLarge: Boolean = true
) {
    /**
     * A feature is on unless it is listed in disabled, so an empty set means every feature is
     * enabled.
     */
    fun enabled(f: Feature): Boolean = f !in disabled

    /** Liga/desliga um recurso sem mutar (substitui o set inteiro) — único
     *  ponto onde o sentido lógico (`on`) vira o set `disabled` (o inverso). */
    fun withFeature(f: Feature, on: Boolean): AppSettings = copy(disabled = if (on) disabled - f else disabled + f)

    /** A sync automática pode rodar agora? Desligada por completo, ou só
     *  em Wi-Fi e sem Wi-Fi → não. */
    fun allowsAutoSync(unmetered: Boolean): Boolean = autoSync && (!wifiOnly || unmetered)

    /** Teto de baixada automática (em bytes); 0 quando desligado. */
    fun onDemandBytes(): Long = if (onDemandLarge) ON_DEMAND_BYTES else 0L

    /** Zoom da página: a escala da fonte do sistema e o textScale do app
     *  se multiplicam. Com o sistema no padrão (fontScale 1.0) o zoom é
     *  exatamente o do app. */
    fun webTextZoom(fontScale: Float): Int = (fontScale * textScale).roundToInt()

    /** Tamanho do texto do editor: base × textScale / 100. */
    fun editorTextPx(basePx: Float): Float = basePx * textScale / 100f

    /**
     * Every value is a Boolean, Int or String, the only types AppSettingsStore.save writes.
     * Features are stored in the positive sense (true means enabled), the inverse of disabled, so
     * parse negates them back.
     */
    fun toMap(): Map<String, Any> = buildMap {
        put(K_THEME, theme.key); put(K_DYNAMIC, dynamicColor); put(K_SCALE, textScale); put(K_LANGUAGE, language)
        // Writes one key per Feature entry even when the feature is enabled, e.g. "feature." + key
        // mapped to true.
        Feature.entries.forEach { put(K_FEATURE + it.key, enabled(it)) }
        put(K_OPEN_EDIT, openInEdit); put(K_SUGGEST, keyboardSuggestions)
        put(K_AUTOSYNC, autoSync); put(K_WIFI, wifiOnly)
        put(K_SECURE, secureScreen); put(K_LOCK, appLock)
        put(K_LOCK_AFTER, lockAfter); put(K_ON_DEMAND, onDemandLarge)
    }

    companion object {
        /**
         * These strings are the persisted format. Renaming one orphans the values already saved on
         * a device, and parse then replaces them with defaults.
         */
        private const val K_THEME = "theme"; private const val K_SCALE = "textScale"
        private const val K_DYNAMIC = "dynamicColor"
        private const val K_LANGUAGE = "language"; private const val K_FEATURE = "feature."
        private const val K_OPEN_EDIT = "openInEdit"; private const val K_SUGGEST = "keyboardSuggestions"
        private const val K_AUTOSYNC = "autoSync"; private const val K_WIFI = "wifiOnly"
        private const val K_SECURE = "secureScreen"; private const val K_LOCK = "appLock"
        private const val K_LOCK_AFTER = "lockAfterSec"
        private const val K_ON_DEMAND = "cloudOnDemand"

        /** 10 MB. */
        const val ON_DEMAND_BYTES = 10L * 1024 * 1024
        /**
         * parse accepts textScale and lockAfter only when the value appears in these lists; any
         * other stored number, such as 120, falls back to 100 or 60.
         */
        val TEXT_SCALES = listOf(85, 100, 115, 130, 150)
        val LOCK_AFTER = listOf(0, 60, 300, 900)

        /** Idiomas oferecidos, listados pelo nome no próprio idioma. */
        val LANGUAGES = linkedMapOf(
            "en" to "English", "pt" to "Português", "es" to "Español",
            "fr" to "Français", "de" to "Deutsch", "it" to "Italiano",
            "ru" to "Русский", "ja" to "日本語", "ko" to "한국어", "zh" to "中文"
        )

        /** Reduz uma tag ("pt-BR", "pt_BR") a um código de [LANGUAGES];
         *  "" se não for um deles. */
        fun languageOf(tag: String?): String =
            (tag ?: "").substringBefore('-').substringBefore('_').lowercase().let { if (it in LANGUAGES) it else "" }

        /**
         * A missing key or a value of another type, such as a textScale saved as a String, falls
         * back to the default instance d. language goes through languageOf, so "pt-BR" becomes
         * "pt" and an unknown tag becomes "".
         */
        fun parse(m: Map<String, *>): AppSettings {
            val d = AppSettings()
            // A feature ends up disabled only when its key is explicitly false. An absent key
            // defaults to true, so a Feature missing from the saved map comes up enabled.
            return AppSettings(
                theme = ThemeMode.entries.find { it.key == m[K_THEME] } ?: d.theme,
                dynamicColor = parseBool(m, K_DYNAMIC, d.dynamicColor),
                textScale = (m[K_SCALE] as? Int)?.takeIf { it in TEXT_SCALES } ?: d.textScale,
                language = languageOf(m[K_LANGUAGE] as? String),
                disabled = Feature.entries.filter { !parseBool(m, K_FEATURE + it.key, true) }.toSet(),
                openInEdit = parseBool(m, K_OPEN_EDIT, d.openInEdit),
                keyboardSuggestions = parseBool(m, K_SUGGEST, d.keyboardSuggestions),
                autoSync = parseBool(m, K_AUTOSYNC, d.autoSync),
                wifiOnly = parseBool(m, K_WIFI, d.wifiOnly),
                secureScreen = parseBool(m, K_SECURE, d.secureScreen),
                appLock = parseBool(m, K_LOCK, d.appLock),
                lockAfter = (m[K_LOCK_AFTER] as? Int)?.takeIf { it in LOCK_AFTER } ?: d.lockAfter,
                onDemandLarge = parseBool(m, K_ON_DEMAND, d.onDemandLarge)
            )
        }

        /**
         * The safe cast turns a value stored with another type into the default instead of
         * throwing.
         */
        private fun parseBool(m: Map<String, *>, k: String, d: Boolean) = (m[k] as? Boolean) ?: d

        /** Recurso de que depende um pedido especial ("*revisar", "*gravar");
         *  null se nenhum. */
        fun featureOfRequest(ref: String): Feature? = when (ref) {
            "*revisar" -> Feature.Cards
            "*gravar" -> Feature.Audio
            else -> null
        }

        /** Caminho dentro de uma pasta ".lnt". */
        private val DENTRO_DE_QUADRO = Regex("(^|/)[^/]+\\.lnt/")

        fun inBoard(path: String): Boolean = DENTRO_DE_QUADRO.containsMatchIn(path)

        /** Com o recurso de tarefas desligado, tira as tarefas de dentro de
         *  quadros da lista e do total. */
        fun visibleTasks(t: OpenTasks, s: AppSettings): OpenTasks =
            if (s.enabled(Feature.Tasks)) t
            else OpenTasks(
                (t.total - t.tasks.count { inBoard(it.path) }).coerceAtLeast(0),
                t.tasks.filter { !inBoard(it.path) }
            )
    }
}
