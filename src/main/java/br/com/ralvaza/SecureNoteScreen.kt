/*
 * Shows a secure note that stays locked until a passphrase decrypts it, then offers a reading tab
 * and an editing tab. A `null` in `texto` means the note is still locked, and every branch of the
 * layout depends on it. Opening goes through `abrir`, which waits for pending writes, calls
 * `vault.secureRead` and, on success, stores the passphrase in `SecureSession`. Because of that,
 * later opens in the same session and every save use the stored passphrase. The reading tab
 * renders HTML asynchronously into `html` and shows it in a WebView, and the editing tab saves
 * through `vault.secureWrite`.
 */
package br.com.ralvaza

import android.webkit.WebView
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Nota segura: abre pedindo a frase e mostra o texto para leitura ou
 * edição. A frase de uma abertura real fica na sessão para as próximas
 * do app. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SecureNoteScreen(
    vault: Vault, relPath: String, page: PageStyle,
    onBack: () -> Unit, onWikiLink: (String, String) -> Unit,
    onOpenFile: (String) -> Unit,
) {
    // The decrypted text is keyed by `relPath`, so opening another note starts locked again until
    // a decrypt succeeds.
    var texto by remember(relPath) { mutableStateOf<String?>(null) }
    var frase by remember { mutableStateOf("") }
    // This is true only after a failed open that was not silent, and a successful open sets it
    // back to false.
    var errou by remember { mutableStateOf(false) }
    // Abas: 0 edita no MarkdownEditor, 1 mostra a leitura; a edição
    // reescreve recifrada com a mesma frase da sessão.
    var aba by remember(relPath) { mutableIntStateOf(1) }
    // HTML renderizado fica em estado: a renderização é assíncrona.
    var html by remember(relPath) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val larguraTela = LocalConfiguration.current.screenWidthDp
    val ctxApp = LocalContext.current
    val densidade = LocalDensity.current.density
    val estadoEdicao = rememberEditorState(relPath)
    val alvos = rememberLinkTargets(
        vault, relPath, relPath, relPath.substringBeforeLast('/', ""))

    // When the session already holds a passphrase, this tries it once per note without prompting,
    // and a failure leaves the prompt showing with no error.
    LaunchedEffect(relPath) {
        if (SecureSession.passphrase.isNotEmpty())
            abrir(scope, vault, relPath, { texto = it }, { errou = it },
                SecureSession.passphrase, silencioso = true)
    }
    // Renderiza o HTML só com a aba de leitura ativa e o texto aberto.
    LaunchedEffect(relPath, aba, texto, page, larguraTela) {
        // The local copy lets the null check smart-cast. When the editing tab is active or the
        // note is locked, nothing is rendered and `html` keeps its last value.
        val conteudo = texto
        if (aba != 1 || conteudo == null) return@LaunchedEffect
        // Any render failure still yields HTML, shown as a paragraph holding the exception
        // message, so the reading tab never stays on the loading screen after a failure.
        html = try {
            // The width passed is the screen width minus 32 dp, for example 360 becomes 328,
            // together with the screen density.
            vault.textHtml(
                relPath, conteudo, page,
                larguraTela - 32, densidade)
        } catch (t: Throwable) {
            "<p>${t.message}</p>"
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { DisplayTitle(relPath.substringAfterLast('/')) },
                navigationIcon = { BackAction(onBack) },
                actions = {
                    if (texto != null) {
                        // The undo and redo buttons appear only on the editing tab. The other
                        // button always switches to the tab that is not showing.
                        if (aba == 0) UndoRedoActions(estadoEdicao)
                        if (aba == 0) IconAction(
                            R.drawable.tb_eye, stringResource(R.string.read), onClick = { aba = 1 })
                        else IconAction(
                            R.drawable.tb_pencil, stringResource(R.string.edit), onClick = { aba = 0 })
                    }
                },
            )
        },
    ) { pad ->
        val aberto = texto
        // This is the locked state: an explanation, a masked single-line field, the error line and
        // the open button.
        if (aberto == null) {
            Column(
                Modifier.fillMaxSize().padding(pad).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(stringResource(R.string.secure_explain))
                OutlinedTextField(
                    value = frase, onValueChange = { frase = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Frase") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true)
                if (errou) Text(
                    stringResource(R.string.secure_wrong),
                    color = MaterialTheme.colorScheme.error)
                // The button passes the typed phrase and is enabled only when that phrase is not
                // empty.
                Button({ abrir(scope, vault, relPath,
                               { texto = it }, { errou = it }, frase) },
                       Modifier.fillMaxWidth(),
                       enabled = frase.isNotEmpty()) { Text(stringResource(R.string.secure_open)) }
            }
        } else if (aba == 0) {
            // The save lambda captures the session passphrase once per composition. After any
            // successful open, that is the phrase that decrypted the note, so saves re-encrypt
            // with it.
            val frasePasse = SecureSession.passphrase
            MarkdownEditor(
                text = aberto,
                dark = page.dark,
                relPath = vault.writeKey(relPath),
                modifier = Modifier.fillMaxSize().padding(pad),
                onText = { texto = it },
                onSaveRequest = { atual ->
                    val conflito = vault.secureWrite(relPath, atual, frasePasse)
                    if (conflito.isNotEmpty())
                        withContext(Dispatchers.Main) { Toast.makeText(
                            ctxApp, cloudConflictsText(ctxApp, listOf(conflito)),
                            Toast.LENGTH_LONG).show() }
                },
                state = estadoEdicao,
                linkTargets = alvos,
            )
        } else {
            val preparado = html
            // Until the first render finishes, a loading screen shows. `update` reloads the
            // WebView whenever `preparado` changes.
            if (preparado == null) LoadingScreen()
            else AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        setBackgroundColor(page.background)
                        // Link targets that are notes open with their anchor, and every other
                        // target opens as a file.
                        webViewClient = NoteWebViewClient(relPath) { alvo, ancora ->
                            if (isNote(alvo)) onWikiLink(alvo, ancora)
                            else onOpenFile(alvo)
                        }
                        settings.textZoom = AppSettingsStore.webTextZoom(ctx)
                    }
                },
                modifier = Modifier.fillMaxSize().padding(pad),
                update = {
                    it.loadDataWithBaseURL(
                        noteBaseUrl(relPath, ""), preparado, "text/html", "UTF-8", null)
                },
            )
        }
    }
}

/**
 * This launches in the caller's scope and returns the `Job`. The `silencioso` flag only stops a
 * failure from raising the error flag.
 */
private fun abrir(
    scope: CoroutineScope, vault: Vault, relPath: String,
    onOk: (String) -> Unit, onErro: (Boolean) -> Unit, frase: String,
    silencioso: Boolean = false,
) = scope.launch {
    // A decifragem deve enxergar o ultimo rascunho gravado pelo editor.
    NoteWrites.await(vault.writeKey(relPath))
    // `runCatching` turns any exception from the read, including a wrong phrase, into the failure
    // branch.
    runCatching { vault.secureRead(relPath, frase) }
        .onSuccess {
            // The passphrase is stored in the session only after a successful decrypt, so a wrong
            // phrase never replaces a working one.
            onOk(it); SecureSession.passphrase = frase; onErro(false)
        }
        .onFailure { if (!silencioso) onErro(true) }
}
