/*
 * Picks the drawable that stands for an entry of the vault, by folder, package or file kind.
 */
package br.com.ralvaza

import androidx.annotation.DrawableRes

/** O ícone de [name]: pastas, pacotes (quadro, tabela, caderno) e cada tipo de arquivo. */
@DrawableRes
fun entryIcon(name: String, isDir: Boolean): Int {
    val ext = name.substringAfterLast('.', "").lowercase()
    if (isDir) return when (ext) {
        "lnt" -> R.drawable.tb_checklist
        "lnd" -> R.drawable.tb_table
        "lnb" -> R.drawable.tb_notebook
        else -> R.drawable.tb_folder_open
    }
    return when (fileKind(name)) {
        FileKind.Note -> R.drawable.tb_note
        FileKind.Secure -> R.drawable.tb_lock
        FileKind.Image -> R.drawable.tb_photo
        FileKind.Pdf -> R.drawable.tb_file_description
        FileKind.Table -> R.drawable.tb_table
        FileKind.Base -> R.drawable.tb_database
        FileKind.Code -> R.drawable.tb_file_code
        FileKind.Audio -> R.drawable.tb_microphone
        FileKind.Desktop -> R.drawable.tb_file_description
        FileKind.Canvas -> R.drawable.tb_triangle_square_circle
        FileKind.Other -> R.drawable.tb_paperclip
    }
}

@DrawableRes
fun entryIcon(e: Entry): Int = entryIcon(e.name, e.isDir)
