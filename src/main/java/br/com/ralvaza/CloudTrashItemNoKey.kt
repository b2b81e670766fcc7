/*
 * Supplies a shared singleton function that ignores its argument and yields null.
 */
package br.com.ralvaza

/**
 * Função padrão para os itens da lista da lixeira quando nada é informado: devolve sempre null.
 */
internal object CloudTrashItemNoKey : (Any?) -> Any? {
	override fun invoke(item: Any?): Any? = null;
}
