/*
 * Turns the navigation stack of Screen values into JSON strings and back so Compose can save and
 * restore it, and maps screens and file paths to folders and viewers. It also parses clone links
 * and applies the stored language and theme to a base context. encode and decodeScreen must agree
 * on the kind keys under "k", the path under "p" and the per-kind extras. Otherwise a saved screen
 * restores as null and is dropped.
 */
package br.com.ralvaza

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.LocaleList
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject
import java.util.Locale

/**
 * Each screen is saved as one JSON string, in stack order. On restore a fresh state list is built
 * and any entry decodeScreen rejects is skipped, so the restored stack can be shorter than the
 * saved one, and even empty.
 */
internal val ScreenStackSaver: Saver<SnapshotStateList<Screen>, Any> = listSaver(
    save = { pilha -> pilha.map { encode(it) } },
    // itens que resistem ao job morto (não é estado que está em disco)
    restore = { d -> mutableStateListOf<Screen>().also { d.forEach { s -> decodeScreen(s)?.let(it::add) } } },
)

// Serialização sem Bundle: chave em alias curto, caminho em "p", estado extra se houver.
internal fun encode(s: Screen): String {
    // Every object holds its kind under "k". Singleton screens write only that. Whatever the path
    // field is called on the screen (relDir, relPath, relBundle, section, tag, accountId), it
    // always goes under "p".
    val o = JSONObject()
    when (s) {
        is Screen.Folder -> o.put("k", "folder").put("p", s.relDir)
        is Screen.Note -> o.put("k", "note").put("p", s.relPath).put("a", s.anchor).put("e", s.edit).put("f", s.find)
        is Screen.NewNote -> o.put("k", "newnote").put("p", s.relDir).put("i", s.id).put("n", s.name)
        Screen.Search -> o.put("k", "search")
        Screen.Calendar -> o.put("k", "calendar")
        Screen.Tasks -> o.put("k", "tasks")
        Screen.Flash -> o.put("k", "flash")
        Screen.Sync -> o.put("k", "sync")
        Screen.Cloud -> o.put("k", "cloud")
        is Screen.Board -> o.put("k", "board").put("p", s.relBundle)
        is Screen.Task -> o.put("k", "task").put("p", s.relBundle).put("g", s.guid)
        is Screen.Image -> o.put("k", "image").put("p", s.relPath)
        is Screen.Pdf -> o.put("k", "pdf").put("p", s.relPath)
        is Screen.Table -> o.put("k", "table").put("p", s.relPath)
        is Screen.TableDoc -> o.put("k", "tabledoc").put("p", s.relBundle)
        is Screen.Base -> o.put("k", "base").put("p", s.relPath)
        is Screen.Secure -> o.put("k", "secure").put("p", s.relPath)
        is Screen.Code -> o.put("k", "code").put("p", s.relPath).put("e", s.edit)
        is Screen.Notebook -> o.put("k", "notebook").put("p", s.relBundle)
        is Screen.Desktop -> o.put("k", "desktop").put("p", s.relPath)
        is Screen.Audio -> o.put("k", "audio").put("p", s.relPath)
        is Screen.Canvas -> o.put("k", "canvas").put("p", s.relPath)
        Screen.Spaces -> o.put("k", "spaces")
        Screen.Settings -> o.put("k", "settings")
        Screen.Trash -> o.put("k", "trash")
        is Screen.Help -> o.put("k", "help").put("p", s.section)
        is Screen.Tags -> o.put("k", "tags").put("p", s.tag)
        Screen.Accounts -> o.put("k", "accounts")
        is Screen.Repos -> o.put("k", "repos").put("p", s.accountId)
    }
    // For example, Screen.Folder("docs") gives {"k":"folder","p":"docs"}. Key order in the text is
    // not guaranteed.
    return o.toString()
}

// num estado inválido devolve null — melhor não restaurar do que cair
private fun decodeScreen(s: String): Screen? = runCatching {
    // A malformed string makes this constructor throw, and so does getString("k") when the kind is
    // missing. runCatching turns both into null.
    val o = JSONObject(s)
    // optString gives "" when "p" is absent, so kinds with no path read "" here and ignore it.
    // Missing booleans read as false, and a missing id reads as 0.
    val p = o.optString("p")
    // An unknown kind reaches the else branch and yields null, like a parse failure.
    when (o.getString("k")) {
        "folder" -> Screen.Folder(p)
        "note" -> Screen.Note(p, o.optString("a"), o.optBoolean("e"), o.optString("f"))
        "newnote" -> Screen.NewNote(p, o.optLong("i"), o.optString("n"))
        "search" -> Screen.Search
        "calendar" -> Screen.Calendar
        "tasks" -> Screen.Tasks
        "flash" -> Screen.Flash
        "sync" -> Screen.Sync
        "cloud" -> Screen.Cloud
        "board" -> Screen.Board(p)
        "task" -> Screen.Task(p, o.optString("g"))
        "image" -> Screen.Image(p)
        "pdf" -> Screen.Pdf(p)
        "table" -> Screen.Table(p)
        "tabledoc" -> Screen.TableDoc(p)
        "base" -> Screen.Base(p)
        "secure" -> Screen.Secure(p)
        "code" -> Screen.Code(p, o.optBoolean("e"))
        "notebook" -> Screen.Notebook(p)
        "desktop" -> Screen.Desktop(p)
        "audio" -> Screen.Audio(p)
        "canvas" -> Screen.Canvas(p)
        "spaces" -> Screen.Spaces
        "settings" -> Screen.Settings
        "trash" -> Screen.Trash
        "help" -> Screen.Help(p)
        "tags" -> Screen.Tags(p)
        "accounts" -> Screen.Accounts
        "repos" -> Screen.Repos(p)
        else -> null
    }
}.getOrNull()

/**
 * Returns the folder that holds the screen's file. The root folder ("") has no parent and gives
 * null. For Task the parent of the bundle is used, not the bundle itself. For NewNote the target
 * folder is returned as is. Screens with no path go to the root.
 */
private fun parentOf(s: Screen): Screen.Folder? {
    val rel: String = when (s) {
        is Screen.Folder -> if (s.relDir.isEmpty()) return null else s.relDir
        is Screen.Note -> s.relPath
        is Screen.NewNote -> return Screen.Folder(s.relDir)
        is Screen.Board -> s.relBundle
        is Screen.Task -> return Screen.Folder(s.relBundle.substringBeforeLast('/', ""))
        is Screen.Image -> s.relPath
        is Screen.Pdf -> s.relPath
        is Screen.Table -> s.relPath
        is Screen.TableDoc -> s.relBundle
        is Screen.Base -> s.relPath
        is Screen.Secure -> s.relPath
        is Screen.Code -> s.relPath
        is Screen.Notebook -> s.relBundle
        is Screen.Desktop -> s.relPath
        is Screen.Audio -> s.relPath
        is Screen.Canvas -> s.relPath
        else -> return Screen.Folder("")
    }
    // For example, "notes/a.md" gives Folder("notes"), and "a.md" has no slash, so it gives
    // Folder("").
    return Screen.Folder(rel.substringBeforeLast('/', ""))
}

// "ralvaza://clone?url=<https-encoded>&name=..&acesso=..&autor=..&email=.." ou https:// repo puro
fun parseCloneLink(raw: String): CloneLink? {
    // A missing query parameter becomes "", and present values are trimmed.
    fun q(u: Uri, name: String) = u.getQueryParameter(name)?.trim().orEmpty()

    // If parsing throws, the result is null.
    val u = runCatching { Uri.parse(raw.trim()) }.getOrNull() ?: return null
    if (u.scheme == "ralvaza" && u.host == "clone") {
        val url = u.getQueryParameter("url") ?: return null
        return if (url.startsWith("https://")) CloneLink(
            url, q(u, "name"), q(u, "acesso"), q(u, "autor"), q(u, "email")
        ) else null
    }
    // tolera também https://<host>/<owner>/<repo> puro
    if (u.scheme == "https" && !u.host.isNullOrEmpty() && (u.path ?: "").count { it == '/' } >= 2) {
        // This is reached for https links whose path has at least two slashes. "/owner/repo"
        // passes and "/owner" does not. The whole trimmed link is passed as the only argument.
        return CloneLink(raw.trim())
    }
    // Any other scheme, or an https link with a short path, is not a clone link.
    return null
}

// Telas que criam/alteram conteúdo.
private fun writes(s: Screen) = s is Screen.Note || s is Screen.NewNote || s is Screen.Secure ||
        s is Screen.Code || s is Screen.Board || s is Screen.Task || s is Screen.TableDoc ||
        s is Screen.Flash || s is Screen.Tasks

// Caminho concreto → tela do visualizador certo. Tipos sem visualizador → null.
internal fun screenFor(rel: String, anchor: String = ""): Screen? = when {
    // The bundle extensions are checked first and without regard to case, before fileKind, so
    // "X.LND" opens as a TableDoc. Only Note receives the anchor.
    rel.endsWith(".lnd", true) -> Screen.TableDoc(rel)
    rel.endsWith(".lnt", true) -> Screen.Board(rel)
    rel.endsWith(".lnb", true) -> Screen.Notebook(rel)
    else -> when (fileKind(rel)) {
        FileKind.Note -> Screen.Note(rel, anchor)
        FileKind.Image -> Screen.Image(rel)
        FileKind.Pdf -> Screen.Pdf(rel)
        FileKind.Table -> Screen.Table(rel)
        FileKind.Base -> Screen.Base(rel)
        FileKind.Secure -> Screen.Secure(rel)
        FileKind.Code -> Screen.Code(rel)
        FileKind.Audio -> Screen.Audio(rel)
        FileKind.Desktop -> Screen.Desktop(rel)
        FileKind.Canvas -> Screen.Canvas(rel)
        // Null means the caller has no viewer to open for this path.
        FileKind.Other -> null
    }
}

// Aplica idioma e tema salvos ao contexto base. O idioma só é forçado
// aqui abaixo do Android 13.
fun withAppConfiguration(newBase: Context): Context {
    // Settings are read again each time a base context is wrapped.
    val settings = AppSettingsStore.load(newBase)
    val config = Configuration(newBase.resources.configuration)
    var changed = false
    // From API 33 on, this branch does not touch the language.
    if (Build.VERSION.SDK_INT < 33) {
        // An empty language means follow the system. The default Locale is set to the system's
        // first locale, but the configuration is left alone and changed stays false.
        val locale = if (settings.language.isEmpty()) {
            Resources.getSystem().configuration.locales[0]
        } else Locale.forLanguageTag(settings.language)
        Locale.setDefault(locale)
        if (settings.language.isNotEmpty()) {
            config.setLocales(LocaleList(locale))
            changed = true
        }
    }
    // System theme leaves uiMode untouched.
    if (settings.theme != ThemeMode.System) {
        val mask = Configuration.UI_MODE_NIGHT_MASK
        val night = if (settings.theme == ThemeMode.Dark) {
            Configuration.UI_MODE_NIGHT_YES
        } else {
            Configuration.UI_MODE_NIGHT_NO
        }
        // Only the night bits are replaced. The other uiMode bits, such as the UI type, are kept
        // by masking them in.
        config.uiMode = night or (config.uiMode and mask.inv())
        changed = true
    }
    // The original context is returned unless the language or theme actually changed the
    // configuration.
    return if (changed) newBase.createConfigurationContext(config) else newBase
}
