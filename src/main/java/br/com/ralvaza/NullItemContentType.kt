package br.com.ralvaza

/** Tipo de conteúdo padrão dos itens: sempre nulo. */
internal val NullItemContentType: (Any?) -> Any? = { null }
