/*
 * Enumerates the forges the git panel distinguishes. of maps a stored key back to its entry and
 * treats any unknown key as Other.
 */
package br.com.ralvaza

/** A supported git forge, identified by a stable [key]; [defaultHost] is its usual host.
 *  [Other] stands for any other forge. */
enum class GitProvider(val key: String, val defaultHost: String) {
    GitHub("github", "github.com"),
    GitLab("gitlab", "gitlab.com"),
    Gitea("gitea", "codeberg.org"),
    Other("other", "");

    companion object {
        fun of(key: String): GitProvider = entries.find { it.key == key } ?: Other
    }
}
