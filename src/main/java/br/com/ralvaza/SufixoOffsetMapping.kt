/*
 * Keeps the caret within the original name while a suffix is shown after it in a text field.
 */
package br.com.ralvaza

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping

/**
 * Mapeamento para um sufixo exibido depois do nome: posições dentro do
 * sufixo caem no fim do texto original, e o texto original não se desloca.
 */
class SufixoOffsetMapping(private val original: AnnotatedString) : OffsetMapping {
    /**
     * For the name "nota" (length 4), every transformed offset from 4 through the end of the
     * suffix maps back to 4.
     */
    override fun transformedToOriginal(offset: Int): Int = offset.coerceAtMost(original.text.length)
    /**
     * The identity holds because the suffix only follows the text and shifts none of its
     * positions.
     */
    override fun originalToTransformed(offset: Int): Int = offset
}
