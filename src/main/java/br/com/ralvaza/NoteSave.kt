package br.com.ralvaza

import org.json.JSONObject

/** O resultado de um save: outcome, o texto final e a cópia, se houver. */
data class NoteSave(val outcome: String, val text: String, val copy: String = "") {
    val merged get() = outcome == MERGED

    companion object {
        const val WRITTEN = "written"
        const val MERGED = "merged"
        const val CONFLICT = "conflict"

        /** `mine` é o texto usado, exceto no merged, que traz o próprio "text". */
        fun parse(json: String, mine: String): NoteSave {
            val obj = JSONObject(json)
            val outcome = obj.optString("outcome", WRITTEN)
            return NoteSave(
                outcome,
                if (outcome == MERGED) obj.optString("text", mine) else mine,
                obj.optString("copy"),
            )
        }
    }
}
