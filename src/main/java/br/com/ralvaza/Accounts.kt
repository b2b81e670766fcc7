/*
 * Keeps Git accounts as a JSON array in private SharedPreferences under "lista", and keeps each
 * account's token in Secrets under "token:<id>". There is no cache: all() decodes the stored list
 * on every call, and each write reloads it, drops the entry with the same id, appends the new one
 * and saves the whole list. Host lookups ignore case and return the first match in stored order.
 * credentialsFor and authorFor take a remote URL, reduce it to its host and then pick that host's
 * account, with authorFor fetching and storing the author identity when the account has none.
 */
package br.com.ralvaza

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Contas Git por host. Token vai pra Secrets, chaveado por id. */
object Accounts {
    private const val PREFS = "ralvaza-contas"

    fun all(ctx: Context): List<GitAccount> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("lista", "[]") ?: "[]"
        // Any parse failure, including a missing id, provider or host in one entry, empties the
        // whole list.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                GitAccount(
                    id = o.getString("id"),
                    provider = GitProvider.of(o.getString("provider")),
                    host = o.getString("host"),
                    user = o.optString("user"),
                    authorName = o.optString("authorName"),
                    authorEmail = o.optString("authorEmail"))
            }
        }.getOrElse { emptyList() }
    }

    private fun save(ctx: Context, lista: List<GitAccount>) {
        val arr = JSONArray()
        lista.forEach {
            arr.put(JSONObject()
                .put("id", it.id).put("provider", it.provider.key)
                .put("host", it.host).put("user", it.user)
                .put("authorName", it.authorName)
                .put("authorEmail", it.authorEmail))
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("lista", arr.toString()).apply()
    }

    // Guarda o token e devolve a conta.
    // Acha por host+usuário; senão reaproveita a conta do mesmo host
    // (trocando o usuário); senão cria uma conta nova.
    fun putForHost(ctx: Context, provider: GitProvider, host: String,
                   user: String, token: String,
                   identity: GitIdentity? = null): GitAccount {
        val lista = all(ctx)
        // Example: with (git.ex, ana) stored, a call for (git.ex, bia) finds no exact match, takes
        // ana's account, renames its user to bia and keeps its id, so ana's token is overwritten.
        val achada = lista.firstOrNull {
            it.host.equals(host, true) && it.user.equals(user, true)
        } ?: lista.firstOrNull { it.host.equals(host, true) }
        ?: GitAccount(UUID.randomUUID().toString().take(12),
            provider, host, user)
        // Identidade do git: a informada; senão herda a da conta achada
        val conta = achada.copy(
            provider = provider, user = user,
            authorName = identity?.name ?: achada.authorName,
            authorEmail = identity?.email ?: achada.authorEmail)
        // Removing by id and then appending moves the updated account to the end, behind other
        // accounts of the same host.
        save(ctx, lista.filterNot { it.id == conta.id } + conta)
        Secrets.put(ctx, "token:${conta.id}", token)
        return conta
    }

    // Nome/email do git pra um remote: o guardado na conta do host; senão
    // pergunta ao provedor com o token e guarda na conta (falha devolve null)
    suspend fun authorFor(ctx: Context, remote: String): Pair<String, String>? {
        // ifEmpty with return leaves authorFor with null when the URL has no host.
        val host = hostOf(remote).ifEmpty { return null }
        var conta = forHost(ctx, host) ?: return null
        // Either field being set counts as a stored identity, so no provider call is made.
        if (conta.authorName.isNotEmpty() || conta.authorEmail.isNotEmpty())
            return conta.authorName to conta.authorEmail
        if (conta.provider == GitProvider.Other) return null
        val token = withContext(Dispatchers.IO) { token(ctx, conta) }
        if (token.isEmpty()) return null
        // Any exception from the provider call is turned into null.
        val id = runCatching { RepoApi.identity(conta.provider, conta.host, token) }
            .getOrNull() ?: return null
        // Grava sobre a lista recarregada
        val lista = all(ctx).map {
            if (it.id == conta.id)
                it.copy(authorName = id.name, authorEmail = id.email) else it
        }
        save(ctx, lista)
        return id.name to id.email
    }

    /**
     * Conta nova do diálogo: confere o token no provedor e grava a conta com o login devolvido
     * (provedor genérico: grava com o usuário digitado). Falha vira Result com o erro.
     */
    suspend fun resolve(ctx: Context, provider: GitProvider, host: String,
                        token: String, user: String): Result<GitAccount> =
        runCatching { checkedAccount(ctx, provider, host, token, user) }

    fun put(ctx: Context, provider: GitProvider, host: String,
            user: String, token: String): GitAccount {
        val lista = all(ctx)
        val existente = lista.firstOrNull {
            it.host.equals(host, true) && it.user.equals(user, true)
        }
        // Unlike putForHost, only an exact host and user match is reused, and the stored author
        // identity is kept.
        val conta = existente?.copy(provider = provider)
            ?: GitAccount(UUID.randomUUID().toString().take(12),
                provider, host, user)
        save(ctx, lista.filterNot { it.id == conta.id } + conta)
        Secrets.put(ctx, "token:${conta.id}", token)
        return conta
    }

    /**
     * The list entry and its token are removed together, so tokenLost would report true for any
     * stale copy of this account.
     */
    fun remove(ctx: Context, id: String) {
        save(ctx, all(ctx).filterNot { it.id == id })
        Secrets.remove(ctx, "token:$id")
    }

    fun token(ctx: Context, a: GitAccount): String =
        Secrets.get(ctx, "token:${a.id}") ?: ""

    // Token da conta sumiu (sem registro ou ilegível)?
    fun tokenLost(ctx: Context, a: GitAccount): Boolean =
        !Secrets.has(ctx, "token:${a.id}") ||
            Secrets.get(ctx, "token:${a.id}") == null

    fun forHost(ctx: Context, host: String): GitAccount? =
        all(ctx).firstOrNull { it.host.equals(host, true) }

    // Usuário que o git envia na auth por token, por provedor
    fun cloneUser(a: GitAccount): String = when (a.provider) {
        // An empty GitHub user falls back to a fixed username, and a GitLab token always uses
        // oauth2.
        GitProvider.GitHub -> a.user.ifEmpty { "x-access-token" }
        GitProvider.GitLab -> "oauth2"
        else -> a.user   // gitea/outro: o próprio usuário
    }

    // Credenciais de um remote: conta do host, senão legado, senão vazio
    fun credentialsFor(ctx: Context, remote: String): Pair<String, String> {
        val host = hostOf(remote)
        // An empty host skips the account lookup and falls through to the legacy gitUser and
        // gitToken keys.
        val conta = host.ifEmpty { null }?.let { forHost(ctx, it) }
        if (conta != null) return cloneUser(conta) to token(ctx, conta)
        val u = Secrets.get(ctx, "gitUser") ?: ""
        val t = Secrets.get(ctx, "gitToken") ?: ""
        return u to t
    }

    /**
     * A URL with no authority part gives an empty host, and so does any parse exception. A port
     * stays on the host ("git.ex:3000"), as accounts store it.
     */
    fun hostOf(url: String): String =
        runCatching { Uri.parse(url).let { u -> u.host?.let { if (u.port > 0) "$it:${u.port}" else it } ?: "" } }.getOrDefault("")

    // Página de criar token pro provedor (instância própria deduz o host)
    fun tokenPage(p: GitProvider, host: String): String? = when (p) {
        // Only the exact lowercase "github.com" gets the public page. Any other host gets the
        // settings path on that host.
        GitProvider.GitHub ->
            if (host == "github.com")
                "https://github.com/settings/personal-access-tokens/new"
            else "https://$host/settings/tokens"
        GitProvider.GitLab -> "https://$host/-/user_settings/personal_access_tokens"
        GitProvider.Gitea -> "https://$host/user/settings/applications"
        // Null means there is no known token page for this provider.
        GitProvider.Other -> null
    }
}
