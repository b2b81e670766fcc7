/*
 * Copies text to the system clipboard with the sensitive flag set and posts a check on the main
 * looper CLEAR_AFTER_MS later. The check reads the first clip item, digests it and lets
 * SensitiveClip.decide choose whether to clear it, drop the record or keep waiting. The state
 * lives in this singleton: pending holds only the latest copy, and focused, set by onFocus, feeds
 * the readability test. Regaining focus reruns the check for a deadline that passed while the app
 * was in the background.
 */
package br.com.ralvaza

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.os.SystemClock

/** Copiado fica marcado como sensível e some sozinho após o prazo. */
object SensitiveClipboard {
    /**
     * Replaced on every copy, so an earlier delayed check sees the newer deadline and returns
     * Keep.
     */
    private var pending: SensitiveClip.Pending? = null
    private val main = Handler(Looper.getMainLooper())
    private var focused = true

    fun copy(ctx: Context, text: String) {
        val app = ctx.applicationContext
        val cm = app.getSystemService(ClipboardManager::class.java) ?: return
        val clip = ClipData.newPlainText("", text)
        clip.description.extras = PersistableBundle().apply {
            SensitiveClip.extras.forEach { (key, value) -> putBoolean(key, value) }
        }
        cm.setPrimaryClip(clip)
        // elapsedRealtime keeps counting during sleep and ignores wall-clock changes, so the
        // deadline stays CLEAR_AFTER_MS after the copy.
        pending = SensitiveClip.Pending(SensitiveClip.digest(text), SystemClock.elapsedRealtime() + SensitiveClip.CLEAR_AFTER_MS)
        // Confere o clipboard quando o prazo vencer
        main.postDelayed({ check(app) }, SensitiveClip.CLEAR_AFTER_MS)
    }

    fun onFocus(ctx: Context, hasFocus: Boolean) {
        focused = hasFocus
        // Quando voltou, confere o prazo que tenha vencido sem foco
        if (hasFocus && pending != null) check(ctx.applicationContext)
    }

    private fun check(app: Context) {
        val cm = app.getSystemService(ClipboardManager::class.java) ?: return
        // Reading may throw; a failure counts the same as having no clip.
        val clip = runCatching { cm.primaryClip }.getOrNull()
        val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
        // Sem foco, o clipboard só conta como legível se o clip pôde ser obtido.
        val action = SensitiveClip.decide(pending, SystemClock.elapsedRealtime(),
            focused || clip != null, text?.let(SensitiveClip::digest))
        // Wait posts no new check, so a pending copy waits for the next onFocus(true) or copy.
        when (action) {
            SensitiveClip.Action.Clear -> {
                // pending is cleared even if clearPrimaryClip throws.
                runCatching { cm.clearPrimaryClip() }
                pending = null
            }
            SensitiveClip.Action.Forget -> pending = null
            SensitiveClip.Action.Keep, SensitiveClip.Action.Wait -> Unit
        }
    }
}
