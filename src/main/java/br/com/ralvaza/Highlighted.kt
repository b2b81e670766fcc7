/*
 * Builds a snippet's annotated text with every occurrence of the query's terms in bold and in the
 * theme's primary colour. The ranges come from NameSearch.ranges, so they stay correct under
 * case and diacritic folding.
 */
package br.com.ralvaza

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun highlighted(text: String, query: String): AnnotatedString {
    val cor = MaterialTheme.colorScheme.primary
    return buildAnnotatedString {
        append(text)
        // The ranges are inclusive, and addStyle takes an exclusive end.
        for (r in NameSearch.ranges(text, query)) {
            addStyle(SpanStyle(fontWeight = FontWeight.Bold, color = cor), r.first, r.last + 1)
        }
    }
}
