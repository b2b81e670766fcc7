/*
 * Reads a git host's REST API with a personal access token. apiBase picks the API root for each
 * provider. get makes one authenticated blocking GET and turns failures into RepoApiError kinds.
 * identity and list run on the IO dispatcher and parse the /user reply and paged repository
 * listings into GitIdentity and RemoteRepo. No state is shared between calls, and each request
 * opens and closes its own connection.
 */
package br.com.ralvaza

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Enumeração de repositórios acessíveis com o token PAT. */
object RepoApi {
    internal fun apiBase(p: GitProvider, host: String) = when (p) {
        GitProvider.GitHub -> if (host == "github.com") "https://api.github.com" else "https://$host/api/v3"
        GitProvider.GitLab -> "https://$host/api/v4"
        GitProvider.Gitea -> "https://$host/api/v1"
        // An empty base is returned here, and list returns an empty list for Other before it
        // builds any URL.
        GitProvider.Other -> ""
    }

    internal fun get(p: GitProvider, url: String, token: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 15000; c.readTimeout = 20000
        c.setRequestProperty("Accept", if (p == GitProvider.GitHub) "application/vnd.github+json" else "application/json")
        // Each provider takes the token in a different header: GitHub as a Bearer token, GitLab in
        // PRIVATE-TOKEN, and the rest as "token <value>".
        when (p) {
            GitProvider.GitHub -> {
                c.setRequestProperty("Authorization", "Bearer $token")
                c.setRequestProperty("X-GitHub-Api-Version", "2022-11-28")
            }
            GitProvider.GitLab -> c.setRequestProperty("PRIVATE-TOKEN", token)
            else -> c.setRequestProperty("Authorization", "token $token")
        }
        try {
            // Reading responseCode sends the request. 401 and 403 are reported as kind "auth",
            // apart from other non-2xx codes, which are "failed", and the body is read only on
            // success.
            val code = c.responseCode
            if (code == 401 || code == 403) throw RepoApiError("auth", "HTTP $code")
            if (code !in 200..299) throw RepoApiError("failed", "HTTP $code")
            return c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: IOException) {
            // Connection and read failures, timeouts included, become kind "network" with the
            // exception message, or an empty one.
            throw RepoApiError("network", e.message ?: "")
        } finally {
            // The connection is released on every path, including thrown errors.
            c.disconnect()
        }
    }

    /** Login com o token (GET /user). */
    suspend fun whoAmI(p: GitProvider, host: String, token: String): String = identity(p, host, token).login

    /** Campo string do JSON; ausente ou null vira vazio. */
    internal fun JSONObject.text(key: String): String = if (isNull(key)) "" else optString(key)

    private const val GITHUB_NOREPLY = "users.noreply.github.com"

    /**
     * Login + nome completo (fallback para o próprio login se vazio) + email de commit — GET /user.
     * GitHub: sempre o noreply id+login@users.noreply.github.com. GitLab: commit_email, ou
     * id-login@users.noreply.<host> se vazio. Demais: o campo email.
     */
    suspend fun identity(p: GitProvider, host: String, token: String): GitIdentity = withContext(Dispatchers.IO) {
        val o = JSONObject(get(p, "${apiBase(p, host)}/user", token))
        when (p) {
            GitProvider.GitHub -> {
                val login = o.getString("login")
                val name = o.text("name")
                val email = "${o.getLong("id")}+$login@$GITHUB_NOREPLY"
                GitIdentity(login, name.ifBlank { login }, email)
            }
            GitProvider.GitLab -> {
                val login = o.getString("username")
                val name = o.text("name")
                val commitEmail = o.text("commit_email").ifBlank {
                    "${o.getLong("id")}-$login@users.noreply.$host"
                }
                GitIdentity(login, name.ifBlank { login }, commitEmail)
            }
            else -> {
                // Other providers use full_name, or the login when it is blank, and the email may
                // stay empty.
                val full = o.text("full_name").ifBlank { o.getString("login") }
                GitIdentity(o.getString("login"), full, o.text("email"))
            }
        }
    }

    suspend fun list(a: GitAccount, token: String): List<RemoteRepo> = withContext(Dispatchers.IO) {
        val base = apiBase(a.provider, a.host)
        val out = mutableListOf<RemoteRepo>()
        // Fetches at most three pages, so GitHub and GitLab return up to 300 repositories and
        // Gitea up to 150.
        for (page in 1..3) {
            val url = when (a.provider) {
                GitProvider.GitHub -> "$base/user/repos?per_page=100&sort=pushed&page=$page"
                GitProvider.GitLab -> "$base/projects?membership=true&simple=true&per_page=100&order_by=last_activity_at&page=$page"
                GitProvider.Gitea -> "$base/user/repos?limit=50&page=$page"
                // Provider sem API de enumeração (Other): catálogo vazio.
                GitProvider.Other -> return@withContext emptyList()
            }
            val arr = JSONArray(get(a.provider, url, token))
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val r = when (a.provider) {
                    // Any GitLab visibility other than "public", such as internal, counts as
                    // private. A description that reads as the literal "null" becomes empty.
                    GitProvider.GitLab -> RemoteRepo(
                        path = o.getString("path_with_namespace"),
                        cloneUrl = o.getString("http_url_to_repo"),
                        description = o.optString("description").takeUnless { it == "null" }.orEmpty(),
                        isPrivate = o.optString("visibility") != "public",
                        updatedAt = o.optString("last_activity_at"),
                    )
                    else -> RemoteRepo(
                        path = o.getString("full_name"), // GitHub e Gitea nomeiam igual
                        cloneUrl = o.getString("clone_url"),
                        description = o.optString("description").takeUnless { it == "null" }.orEmpty(),
                        isPrivate = o.optBoolean("private"),
                        updatedAt = o.optString("pushed_at").ifEmpty { o.optString("updated_at") },
                    )
                }
                out.add(r)
            }
            // A page shorter than the requested size is taken as the last one, so 49 Gitea items
            // stop the loop. A full page of 100 fetches the next one, which may come back empty.
            if (arr.length() < if (a.provider == GitProvider.Gitea) 50 else 100) break
        }
        out
    }
}
