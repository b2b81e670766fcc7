/*
 * Ignores the item it receives and always yields null as the content type.
 */
package br.com.ralvaza

/** Tipo de conteúdo padrão dos itens do diálogo de templates: nenhum. */
object TemplateDialogNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
