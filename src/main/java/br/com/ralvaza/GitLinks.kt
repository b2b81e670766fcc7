package br.com.ralvaza

import android.net.Uri

/**
 * Forge knowledge the git panel's connect ladder leans on: what a host is called, whether a
 * token/remote URL is worth pushing with, where to mint a token, and a pre-filled "create" page
 * for it.
 */
object GitLinks {
    private fun forge(host: String): String = host.trim().lowercase().removePrefix("www.")
    /** Is there anything worth handing the bridge? Needs a whitespace-free https URL with a host and
     *  a path, plus either an account or a token (and a user name for an unknown forge). */
    fun connectReady(url: String, hasAccount: Boolean, token: String, user: String): Boolean {
        val remote = url.trim()
        if (!remote.startsWith("https://") || remote.any { it.isWhitespace() }) return false
        val rest = remote.removePrefix("https://")
        val host = rest.substringBefore('/').substringAfter('@').substringBefore(':')
        val path = rest.substringAfter('/', "").trim('/')
        if (host.isEmpty() || path.isEmpty()) return false
        // Without an account, a non-empty token is required. An unrecognised forge additionally
        // needs a non-empty user name.
        return hasAccount || (token.isNotEmpty() && (providerOf(host) != GitProvider.Other || user.length > 0))
    }

    fun providerOf(host: String): GitProvider {
        val h = forge(host)
        val base = h.substringBefore('.')
        return when {
            h == "github.com" -> GitProvider.GitHub
            // Any dotted host whose first label is gitlab counts as GitLab, such as
            // "gitlab.example.com". A bare "gitlab" with no dot falls through to Other.
            h == "gitlab.com" || (base == "gitlab" && h.contains('.')) -> GitProvider.GitLab
            h == "codeberg.org" || ((base == "gitea" || base == "forgejo") && h.contains('.')) -> GitProvider.Gitea
            else -> GitProvider.Other
        }
    }

    /** The page where the user mints a token for [host]. Empty for an unknown forge. */
    private fun tokenPageFor(host: String): String = when (forge(host)) {
        "github.com" -> "https://github.com/settings/tokens"
        "gitlab.com" -> "https://gitlab.com/-/user_settings/personal_access_tokens"
        "codeberg.org" -> "https://codeberg.org/user/settings/applications"
        "bitbucket.org" -> "https://support.atlassian.com/bitbucket-cloud/docs/using-api-tokens/"
        else -> ""
    }

    /** A "create a git access token" page pre-filled with name, description, write access and,
     *  on github.com, a 366-day expiry. github.com and GitLab hosts get query-prefilled pages;
     *  everywhere else this is the host's plain token page. */
    fun newTokenPage(cloneUrl: String, label: String, description: String): String {
        // If parsing throws, the result is an empty string rather than an exception.
        val uri = runCatching { Uri.parse(cloneUrl.trim()) }.getOrNull() ?: return ""
        val host = uri.host.orEmpty().lowercase()
        if (host.isEmpty()) return ""
        val provider = providerOf(host)
        if (provider == GitProvider.GitHub && forge(host) == "github.com") {
            // The first non-empty path segment of the clone URL is the owner, pre-filled as target_name.
            val owner = uri.pathSegments.firstOrNull { it.isNotEmpty() } ?: ""
            // Cut the label to 40 UTF-16 units, dropping a trailing lone high surrogate so no
            // character is split in half.
            val cut = label.take(40)
            val displayName = if (cut.isNotEmpty() && cut.last().isHighSurrogate()) cut.dropLast(1) else cut
            val name = Uri.encode(displayName)
            val desc = Uri.encode(description)
            // A fine-grained token with push (contents: write) access.
            var url = "https://github.com/settings/personal-access-tokens/new?name=$name&description=$desc"
            if (owner.isNotEmpty()) url += "&target_name=" + Uri.encode(owner)
            return "$url&expires_in=366&contents=write"
        }
        if (provider == GitProvider.GitLab) {
            // Personal access tokens pre-fill name/description/scopes via query params.
            val origin = "https://" + host + (if (uri.port > 0) ":" + uri.port else "")
            return origin + "/-/user_settings/personal_access_tokens" +
                "?name=" + Uri.encode(label) +
                "&description=" + Uri.encode(description) +
                "&scopes=write_repository"
        }
        // Gitea-family and unknown forges land here. Only the four hosts tokenPageFor knows get a
        // page; a self-hosted Gitea host returns an empty string.
        return tokenPageFor(host)
    }
}
