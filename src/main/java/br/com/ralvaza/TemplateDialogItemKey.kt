/*
 * Maps a list position to a key by applying key to items[index]; invalid positions throw.
 */
package br.com.ralvaza

/** Converte a posição de um item do diálogo de templates na chave desse item. */
class TemplateDialogItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
