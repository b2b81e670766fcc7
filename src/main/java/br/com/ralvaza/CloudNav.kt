/*
 * Holds one process-wide flag, marked @Volatile so a write on one thread is seen on others.
 */
package br.com.ralvaza

// علم لمرة واحدة لفتح شاشة المجلدات؛ يُفرَّغ فور القراءة.
object CloudNav {
    @Volatile private var folders = false

    fun openFoldersNext() { folders = true }

    /**
     * After one openFoldersNext, two calls return true and then false.
     */
    fun takeFolders(): Boolean {
        val v = folders
        folders = false
        return v
    }
}
