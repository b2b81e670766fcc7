/*
 * Decodes the git panel's repository status from a JSON string into an immutable value. parse
 * reads every field with org.json's opt getters, so a missing key yields false, an empty string or
 * 0 rather than an exception.
 */
package br.com.ralvaza

import org.json.JSONObject

/**
 * Pure model of the git panel's repository status. Parsed with org.json so absent optional
 * fields fall back to their defaults.
 */
data class GitInfo(
    val repo: Boolean,
    val branch: String,
    val remote: String,
    val pending: Int,
    val lfs: Boolean = false,
    val submodules: Boolean = false,
    val ahead: Int = 0,
    val neverPushed: Boolean = false,
    val authorName: String = "",
    val authorEmail: String = "",
) {
    companion object {
        fun parse(json: String): GitInfo {
            // Malformed JSON makes this constructor throw JSONException, which parse does not
            // catch; only absent keys are tolerated.
            val o = JSONObject(json)
            return GitInfo(
                repo = o.optBoolean("repo"),
                branch = o.optString("branch"),
                remote = o.optString("remote"),
                pending = o.optInt("pending"),
                lfs = o.optBoolean("lfs"),
                submodules = o.optBoolean("submodules"),
                ahead = o.optInt("ahead"),
                neverPushed = o.optBoolean("neverPushed"),
                authorName = o.optString("authorName"),
                authorEmail = o.optString("authorEmail"),
            )
        }
    }
}
