/*
 * Hosts the app's single Compose screen and links the open vault to the app lock, sync and
 * incoming links or shares. Assigning the vault or the current screen republishes which notes this
 * phone is editing. Replacing the vault also tells the cloud events host, which reads the vault
 * through a lambda and wakes it by running cloudSync. Lifecycle callbacks drive the lock: onStop
 * records the move to background, onStart asks the session whether the delay has run out, and
 * onResume starts verification. Every sync path first waits for pending note writes and then bumps
 * rev so the screens reread.
 */
package br.com.ralvaza

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.OpenableColumns
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.lifecycleScope
import java.time.LocalDateTime
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    internal var vault: Vault? = null

        set(value) {
            // Identity comparison: assigning the same vault object again still republishes the
            // editing state but does not notify the channel; a different vault or null does.
            val changed = field !== value
            field = value
            publicaEditando()
            if (changed) canal.vaultChanged()
        }

    /**
     * Set in onCreate: true only when the Activity starts without saved state, so a rotation does
     * not count as a first run.
     */
    internal var primeiraVez = false

    /** Dono do foreground/backoff/sync do canal. Lê o cofre ativo em [vault]
     *  e, para acordar, roda o [cloudSync] nele. */
    internal val canal: CloudEventsHost = CloudEventsHost(
        this,
        { vault },
        { v -> cloudSync(v) },
        { v ->
            // Acesso negado na nuvem: registra o resultado e faz as telas relerem.
            CloudSyncLog.record(this@MainActivity, v.id, CloudSyncResult("unauthorized"))
            // Bumping rev makes the screens reread, so they show the logged unauthorized result.
            rev.intValue++
        },
    )
    /** Pedido de abertura vindo do intent (extra "abrir") ou da ajuda. */
    internal val pedido = mutableStateOf<String?>(null)
    /** Contador para as telas relerem o vault após qualquer ressincronização. */
    internal val rev = mutableIntStateOf(0)
    /** Sync manual disparado por puxar a tela, em curso. */
    internal var puxando by mutableStateOf(false)
    /**
     * The setter republishes the editing state because protegido depends on the current screen;
     * until the first navigation the screen is the root folder.
     */
    internal var telaAtual: Screen = Screen.Folder("")
        set(value) {
            field = value
            publicaEditando()
        }
    /** Link de clone lido por fora do app. */
    internal var cloneLink by mutableStateOf<CloneLink?>(null)
    /** QR de pareamento de sync lido por fora do app. */
    internal var syncPairQr by mutableStateOf<String?>(null)
    /**
     * Kept as one lambda instance so onDestroy can tell, by identity, whether EditingNow.onChange
     * still points at this Activity's callback.
     */
    private val aoEditar: () -> Unit = { publicaEditando() }

    /** Se a trava do app está fechada agora. */
    internal var travado by mutableStateOf(false)
    /** Quem está aguardando o fim da verificação, para fazer só o que ela liberou. */
    private var aoVerificar: ((Boolean) -> Unit)? = null
    /** A sessão voltou travada do 2º plano: pede a verificação no [onResume]. */
    private var pedirAoVoltar = false

    /**
     * Registered as a field because activity result launchers must be registered before the
     * Activity is started; RESULT_OK from the credential screen counts as a successful
     * verification.
     */
    private val credencial = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { fimDaVerificacao(it.resultCode == RESULT_OK) }

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped before super, so every resource the Activity reads already
        // uses the app's configuration.
        super.attachBaseContext(withAppConfiguration(newBase))
    }

    /** Liga ou desliga FLAG_SECURE na janela, que bloqueia capturas de tela. */
    private fun aplicaTelaProtegida(on: Boolean) {
        if (on) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /**
     * The old settings are read before saving so each flag can be compared, and only flags that
     * changed trigger work.
     */
    internal fun aplicaConfig(novo: AppSettings) {
        val antigo = AppSettingsStore.current
        AppSettingsStore.save(this, novo)
        if (novo.secureScreen != antigo.secureScreen) aplicaTelaProtegida(novo.secureScreen)
        if (novo.appLock != antigo.appLock) aplicaMiniatura(novo.appLock)
        // A chave dos grandes sob demanda mudou: reconcilia.
        if (novo.onDemandLarge != antigo.onDemandLarge) {
            // Runs in a coroutine because aplicaConfigLarge suspends; it is not awaited, so the
            // settings are already saved when it starts.
            lifecycleScope.launch { ApplyConfigBlock(novo).execute() }
        }
        // Recreating the Activity rebuilds the composition, which recomputes the color scheme from
        // the saved theme; this comes last so the earlier steps run first.
        if (novo.theme != antigo.theme || novo.dynamicColor != antigo.dynamicColor) recreate()
    }

    private fun verifica(depois: (Boolean) -> Unit) {
        // While a verification is running, a second request is dropped: its callback is never
        // stored or called, and the first caller keeps its slot.
        if (AppLock.session.authenticating) return
        aoVerificar = depois
        AppLock.session.authStarted()
        // Both paths end in fimDaVerificacao: either the system credential screen answers through
        // credencial, or AppLock reports the result directly.
        AppLock.authenticate(this, getString(R.string.unlock_title),
            { credencial.launch(it) }, { fimDaVerificacao(it) })
    }

    private fun fimDaVerificacao(ok: Boolean) {
        AppLock.session.authEnded(ok)
        val depois = aoVerificar
        // The slot is cleared before the callback runs, so a callback that starts a new
        // verification does not have its own callback wiped.
        aoVerificar = null
        depois?.invoke(ok)
        atualizaTrava()
    }

    private fun atualizaTrava() {
        // Recomputed from the session and the appLock setting after every verification and every
        // return to the foreground.
        travado = AppLock.session.isLocked(AppSettingsStore.current.appLock)
        // Travado: esconde o teclado e tira o foco do campo em edição.
        if (travado) {
            // Only a focused view is touched; when nothing has focus, nothing changes.
            currentFocus?.let {
                getSystemService(InputMethodManager::class.java)
                    ?.hideSoftInputFromWindow(it.windowToken, 0)
                it.clearFocus()
            }
        }
    }

    internal fun destranca() {
        // With no device screen lock there is no way to verify, so the session is marked
        // successful and the lock opens without a prompt.
        if (!AppLock.available(this)) {
            AppLock.session.authEnded(true)
            atualizaTrava()
            return
        }
        // The empty callback is enough, because fimDaVerificacao already refreshes travado.
        verifica { }
    }

    internal fun ligaBloqueio(on: Boolean) {
        val atual = AppSettingsStore.current
        // Turning the lock off needs no verification; turning it on needs a device screen lock and
        // a successful verification.
        if (!on) {
            aplicaConfig(atual.copy(appLock = false))
            return
        }
        if (!AppLock.available(this)) {
            Toast.makeText(this, R.string.app_lock_needs_screen_lock, Toast.LENGTH_LONG).show()
            return
        }
        // Inside the callback the settings are read again, since they may have changed while the
        // verification was open.
        verifica { ok ->
            if (ok) aplicaConfig(AppSettingsStore.current.copy(appLock = true))
        }
    }

    /** Esconde a miniatura em Recentes quando a trava está ligada (Android 13+). */
    private fun aplicaMiniatura(appLock: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setRecentsScreenshotEnabled(!appLock)
        }
    }

    internal fun trocaIdioma(tag: String) {
        val novo = AppSettingsStore.current.copy(language = tag)
        AppSettingsStore.save(this, novo)
        // On API 33 and above the locale is applied through AppLocales; below that, recreate runs
        // attachBaseContext again with the newly saved language.
        if (Build.VERSION.SDK_INT >= 33) AppLocales.set(this, tag)
        else recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        aplicaTelaProtegida(AppSettingsStore.current.secureScreen)
        aplicaMiniatura(AppSettingsStore.current.appLock)
        // Runs in the background and is not awaited, so the content is set up before the seed
        // install finishes.
        lifecycleScope.launch { BaseSeed.install() }

        // The lock state is computed before setContent, so the first frame already knows whether
        // to show the lock.
        atualizaTrava()
        // These static strings are overwritten on each creation from the current resources, so
        // they follow language changes.
        Vault.embedCanvas = getString(R.string.embed_canvas_card)
        Vault.embedBase = getString(R.string.embed_base_card)

        // Primeira vez só quando a Activity não vem de estado salvo.
        primeiraVez = savedInstanceState == null

        EditingNow.onChange = aoEditar
        // Measurement is on only in debuggable builds.
        MarkdownHighlight.measure = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        if (savedInstanceState == null) {
            // Read only on a fresh start, so a recreated Activity does not reopen the original
            // intent's request or link.
            pedido.value = intent?.getStringExtra("abrir")
            // Um link que abriu a Activity chega por aqui; onNewIntent não o recebe.
            intent?.data?.let { leLink(it.toString()) }
        }
        enableEdgeToEdge()
        setContent {
            val theme = AppSettingsStore.current
            val dark = when (theme.theme) {
                ThemeMode.System -> isSystemInDarkTheme()
                ThemeMode.Light -> false
                ThemeMode.Dark -> true
            }
            // Cor dinâmica só existe no Android 12+.
            val dynamic = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && theme.dynamicColor
            val colors = when {
                // Example: dynamic color on, Android 12 and dark theme gives the dynamic dark
                // scheme; on Android 11 the same settings fall back to darkColorScheme.
                dynamic && dark -> dynamicDarkColorScheme(this)
                dynamic -> dynamicLightColorScheme(this)
                dark -> darkColorScheme()
                else -> lightColorScheme()
            }
            // Recalcula o estilo da página só quando o esquema ou o modo escuro mudam.
            val page = remember(colors, dark) {
                PageStyle(
                    dark,
                    colors.background.toArgb(),
                    colors.onBackground.toArgb(),
                )
            }
            MaterialTheme(colorScheme = colors) {
                themeContent(this@MainActivity, page)
            }
        }
    }

    override fun onDestroy() {
        canal.destroy()
        // The callback is cleared only if it is still this instance's; if another instance has
        // installed its own, it is left alone.
        if (EditingNow.onChange === aoEditar) EditingNow.onChange = null
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Volta do 2º plano: a sessão decide se o prazo da trava venceu.
        val s = AppSettingsStore.current
        AppLock.session.cameBack(SystemClock.elapsedRealtime(), s.appLock, s.lockAfter)
        atualizaTrava()
        // Asks only when locked and no verification is in progress; returning from the credential
        // screen also passes through onStart, and that must not open a second prompt.
        pedirAoVoltar = travado && !AppLock.session.authenticating
        canal.foreground(true)
    }

    override fun onResume() {
        super.onResume()
        if (pedirAoVoltar) {
            pedirAoVoltar = false
            // The prompt waits until onResume, when the Activity is in the foreground.
            destranca()
        }
        // Runs on every resume, including the one right after the prompt; autoSync returns early
        // with no vault, with a note open or when auto-sync is not allowed.
        autoSync()
    }

    /** Avisa a área de transferência sensível das trocas de foco da janela. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        SensitiveClipboard.onFocus(this, hasFocus)
    }

    override fun onStop() {
        // A configuration change, such as a rotation, does not count as going to the background,
        // so the lock delay does not start.
        if (!isChangingConfigurations) {
            AppLock.session.wentToBackground(SystemClock.elapsedRealtime())
        }
        // Grava o que ainda está pendente antes de sair de cena.
        NoteWrites.flushAllBlocking()
        if (!isChangingConfigurations) {
            // Só de verdade sai de foreground; rotação não oscila o canal.
            canal.foreground(false)
            // Both tasks run on BackgroundSync.scope with the application context, so they can
            // finish after the Activity is gone.
            syncInBackground()
            publishSnapshot()
        }
        super.onStop()
    }

    private fun publishSnapshot() {
        val v = vault ?: return
        val app = applicationContext
        // The vault is captured now; a later change of vault does not affect this snapshot.
        BackgroundSync.scope.launch { publishSnapshot(app, v) }
    }

    /** Sync da nuvem em segundo plano ao sair do app. */
    private fun syncInBackground() {
        val v = vault ?: return
        if (!AppSettingsStore.autoSyncAllowed(this)) return
        // The protected notes and the request are captured on the main thread while telaAtual
        // still shows what the user had open.
        val guarda = protegido()
        val app = applicationContext
        val request = CloudAutoSync.request(app)
        BackgroundSync.scope.launch {
            syncInBackground(guarda, v, app, request)
        }
    }

    /** As notas que o sync não pode sobrescrever: a tela atual, a nota em edição
     *  e as sessões de nota abertas. */
    internal fun protegido(): String =
        SyncKeep.of(telaAtual, EditingNow.path(), NoteSessions::isOpen)

    /** Publica no vault quais notas este celular está editando agora. */
    private fun publicaEditando() {
        val v = vault ?: return
        // A failure to write the editing marker is ignored.
        runCatching { v.setEditing(protegido()) }
    }

    /** Se a tela atual é uma nota aberta. */
    internal fun emNota(): Boolean = telaAtual is Screen.Note || telaAtual is Screen.NewNote
            || telaAtual is Screen.Secure || telaAtual is Screen.Code

    /** Sync automático ao voltar ao foreground; com nota aberta não roda. */
    internal fun autoSync(atraso: Long = 0) {
        val v = vault ?: return
        if (emNota() || !AppSettingsStore.autoSyncAllowed(this)) return
        // The delay is handed to the task unchanged; the default of zero syncs without waiting.
        lifecycleScope.launch { AutoSyncBlock(atraso, this@MainActivity, v).execute() }
    }

    /** O botão de sync: repositório git e/ou nuvem, o caminho que couber. */
    internal fun syncByHand(only: SyncKind? = null, puxou: Boolean = false) {
        val v = vault ?: return
        // The pull indicator is set before the coroutine starts and cleared in finally, so it goes
        // away even on an error or cancellation.
        if (puxou) puxando = true
        lifecycleScope.launch {
            try {
                // Espera as escritas pendentes antes de sincronizar.
                NoteWrites.awaitAll()
                NoteSessions.awaitAll()
                // If the git info can't be read, the vault is treated as having no repository.
                val git = runCatching { v.gitInfo().repo }.getOrDefault(false)
                val nuvem = CloudAutoSync.linked(this@MainActivity, v)
                val alvos = ManualSync.targets(git, nuvem, only)
                // The "nothing set up" toast appears only when no specific kind was asked for; a
                // request limited to one kind with no targets ends silently.
                if (alvos.isEmpty() && only == null) {
                    toast(this@MainActivity.getString(R.string.sync_nothing_set_up))
                }
                if (SyncKind.Git in alvos) {
                    // A failed git sync gives null and shows no toast; tellGit decides which
                    // successful results are worth a summary.
                    runCatching { v.gitSync(this@MainActivity, protegido()) }.getOrNull()
                        ?.takeIf(ManualSync::tellGit)
                        ?.let {
                            Toast.makeText(this@MainActivity, syncSummary(this@MainActivity, it), Toast.LENGTH_LONG)
                                .show()
                        }
                }
                // The cloud step runs only if the vault is still the same object after the git
                // step.
                if (SyncKind.Cloud in alvos && this@MainActivity.vault === v) cloudSync(v)
            } finally {
                if (puxou) puxando = false
                rev.intValue++ // a árvore/resumo relê com o que acabou de baixar
            }
        }
    }

    /**
     * Roda o sync da nuvem do cofre [v] e devolve o código do resultado, ou null
     * se o cofre mudou ou o sync falhou. Conflitos viram um toast.
     */
    private suspend fun cloudSync(v: Vault): String? {
        // Espera as escritas pendentes antes de sincronizar.
        NoteWrites.awaitAll()
        NoteSessions.awaitAll()
        // The vault may be replaced during the waits above; in that case this stale sync is
        // skipped.
        if (vault !== v) return null // o cofre mudou durante a espera
        // The log is read before the run so a change in the log alone, with no incoming files or
        // conflicts, still bumps rev.
        val antes = CloudSyncLog.read(this, v.id)
        // An exception from the run is swallowed and turned into null, like a changed vault.
        val rep = runCatching { CloudAutoSync.run(this, v, CloudAutoSync.request(this)) }
            .getOrNull() ?: return null
        if (rep.incoming > 0 || rep.conflicts.isNotEmpty()
            || CloudSyncLog.read(this, v.id).changedFrom(antes)
        ) rev.intValue++ // a aba de Sync relê com a permuta
        // Avisa as notas protegidas de que o arquivo mudou por fora.
        if (rep.incoming > 0 || rep.conflicts.isNotEmpty()) {
            // Only the protected notes get the external-edit notice, and only when something came
            // in or conflicted.
            protegido().takeIf { it.isNotEmpty() }?.let { ExternalEdits.changed(v.writeKey(it)) }
        }
        if (rep.conflicts.isNotEmpty()) {
            val msg = cloudConflictsText(this, rep.conflicts)
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
        return rep.code
    }

    /** Abre a ajuda na seção pedida. */
    fun requestHelp(section: String) { pedido.value = "*ajuda:$section" }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later reads of intent see this one, not the intent
        // that first started the Activity.
        setIntent(intent)
        intent.getStringExtra("abrir")?.let { pedido.value = it }
        // Com a Activity já aberta, o link de fora chega aqui.
        intent.data?.let { leLink(it.toString()) }
        // Shares reach this Activity here while it is already open.
        handleShare(intent)
    }

    /** Reconhece um link recebido: primeiro o pareamento de sync, depois o clone,
     *  porque o [parseCloneLink] recusaria o par. */
    internal fun leLink(raw: String): Boolean {
        // Pairing is checked first; example: a pairing QR text never reaches parseCloneLink, which
        // would reject it.
        if (CloudPairing.looksLikePair(raw)) {
            syncPairQr = raw.trim()
            return true
        }
        // When neither form matches, cloneLink keeps its old value and the result is false.
        cloneLink = parseCloneLink(raw) ?: return false
        return true
    }

    /** Recebe o que outro app compartilhou: arquivos ou texto. */
    internal fun handleShare(intent: Intent?) {
        val action = intent?.action
        // Only SEND and SEND_MULTIPLE are handled; without an open vault the share is dropped with
        // no message.
        if (intent == null || action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) return
        val v = vault ?: return

        // Arquivos compartilhados têm prioridade sobre o texto.
        val streams = intentStreams(intent)
        if (streams.isNotEmpty()) {
            lifecycleScope.launch { ShareFilesBlock(streams, this@MainActivity, v).execute() }
            // The action is cleared so this same intent is not imported again if it is handled a
            // second time.
            intent.action = null
            return
        }

        // A null route means there is nothing to file, and the method returns without touching the
        // action.
        val alvo = ShareRules.route(
            subject = intent.getStringExtra(Intent.EXTRA_SUBJECT),
            text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString(),
            stamp = NoteName.stamp(LocalDateTime.now()),
        ) ?: return
        lifecycleScope.launch { handleShareResult(alvo, v) }
        intent.action = null // evita recriar a nota a cada rotação
    }

    /** Os stream(s) do intent, do jeito que o app de origem os empilhou. */
    private fun intentStreams(intent: Intent): List<Uri> =
        if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            (if (Build.VERSION.SDK_INT >= 33)
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            else @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
                ?: emptyList()
        } else {
            // listOfNotNull turns a missing single stream into an empty list, so the caller falls
            // through to the text.
            listOfNotNull(
                if (Build.VERSION.SDK_INT >= 33)
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM),
            )
        }

    /** Nome de exibição do arquivo (para achar igual e não duplicar). */
    internal fun displayName(uri: Uri): String? = runCatching {
        // Gives null when the query throws, returns no cursor or the cursor has no first row.
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull()

    /**
     * A null message shows an empty toast.
     */
    internal fun toast(msg: String?) = Toast.makeText(this, msg ?: "", Toast.LENGTH_SHORT).show()
}
