/*
 * Looks up the item at the index in the captured list and passes it to the key function.
 */
package br.com.ralvaza

/** Adapta a função de chave por item a uma função por índice da lista. */
class ItemKeyFunction<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
