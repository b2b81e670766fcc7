/*
 * Runs the clone dialog's confirm step, reading and writing the dialog's Compose MutableState
 * fields directly. It has three phases: resolve an optional account, pick the clone credentials
 * and author identity, then call Vault.cloneSpace. Each early exit sets erro and clears ocupado
 * before returning, so the dialog never stays busy. The result is delivered through onCloned or
 * through erro.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Runs the clone dialog's confirm action: resolves the account (from a sealed
 * QR payload, the chosen account or a typed token), then clones the space.
 */
internal suspend fun cloneDialogAction(
    comAcesso: Boolean,
    ctx: Context,
    host: String,
    conta: GitAccount?,
    provedor: GitProvider,
    author: String,
    authorEmail: String,
    onCloned: (Space) -> Unit,
    senha: MutableState<String>,
    access: String,
    erro: MutableState<String>,
    ocupado: MutableState<Boolean>,
    token: MutableState<String>,
    usuario: MutableState<String>,
    url: MutableState<String>,
    nome: MutableState<String>
) {
    val conta = try {
        if (comAcesso) {
            // Unseal the QR payload with the password; the password bytes are
            // wiped afterwards.
            val senhaBytes = senha.value.toByteArray(Charsets.UTF_8)
            val resposta = try {
                withContext(Dispatchers.IO) {
                    JSONObject(Native.qrUnseal(access, host, senhaBytes))
                }
            } finally {
                senhaBytes.fill(0)
            }
            // Only the "wrong-password" and "newer-version" codes get their own messages, and any
            // other or missing code is reported as a corrupt payload.
            if (!resposta.optBoolean("ok")) {
                val codigo = resposta.optString("errorCode")
                val msg = ctx.getString(
                    when (codigo) {
                        "wrong-password" -> R.string.qr_wrong_password
                        "newer-version" -> R.string.qr_newer
                        else -> R.string.qr_corrupt
                    }
                )
                erro.value = msg
                ocupado.value = false
                return
            }
            val provider = GitProvider.of(resposta.optString("provider"))
            val userToken = resposta.optString("token")
            val user = resposta.optString("user")
            checkedAccount(ctx, provider, host, userToken, user)
        } else if (conta != null) {
            conta
        } else {
            // Without a chosen account, a typed token is checked; no token
            // means an anonymous clone.
            val userToken = token.value
            if (userToken.isEmpty()) null
            else checkedAccount(ctx, provedor, host, userToken, usuario.value)
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (exception: Exception) {
        erro.value = apiError(ctx, exception)
        ocupado.value = false
        return
    }
    // The password field is cleared only once an account was resolved, and the error returns above
    // leave it as typed.
    senha.value = ""

    // With no account, for example an anonymous clone with an empty token, both the user and the
    // token are passed as empty strings.
    val (accountUser, token) = conta?.let { Accounts.cloneUser(it) to Accounts.token(ctx, it) } ?: ("" to "")
    // The account's author is used only when both typed fields are blank, so a typed name with a
    // blank email keeps that name and the blank email.
    val (authorName, authorEmail) = if (author.isBlank() && authorEmail.isBlank()) {
        conta?.authorName.orEmpty() to conta?.authorEmail.orEmpty()
    } else author to authorEmail
    // Any Throwable from cloneSpace becomes a failed SyncResult with a null space, so the one
    // check below handles every failure.
    val (espaco, resultado) = try {
        Vault.cloneSpace(ctx, url.value, nome.value.trim(), accountUser, token, authorName, authorEmail)
    } catch (e: Throwable) {
        null to SyncResult(false, "failed", e.message ?: "", false, 0, false, emptyList())
    }
    ocupado.value = false
    if (espaco != null) onCloned(espaco) else erro.value = syncError(ctx, resultado)
}
