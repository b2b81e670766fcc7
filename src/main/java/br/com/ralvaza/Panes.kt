/*
 * Decides the two-pane layout from a back stack of screens: isWide gates the mode, and split shows
 * the top list screen alone or pairs a top detail screen with the nearest list screen beneath it.
 * openFromList rebuilds the stack so that at most one screen follows the last list.
 */
package br.com.ralvaza

object Panes {
    /**
     * Takes 38% of the width, clamped to 280..400: 1000dp gives 380, and 600dp gives 228, raised
     * to 280.
     */
    fun listWidthDp(widthDp: Int): Int = (widthDp * 0.38f).toInt().coerceIn(280, 400)

    data class Split(val list: Screen, val detail: Screen?)

    fun isList(s: Screen): Boolean =
        s is Screen.Folder || s == Screen.Search || s == Screen.Tasks || s == Screen.Calendar

    fun isDetail(s: Screen): Boolean =
        s is Screen.Note || s is Screen.NewNote || s is Screen.Code || s is Screen.Image ||
            s is Screen.Pdf || s is Screen.Secure || s is Screen.Notebook || s is Screen.Desktop ||
            s is Screen.Audio

    fun split(stack: List<Screen>, wide: Boolean): Split? {
        if (!wide) return null
        val top = stack.lastOrNull() ?: return null
        if (isList(top)) return Split(top, null)
        if (!isDetail(top)) return null
        val list = stack.lastOrNull(::isList) ?: return null
        return Split(list, top)
    }

    fun openFromList(stack: List<Screen>, s: Screen): List<Screen> {
        val li = stack.indexOfLast(::isList)
        if (li < 0) return if (stack.lastOrNull() != s) stack + s else stack
        val base = stack.take(li + 1)
        // O detalhe aberto depois da última lista é mantido quando se abre outra lista.
        val detail = stack.lastOrNull()?.takeIf { stack.size > li + 1 && isDetail(it) }
        // Example: from [Folder A, Note X], opening Folder B gives [A, B, X], while opening Note Y
        // gives [A, Y].
        return when {
            isList(s) && detail != null ->
                (if (base.last() == s) base else base + s) + detail
            base.last() == s -> base
            else -> base + s
        }
    }

    fun isWide(widthDp: Int, heightDp: Int): Boolean = widthDp >= 600 && heightDp >= 480
}
