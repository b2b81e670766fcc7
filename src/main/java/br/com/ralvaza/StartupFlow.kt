/*
 * Runs the startup steps in a fixed order and returns nothing: results reach the UI only through
 * the MutableState arguments and calls on the activity. The first-run decision comes before the
 * vault is published, so boasVindas is already final when the cloud reminder gate reads it. The
 * reminder and sync tasks are launched on scope, so they keep running after this call returns.
 */
package br.com.ralvaza

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Abre o cofre, aplica a decisão da primeira vez (via FirstRun), entrega o cofre à atividade e dispara as medidas
// de teste ou o sync automático; por fim lança o lembrete da Nuvem e a tarefa de sync. Se o cofre não abre, grava o erro e para.
internal suspend fun startupFlow(
    activity: MainActivity,
    scope: CoroutineScope,
    espaco: MutableState<Space>,
    boasVindas: MutableState<Boolean>,
    v: MutableState<Vault?>,
    lembreteNuvem: MutableState<CloudReminderKind?>,
    trocadaEm: MutableState<Long>,
    pedeAviso: ManagedActivityResultLauncher<String, Boolean>,
    erro: MutableState<String?>,
) {
    // Any exception from Vault.open lands here, so v stays unset and no task is launched.
    val cofre = runCatching { Vault.open(activity) }
        .getOrElse {
            erro.value = it.message
            Log.e("RalvaZa", "vault", it)
            return
        }

    // Shared content is pending if a request is already held in pedido or the launching intent is
    // a single or multiple send.
    val lendoCompartilhado =
        activity.pedido.value != null ||
            activity.intent?.action == Intent.ACTION_SEND ||
            activity.intent?.action == Intent.ACTION_SEND_MULTIPLE
    // The earlier recorded choice is weighed with the space count, whether the current space id is
    // "vault", and whether the vault is empty.
    val escolhido = FirstRun.chosen(activity)
    when (
        FirstRun.decide(
            chosen = escolhido,
            spaces = Spaces.all(activity).size,
            currentIsStart = espaco.value.id == "vault",
            startEmpty = Vault.isEmpty(cofre),
            hasRequest = lendoCompartilhado,
        )
    ) {
        FirstRun.Decision.Show -> boasVindas.value = true // confirmação primeiro: não seeda nem marca a escolha
        FirstRun.Decision.SeedWelcome -> {
            runCatching { Vault.seedWelcome(activity, cofre) } // 1ª vez em silêncio: falha ignorada
            FirstRun.markChosen(activity)
        }
        // Only Show leaves the choice unmarked.
        FirstRun.Decision.Nothing -> FirstRun.markChosen(activity)
    }

    // The UI state and the activity receive the same opened vault.
    v.value = cofre
    activity.vault = cofre
    // handleShare runs after setVault, so the vault is in place when the intent is read.
    if (activity.primeiraVez) activity.handleShare(activity.intent)

    // Teste ponta-a-ponta só em build depurável, acionado pelo extra `clonar`; inerte sem o extra.
    // `am start -n .../.MainActivity --es clonar URL`.
    val depuravel = activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    val alvo = activity.intent.getStringExtra("clonar")
    when {
        depuravel && alvo != null -> {
            // The directory is wiped first, so the file count reflects only this run.
            val base = java.io.File(activity.cacheDir, "clone-teste").also { it.deleteRecursively() }
            // A failed clone becomes a null res, so the log and toast print null fields but still
            // report the count.
            val res = runCatching { cofre.testClone(alvo, base.absolutePath) }.getOrNull()
            // Files inside .git directories are left out of the count.
            val n = base.walkTopDown().count { it.isFile && "/.git/" !in it.path }
            Log.i("RalvaZa", "clone: ok=${res?.ok} arquivos=$n ${res?.errorCode} ${res?.error}")
            Toast.makeText(activity, "clone: ok=${res?.ok} arquivos=$n", Toast.LENGTH_LONG).show()
        }
        // Medida do editor: `am start … --ei medir N` (padrão 5000) → mede; a falha é logada.
        // Inerte sem o extra.
        depuravel && activity.intent.hasExtra("medir") ->
            runCatching { Benchmark.run(activity, activity.intent.getIntExtra("medir", 5000)) }
                .onFailure { Log.e("RalvaZa", "medida falhou", it) }
        else ->
            activity.autoSync()
    }
    // Lembrete da Nuvem: só sem a tela de boas-vindas, com possível conta e se o aviso ainda pode ser reivindicado.
    if (!boasVindas.value && Cloud.mayHaveAccount(activity) && CloudReminderPrompt.claim()) {
        // claim is reached only when the first two conditions hold, because && short-circuits.
        scope.launch { reminderCloudCheck(activity, lembreteNuvem, trocadaEm) }
    }
    // The sync task starts whenever the vault opened, whichever branch ran above.
    scope.launch { notificationPermissionCheck(pedeAviso, activity, cofre) }
}
