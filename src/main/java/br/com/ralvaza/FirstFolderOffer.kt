package br.com.ralvaza

/**
 * Opcoes oferecidas ao escolher a primeira pasta.
 */
data class FirstFolderOffer(val options: List<FirstFolderOption>) {
    /** Opcao sugerida: a primeira da lista. */
    val primary: FirstFolderOption
        get() = options.first()
}
