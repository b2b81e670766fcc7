/*
 * Brings newer disk text into an EditText, replacing it outright when the field still equals base
 * and otherwise using the caller's three-way merge. The result is written as line edits only if
 * the field did not change meanwhile.
 */
package br.com.ralvaza

import android.widget.EditText

/**
 * Absorção da versão do disco no campo aberto no editor.
 *
 * Campo == base = a tela só carregou o disco velho → o disco entra
 * direto. Campo ≠ base = alteração do usuário → funde-se LOCALMENTE por
 * três vias (base, campo, disco atual). Se o campo mudou enquanto a
 * fusão rodava, tenta de novo, teto de 3. O resultado entra no campo
 * como diff por linhas (LineEdits).
 */
object EditorAbsorb {
    /** @param merge (base, eu, disco) -> fusão local ou null pra desistir.
     *  @return true = a versão do disco está no campo; false = não foi
     *  possível absorvê-la. */
    suspend fun intoField(
        field: EditText, base: String, disk: String,
        merge: suspend (base: String, eu: String, disk: String) -> String?,
    ): Boolean {
        val snap = disk
        repeat(3) {
            val cur = field.text.toString()
            if (cur == snap) return true  // campo já igual ao disco
            // A field equal to base has no user edits, so the disk text is used as is; a null
            // merge aborts with false.
            val fused = if (cur == base) snap else merge(base, cur, snap) ?: return false
            // campo mudou durante a fusão: tenta de novo com o campo atual
            if (field.text.toString() == cur) {
                if (fused != cur) MarkdownActions.applyEdits(field, LineEdits.between(cur, fused))
                return true
            }
        }
        // Reached when all three attempts saw the field change during the merge.
        return false
    }
}
