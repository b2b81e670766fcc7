/*
 * Provides three ways to start a quick capture: a composable that takes one camera photo and adds
 * it to today's note, a request asking the launcher to pin a capture shortcut, and a request
 * asking the system to add the capture tile to quick settings. The photo flow runs in a fixed
 * order. The LaunchedEffect creates a temp file, stores its path in saveable state and opens the
 * camera through a FileProvider URI. The result callback then reads that path back, imports the
 * file through ExternalEdits.intoToday, deletes it and calls onDone. Each branch ends in onDone.
 * CaptureEntry builds the intent all of them start the capture with, and the task line of a
 * captured task.
 */
package br.com.ralvaza

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.time.LocalDateTime

/** Entrada da captura rápida: atalho, bloco das ações rápidas e widget abrem o app nela. */
object CaptureEntry {
    /** Abre o app direto no diálogo de captura. */
    fun intent(ctx: Context): Intent = Intent(ctx, MainActivity::class.java)
        .setAction(Intent.ACTION_VIEW)
        .putExtra("abrir", "*captura")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    /** StatusBarManager.requestAddTileService existe a partir da API 33. */
    fun canAskToAddTile(sdk: Int): Boolean = sdk >= 33

    /** A partir da API 34, o bloco só abre atividades por PendingIntent. */
    fun tileUsesPendingIntent(sdk: Int): Boolean = sdk >= 34

    /** Linha de tarefa com o texto (já com o prazo que o núcleo achou). */
    fun taskLine(text: String): String = "- [ ] " + text.trim()
}

/**
 * Abre a câmera assim que entra na composição e, com a foto tirada, a guarda na
 * nota de hoje; [onDone] é chamado ao fim, com ou sem foto.
 */
@Composable
internal fun PhotoCapture(vault: Vault, onDone: () -> Unit) {
    val ctx = LocalContext.current
    // Caminho da foto em andamento; sobrevive à recriação da atividade pela câmera.
    var pendente by rememberSaveable { mutableStateOf<String?>(null) }
    // Garante que a câmera só é pedida uma vez, mesmo após recriação.
    var pediu by rememberSaveable { mutableStateOf(false) }
    // The callback finds the file through pendente rather than the URI, because only that path
    // survives recreation. pendente is cleared at once so that a later result cannot reuse the
    // file.
    val tira = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val foto = pendente?.let { File(it) }
        pendente = null
        // An empty file is treated like a cancelled camera, and the else branch deletes any
        // leftover file.
        if (foto != null && ok && foto.length() != 0L) {
            // The temp file is deleted and onDone runs after either toast, whether the import
            // succeeded or failed.
            NoteSessions.launch {
                runCatching {
                    ExternalEdits.intoToday(vault) {
                        FileInputStream(foto).use { vault.captureFile(it, foto.name) }
                    }
                }.onSuccess {
                    Toast.makeText(ctx, R.string.captured, Toast.LENGTH_SHORT).show()
                }.onFailure {
                    Toast.makeText(ctx, fileOpError(ctx, it), Toast.LENGTH_LONG).show()
                }
                foto.delete()
                onDone()
            }
        } else {
            foto?.delete()
            onDone()
        }
    }
    LaunchedEffect(Unit) {
        // pediu comes back as true after recreation, so the rerun effect does not open a second
        // camera.
        if (pediu) return@LaunchedEffect
        pediu = true
        val foto = CameraCapture.tempFile(ctx.cacheDir, LocalDateTime.now())
        // The path is saved before the launch so the callback can still find it if the activity is
        // recreated while the camera is open.
        pendente = foto.path
        // If the launch throws, no result will arrive, so the file is deleted and onDone is called
        // here instead.
        runCatching {
            tira.launch(FileProvider.getUriForFile(ctx, NoteShare.authority(ctx), foto))
        }.onFailure {
            foto.delete()
            Toast.makeText(ctx, R.string.camera_unavailable, Toast.LENGTH_LONG).show()
            onDone()
        }
    }
}

/** Pede ao launcher que fixe um atalho de captura rápida; false se não houver suporte. */
fun pinCaptureShortcut(ctx: Context): Boolean {
    // Returns false when there is no service or no pin support; otherwise returns what
    // requestPinShortcut reports.
    val sm = ctx.getSystemService(ShortcutManager::class.java) ?: return false
    if (!sm.isRequestPinShortcutSupported) return false
    // The fixed id makes repeated requests refer to the same shortcut.
    val info = ShortcutInfo.Builder(ctx, "captura_fixa")
        .setShortLabel(ctx.getString(R.string.quick_capture))
        .setIcon(Icon.createWithResource(ctx, R.mipmap.ic_launcher))
        .setIntent(CaptureEntry.intent(ctx))
        .build()
    return sm.requestPinShortcut(info, null)
}

/** Pede ao sistema que inclua o bloco de captura nas ações rápidas. */
fun askToAddCaptureTile(ctx: Context) {
    // On unsupported SDKs, or without the service, nothing happens and the user gets no feedback.
    if (!CaptureEntry.canAskToAddTile(Build.VERSION.SDK_INT)) return
    val sbm = ctx.getSystemService(StatusBarManager::class.java) ?: return
    sbm.requestAddTileService(
        ComponentName(ctx, CaptureTile::class.java),
        ctx.getString(R.string.quick_capture),
        Icon.createWithResource(ctx, R.drawable.tb_bolt),
        ctx.mainExecutor,
    ) { result ->
        if (result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED) {
            // Results below 1000, other than already added, show no toast.
            Toast.makeText(ctx, R.string.tile_already_added, Toast.LENGTH_LONG).show()
        } else if (result >= 1000) {
            // Códigos a partir de 1000 são erros do pedido.
            Toast.makeText(ctx, R.string.tile_add_manually, Toast.LENGTH_LONG).show()
        }
    }
}
