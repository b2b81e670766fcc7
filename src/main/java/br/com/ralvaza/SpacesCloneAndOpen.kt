/*
 * Clones a repository into a new space for the clone dialog. Empty credentials mean the stored
 * account of the URL's host (or the legacy pair, or none) is used. A refused clone removes the
 * space it made and throws CloneFailure with the message for its error code; friendlyCloneError
 * turns an unknown code's text, or any other exception, into a message.
 */
package br.com.ralvaza

import android.content.Context

/** Clona [url] num espaço novo chamado [name] e devolve o espaço. */
internal suspend fun Spaces.cloneAndOpen(
    ctx: Context, url: String, name: String, user: String, secret: String,
): Space {
    // Sem credenciais digitadas: as da conta do host, se houver.
    val (u, t) = if (user.isEmpty() && secret.isEmpty()) Accounts.credentialsFor(ctx, url) else user to secret
    val nome = name.trim().ifEmpty { nameFromUrl(url) }
    val (space, r) = Vault.cloneSpace(ctx, url = url, name = nome, user = u, token = t)
    if (r.ok) return space
    // O espaço criado para o clone não fica na lista.
    remove(ctx, space.id)
    val resId = when (r.errorCode) {
        "no-remote" -> R.string.err_no_remote
        "rejected" -> R.string.err_rejected
        "auth" -> R.string.err_auth
        "not-empty" -> R.string.err_not_empty
        "network" -> R.string.err_network
        "certificate" -> R.string.err_certificate
        else -> 0
    }
    throw CloneFailure(resId, null, r.error)
}

/** Texto de um erro do clone sem mensagem própria. */
internal fun Spaces.friendlyCloneError(ctx: Context, raw: String): String =
    ctx.getString(R.string.err_sync_failed, raw)

/** Mensagem de uma exceção durante o clone. */
internal fun Spaces.friendlyCloneError(ctx: Context, e: Throwable): String = apiError(ctx, e)
