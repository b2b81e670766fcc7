/*
 * Renders a horizontally scrolling row of four filter chips: folder, tag, period and kind. Each
 * chip is a FilterMenu with its own open or closed state. Picking an option passes that option's
 * key back up, and the bar copies the current filters with that one field replaced and hands the
 * result to onChange. The bar keeps no filter state of its own, so the caller must feed the new
 * filters back in for the chips to update.
 */
package br.com.ralvaza

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/** Período da busca, contado para trás a partir de hoje. */
enum class SearchPeriod { Any, Week, Month, Year }

/** Tipo de arquivo que a busca considera. */
enum class SearchKind { Any, Note, Daily, Package }

/**
 * Filtros combinados da busca. Vazio (ou Any) quer dizer sem filtro.
 */
data class SearchFilters(
    val folder: String = "",
    val tag: String = "",
    val period: SearchPeriod = SearchPeriod.Any,
    val kind: SearchKind = SearchKind.Any,
) {
    /** Os campos enviados ao núcleo: só os filtros ativos; o período vira a data inicial. */
    fun fields(today: LocalDate): Map<String, String> = buildMap {
        if (folder.isNotEmpty()) put("folder", folder)
        if (tag.isNotEmpty()) put("tag", tag)
        when (period) {
            SearchPeriod.Any -> {}
            SearchPeriod.Week -> put("since", today.minusWeeks(1).toString())
            SearchPeriod.Month -> put("since", today.minusMonths(1).toString())
            SearchPeriod.Year -> put("since", today.minusYears(1).toString())
        }
        if (kind != SearchKind.Any) put("kind", kind.name.lowercase())
    }
}

/**
 * Barra horizontal de filtros combinados (pasta, tag, período, tipo).
 * Todos os seletores ficam na mesma linha (com scroll
 * horizontal quando não cabem); cada chip abre um menu suspenso. Mudar a
 * seleção chama [onChange] com os filtros atualizados.
 */
@Composable
fun SearchFilterBar(
    filters: SearchFilters,
    folders: List<String>,
    tags: List<String>,
    onExpandTags: () -> Unit,
    onChange: (SearchFilters) -> Unit,
) {
    // "Qualquer" é um rótulo compartilhado entre os quatro menus.
    val any = stringResource(R.string.search_filter_any)
    // Entries are listed in menu order. Every period the filters can hold needs a label here,
    // because getValue below looks it up.
    val periods = mapOf(
        SearchPeriod.Any to any,
        SearchPeriod.Week to stringResource(R.string.search_period_week),
        SearchPeriod.Month to stringResource(R.string.search_period_month),
        SearchPeriod.Year to stringResource(R.string.search_period_year),
    )
    // Same rule as periods: menu order follows these entries, and every kind needs a label for
    // getValue.
    val kinds = mapOf(
        SearchKind.Any to any,
        SearchKind.Note to stringResource(R.string.search_kind_note),
        SearchKind.Daily to stringResource(R.string.search_kind_daily),
        SearchKind.Package to stringResource(R.string.search_kind_package),
    )
    // Scrolling lets the chips overflow the screen width. The padding sits inside the scrolled
    // content, so the first and last chips keep their 12dp margin.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The empty key means no folder filter, and it leaves the chip unselected. Folder names
        // serve as both key and label.
        FilterMenu(
            name = stringResource(R.string.search_filter_folder),
            value = filters.folder,
            options = listOf("" to any) + folders.map { it to it },
            onPick = { onChange(filters.copy(folder = it)) },
        )
        // Tags are stored without a leading "#" and shown with one, so tag "work" displays as
        // "#work". onExpandTags runs on every tap of this chip, just before its menu opens.
        FilterMenu(
            name = stringResource(R.string.search_filter_tag),
            value = filters.tag.takeIf { it.isNotEmpty() }?.let { "#$it" }.orEmpty(),
            options = listOf("" to any) + tags.map { it to "#$it" },
            onClick = onExpandTags,
            onPick = { onChange(filters.copy(tag = it)) },
        )
        // Option keys are enum names, turned back with valueOf; picking "Month" yields
        // SearchPeriod.Month. Any shows as empty, so the chip falls back to its name.
        FilterMenu(
            name = stringResource(R.string.search_filter_period),
            value = if (filters.period == SearchPeriod.Any) "" else periods.getValue(filters.period),
            options = periods.map { it.key.name to it.value },
            onPick = { onChange(filters.copy(period = SearchPeriod.valueOf(it))) },
        )
        FilterMenu(
            name = stringResource(R.string.search_filter_kind),
            value = if (filters.kind == SearchKind.Any) "" else kinds.getValue(filters.kind),
            options = kinds.map { it.key.name to it.value },
            onPick = { onChange(filters.copy(kind = SearchKind.valueOf(it))) },
        )
    }
}

/**
 * Chip que abre um menu suspenso com as opções. Sem seleção mostra o [name]
 * do filtro; com seleção, o valor escolhido — marcado só quando há
 * algo filtrado.
 */
@Composable
private fun FilterMenu(
    name: String,
    value: String,
    options: List<Pair<String, String>>,
    onClick: () -> Unit = {},
    onPick: (String) -> Unit,
) {
    // Each FilterMenu call site remembers its own flag, so opening one chip's menu leaves the
    // others closed.
    var expanded by remember { mutableStateOf(false) }
    Box {
        FilterChip(
            selected = value.isNotEmpty(),
            onClick = { onClick(); expanded = true },
            label = {
                Text(
                    text = value.ifEmpty { name },
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
            },
        )
        // The height cap keeps long folder or tag lists scrollable inside the menu.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.heightIn(max = 320.dp),
        ) {
            // This value is the option key and shadows the chip's value. The menu closes before
            // onPick reports the key.
            options.forEach { (value, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = { expanded = false; onPick(value) },
                )
            }
        }
    }
}
