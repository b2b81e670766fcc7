/*
 * Writes the welcome note as RalvaZa.md through the vault handle only when no file with that
 * name exists, so seeding again never overwrites an existing copy.
 */
package br.com.ralvaza

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Cria a nota de boas-vindas no cofre se ela ainda não existir. */
internal suspend fun Vault.Companion.seedWelcome(v: Vault, context: Context): Unit = withContext(Dispatchers.IO) {
    if (!File(v.root, "RalvaZa.md").exists()) {
        Native.noteWrite(
            v.handle,
            "RalvaZa.md",
            Vault.welcomeText(context).toByteArray(),
            "",
        )
    }
}
