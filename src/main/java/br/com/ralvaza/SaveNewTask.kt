/*
 * Writes a new card into a board: the trimmed title goes into the chosen column (its status id).
 */
package br.com.ralvaza

/** Cria o cartão [titulo] na coluna [coluna] do quadro [relBundle]. */
internal suspend fun saveNewTask(vault: Vault, relBundle: String, coluna: Int, titulo: String) {
    vault.createTask(relBundle, titulo.trim(), coluna)
}
