/*
 * Automatic cloud reconciliation for a vault, plus setting up a local space that follows a cloud
 * space. run first checks that the vault's folder is linked to the current account, then brackets
 * Cloud.sync with SyncRunning started/finished and logs the result. follow picks or creates the
 * target space, links it through Cloud.follow, and removes a newly created space that ended up
 * unlinked.
 */
package br.com.ralvaza

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reconciliação por gatilho: espaço vinculado à nuvem → roda o mesmo sync
 * manual (Cloud.sync), com SyncRunning marcando o indicador. Falha nunca
 * bloqueia nada. Histórico por registro (CloudSyncLog).
 */
object CloudAutoSync {
    /** A pasta exata está vinculada à Conta atual. */
    suspend fun linked(ctx: Context, vault: Vault): Boolean = try {
        // Any exception while reading folder state yields false, so run skips automation instead
        // of failing.
        val state = Cloud.folderState(ctx, vault.root)
        state.linked && state.thisAccount
    } catch (e: Throwable) { false }

    /** Pedido de sync com o estado atual da rede (medida ou não). */
    fun request(ctx: Context, confirmRemovalKey: String = ""): CloudSyncRequest =
        CloudSyncRequest(CloudNet.meteredNow(ctx), confirmRemovalKey)

    /**
     * Reconcilia se vinculado à Conta atual.
     * null = não automatizar; result.fine = ok; senão falha.
     */
    suspend fun run(
        ctx: Context,
        vault: Vault,
        rq: CloudSyncRequest
    ): CloudSyncResult? {
        if (!linked(ctx, vault)) return null
        SyncRunning.started(SyncKind.Cloud)
        // Exceptions from Cloud.sync become an "internal" result, so SyncRunning.finished is still
        // reached and the failure is logged like any other; a cancellation is passed on.
        val r = try {
            Cloud.sync(ctx, vault, rq.metered, rq.confirmRemovalKey)
        } catch (e: CancellationException) {
            SyncRunning.finished(SyncKind.Cloud)
            throw e
        } catch (e: Throwable) {
            CloudSyncResult("internal")
        }
        SyncRunning.finished(SyncKind.Cloud)
        // Registra o resultado no histórico do espaço.
        CloudSyncLog.record(ctx, vault.id, r)
        return r
    }

    /**
     * Cria ou escolhe o Espaço local que segue o espaço da nuvem [cloud] e o vincula.
     */
    suspend fun follow(
        ctx: Context,
        cloud: CloudSpace,
        target: FollowTarget,
        fallbackName: String
    ): Pair<Space?, CloudSyncResult> {
        // Refused returns before any space is created, and an Existing id not found among
        // Spaces.all returns "invalid".
        val space = when (target) {
            is FollowTarget.Refused ->
                return null to CloudSyncResult("other_space")
            FollowTarget.NewSpace -> withContext(Dispatchers.IO) {
                Spaces.add(ctx, cloud.name.ifBlank { fallbackName })
            }
            is FollowTarget.Existing ->
                Spaces.all(ctx).firstOrNull { it.id == target.spaceId }
                    ?: return null to CloudSyncResult("invalid")
        }

        // Joining only applies to an existing space; a new space never joins.
        val join = target is FollowTarget.Existing && target.join
        val result = cloudSafe({ CloudSyncResult("internal") }) {
            Cloud.follow(
                ctx, cloud.id, Spaces.dir(ctx, space.id),
                join, CloudNet.meteredNow(ctx)
            )
        }
        // Um Espaço recém-criado cuja primeira sincronização falhou e que não ficou
        // vinculado é removido, para não ficar como resíduo.
        if (target == FollowTarget.NewSpace && !result.fine) {
            // The fallback is true, so when the link state cannot be read the new space is kept
            // rather than removed.
            val linked = cloudSafe({ true }) {
                Cloud.folderState(ctx, Spaces.dir(ctx, space.id)).linked
            }
            if (!linked) withContext(Dispatchers.IO) { Spaces.remove(ctx, space.id) }
        }
        // Unlike run, follow logs only successful results.
        if (result.fine) {
            CloudSyncLog.record(ctx, space.id, result)
        }
        return space to result
    }

}
