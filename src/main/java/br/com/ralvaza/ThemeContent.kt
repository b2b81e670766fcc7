/*
 * The Compose root of MainActivity. It holds the navigation stack (saved through ScreenStackSaver),
 * the open vault, the current space and the start-up state, runs startupFlow once, hands pending
 * requests to runRequest, and draws MainScreen with TelaRenderer for each screen. Back pops the
 * stack; a tab rebuilds it through Nav.select (the tab's root over Home's). While the app lock is
 * closed, only the lock screen shows.
 */
package br.com.ralvaza

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch

@Composable
internal fun themeContent(activity: MainActivity, page: PageStyle) {
    val scope = rememberCoroutineScope()
    val pilha = rememberSaveable(saver = ScreenStackSaver) { androidx.compose.runtime.mutableStateListOf<Screen>(Screen.Folder("")) }
    if (pilha.isEmpty()) pilha.add(Screen.Folder(""))
    val estados = rememberSaveableStateHolder()
    val vault = remember { mutableStateOf<Vault?>(null) }
    val espaco = remember { mutableStateOf(Spaces.current(activity)) }
    val boasVindas = remember { mutableStateOf(false) }
    val erro = remember { mutableStateOf<String?>(null) }
    val lembreteNuvem = remember { mutableStateOf<CloudReminderKind?>(null) }
    val trocadaEm = remember { mutableStateOf(0L) }
    val busca = remember { mutableStateOf("") }
    val captura = remember { mutableStateOf<String?>(null) }
    val sobre = remember { mutableStateOf(false) }
    val licencas = remember { mutableStateOf(false) }
    val gravarPedido = remember { mutableStateOf(false) }
    val pedeAviso = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    val screen = pilha.last()
    LaunchedEffect(screen) { activity.setScreen(screen) }

    val abrir: (Screen) -> Unit = { s -> if (pilha.lastOrNull() != s) pilha.add(s) }
    val abrirDaLista: (Screen) -> Unit = { s ->
        val nova = Panes.openFromList(pilha.toList(), s)
        pilha.clear(); pilha.addAll(nova)
    }
    val voltar: () -> Unit = { if (pilha.size > 1) pilha.removeAt(pilha.lastIndex) else activity.finish() }
    val irPara: (Tab) -> Unit = { t ->
        val nova = Nav.select(pilha.toList(), t)
        pilha.clear(); pilha.addAll(nova)
    }
    // No QR reader exists in the app; the request says so.
    val lerQr: () -> Unit = { Toast.makeText(activity, R.string.qr_unavailable, Toast.LENGTH_LONG).show() }
    val trocar: (String) -> Unit = { id ->
        scope.launch { trocarTela(activity, pilha, boasVindas, vault, espaco, estados, erro, id) }
    }
    val removerEspaco: (String) -> Unit = { id ->
        scope.launch { RemoverEspaco(id, activity, pilha, espaco, boasVindas, vault, estados, erro).run() }
    }
    // Recording needs the microphone: without it, the permission is asked first.
    val gravarEm = remember { mutableStateOf("") }
    val pedeMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) RecordingService.start(activity, gravarEm.value) else activity.toast(activity.getString(R.string.mic_denied))
    }
    val gravar: (String) -> Unit = { rel ->
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            RecordingService.start(activity, rel)
        } else {
            gravarEm.value = rel
            pedeMic.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    BackHandler(enabled = pilha.size > 1) { voltar() }

    LaunchedEffect(Unit) {
        startupFlow(activity, scope, espaco, boasVindas, vault, lembreteNuvem, trocadaEm, pedeAviso, erro)
    }
    val pedido = activity.pedido.value
    LaunchedEffect(pedido, vault.value) {
        activity.runRequest(pedido, abrir, scope, vault, busca, captura, sobre, gravarPedido)
    }
    LaunchedEffect(gravarPedido.value, vault.value) { gravarPedidoCheck(gravar, gravarPedido, vault) }
    // A pairing link that reached the app opens Cloud, which pairs with it.
    LaunchedEffect(activity.syncPairQr, vault.value) { cloudRedirect(activity.syncPairQr, pilha, abrir, vault) }
    // A finished recording goes into its note once the vault is open and nothing is recording.
    LaunchedEffect(vault.value, RecordingService.state.value.recording) {
        syncPendingRecordings(activity, vault, RecordingService.state)
    }

    val renderer = TelaRenderer(estados, activity, gravar, vault.value, scope, voltar, page, trocar, lerQr,
        removerEspaco, espaco, busca)
    Surface(Modifier.fillMaxSize()) {
        if (activity.travado) {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.app_locked))
                Button(onClick = { activity.destranca() }) { Text(stringResource(R.string.unlock)) }
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                RecordingBar()
                // Under the bar, the screens leave out the status bar that it already covers.
                val gravando = RecordingService.state.value.recording
                Box(Modifier.weight(1f).consumeWindowInsets(if (gravando) WindowInsets.statusBars else WindowInsets(0))) {
                    MainScreen(activity, vault.value, scope, lerQr, pilha, screen, irPara, erro, boasVindas,
                        { t, cofre, ir -> renderer(t, cofre, ir) }, abrir, abrirDaLista)
                }
            }
            // *foto takes one camera photo into today's note (PhotoCapture) rather than a typed capture.
            captura.value?.let { c ->
                vault.value?.let { cofre ->
                    if (c == "*foto") PhotoCapture(cofre) { captura.value = null }
                    else CaptureDialog(cofre, task = c == "*captura-tarefa") { captura.value = null }
                }
            }
            // *sobre shows About over the screen; as in Settings, the licences replace it.
            if (sobre.value) AboutDialog(onDismiss = { sobre.value = false }, onLicenses = { sobre.value = false; licencas.value = true })
            if (licencas.value) NoticesDialog(onDismiss = { licencas.value = false })
            lembreteNuvem.value?.let { kind ->
                CloudReminderDialog(kind, trocadaEm.value) { lembreteNuvem.value = null }
            }
            activity.cloneLink?.let { link ->
                CloneDialog(link.url, link.name, link.access, author = link.author, authorEmail = link.email,
                    onDismiss = { activity.cloneLink = null }) { s ->
                    activity.cloneLink = null
                    trocar(s.id)
                }
            }
        }
    }
}
