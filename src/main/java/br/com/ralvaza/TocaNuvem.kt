/*
 * A tap on a file that lives only in the cloud. The gate decides first: no room on the device
 * ends in a toast, a large file on a metered network waits for the user's answer in
 * perguntaTarifada, and otherwise the file is fetched. While it downloads, baixando holds the
 * entry and opBaixar the operation that a cancel reaches. Once the file is here the list reloads
 * and the file opens.
 */
package br.com.ralvaza

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun tocaNuvem(
    ctx: Context,
    vault: Vault,
    relDir: String,
    scope: CoroutineScope,
    baixando: MutableState<Entry?>,
    opBaixar: MutableState<CloudOp?>,
    recarga: MutableIntState,
    onOpenNote: (String, Boolean) -> Unit,
    onOpenFile: (String) -> Unit,
    perguntaTarifada: MutableState<Entry?>,
    e: Entry,
) {
    // usableSpace is 0 when the folder cannot be read, which the gate reads as no room.
    when (CloudOnDemand.gate(e.size, CloudNet.meteredNow(ctx), vault.root.usableSpace)) {
        CloudOnDemand.Gate.NoSpace ->
            Toast.makeText(ctx, ctx.getString(R.string.cloud_fetch_no_space), Toast.LENGTH_LONG).show()
        CloudOnDemand.Gate.AskMetered -> perguntaTarifada.value = e
        CloudOnDemand.Gate.Go ->
            baixaNuvem(ctx, vault, relDir, scope, baixando, opBaixar, recarga, onOpenNote, onOpenFile, e)
    }
}

/** Baixa [e] sem perguntar mais nada; também é o "baixar assim mesmo" da rede medida. */
internal fun baixaNuvem(
    ctx: Context,
    vault: Vault,
    relDir: String,
    scope: CoroutineScope,
    baixando: MutableState<Entry?>,
    opBaixar: MutableState<CloudOp?>,
    recarga: MutableIntState,
    onOpenNote: (String, Boolean) -> Unit,
    onOpenFile: (String) -> Unit,
    e: Entry,
) {
    val op = CloudOp()
    baixando.value = e
    opBaixar.value = op
    scope.launch {
        val rel = join(relDir, e.name)
        val r = cloudSafe({ CloudFileResult("internal") }) { Cloud.fetch(ctx, vault, rel, op) }
        baixando.value = null
        opBaixar.value = null
        when (val o = CloudOnDemand.fetchOutcome(r.code)) {
            CloudOnDemand.Outcome.Done, CloudOnDemand.Outcome.Open -> {
                recarga.intValue++
                if (isNote(rel)) onOpenNote(rel, false) else onOpenFile(rel)
            }
            CloudOnDemand.Outcome.Cancelled -> {}
            else -> Toast.makeText(ctx, cloudFileText(ctx, o), Toast.LENGTH_LONG).show()
        }
    }
}

/** O texto de um download ou liberação que não deu certo. */
internal fun cloudFileText(ctx: Context, o: CloudOnDemand.Outcome): String = ctx.getString(
    when (o) {
        CloudOnDemand.Outcome.Gone -> R.string.cloud_fetch_gone
        CloudOnDemand.Outcome.NotLinked -> R.string.cloud_fetch_not_linked
        CloudOnDemand.Outcome.Newer -> R.string.cloud_fetch_newer
        CloudOnDemand.Outcome.Corrupt -> R.string.cloud_fetch_corrupt
        CloudOnDemand.Outcome.Local -> R.string.cloud_fetch_local
        CloudOnDemand.Outcome.Changed -> R.string.cloud_release_changed
        CloudOnDemand.Outcome.NotUploaded -> R.string.cloud_release_not_uploaded
        CloudOnDemand.Outcome.Network -> R.string.cloud_err_network
        else -> R.string.cloud_err_generic
    }
)
