/*
 * Where a finished recording goes: the mark embedded in a note for it, and the note it belongs to
 * now. The note the recording started from may have been renamed or deleted since, so it is
 * followed through resolve (NoteSessions.current); no note, or a deleted one, gives null and the
 * mark goes to today's note.
 */
package br.com.ralvaza

object RecordingRoute {
    /** A marca que embute o áudio [rel] (caminho no cofre) numa nota. */
    fun embed(rel: String): String = "![[$rel]]"

    /** A nota de destino, seguindo renomeações; null quando não há nota. */
    fun target(note: String, resolve: (String) -> String?): String? =
        if (note.isEmpty()) null else resolve(note)
}
