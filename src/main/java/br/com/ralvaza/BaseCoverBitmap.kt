package br.com.ralvaza

import android.graphics.Bitmap
import java.io.File

// Decodifica a imagem-capa com teto de 480px; qualquer falha vira null.
fun loadBaseCoverBitmap(vault: Vault, rel: String): Bitmap? =
    try { decodeSampled(File(vault.root, rel), 480) } catch (t: Throwable) { null }
