/*
 * Opens one search hit: the query is first kept among the recent searches, then the hit's note
 * opens at the query's first term, or with no term when the query has none.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun abreLinha(
    onOpenHit: (String, String?) -> Unit,
    ctx: Context,
    vault: Vault,
    consulta: MutableState<String>,
    recentes: MutableState<List<String>>,
    hit: Hit,
) {
    lembra(ctx, vault, consulta, recentes)
    onOpenHit(hit.path, NameSearch.rawTerms(consulta.value).firstOrNull())
}
