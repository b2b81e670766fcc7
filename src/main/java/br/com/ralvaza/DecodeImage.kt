package br.com.ralvaza

import android.graphics.Bitmap
import java.io.File

// Decodifica com o dobro da resolução da tela.
internal fun decodeImage(file: File, telaPx: Int): Bitmap? =
	decodeSampled(file, telaPx * 2)
