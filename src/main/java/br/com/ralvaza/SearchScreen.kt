/*
 * The search screen: a query field in the top bar, the filter chips under it, and one list below.
 * With a blank query the list shows the recent searches. Otherwise it shows the files whose names
 * match (NameScan walks the vault once, NameMatch filters it on every query) and then the text hits
 * of vault.search grouped by note, each group drawn by SearchItemContent. When nothing matches, the
 * empty state offers to create a note named after the query.
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The core returns at most this many hits (Vault.search); reaching it means the list was cut.
private const val LIMITE_ACHADOS = 200

/** Tela de busca: nomes de arquivo e texto das notas, com filtros e buscas recentes. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    vault: Vault,
    onBack: () -> Unit,
    onOpenNote: (String, String) -> Unit,
    onOpenFile: (String, Boolean) -> Unit,
    initialQuery: String,
    onNewNoteWithName: (String) -> Unit,
) {
    val ctxBusca = LocalContext.current
    val scope = rememberCoroutineScope()
    val teclado = LocalSoftwareKeyboardController.current
    val foco = remember { FocusRequester() }
    val consulta = remember(initialQuery) { mutableStateOf(initialQuery) }
    val recentes = remember(vault) { mutableStateOf(buscasRecentes(ctxBusca, vault)) }
    val abertas = remember { mutableStateOf(emptyList<String>()) }
    val etiquetasDoFiltro = remember { mutableStateOf(emptyList<String>()) }
    var filtros by remember { mutableStateOf(SearchFilters()) }
    // Null while the vault is still being walked.
    var nomes by remember(vault) { mutableStateOf<List<NameEntry>?>(null) }
    var achados by remember { mutableStateOf<List<Hit>?>(null) }
    var falhou by remember { mutableStateOf(false) }
    val q = consulta.value.trim()

    LaunchedEffect(vault) {
        nomes = withContext(Dispatchers.IO) { NameScan(vault)() }
    }
    // A blank initial query puts the cursor in the field at once.
    LaunchedEffect(Unit) {
        if (initialQuery.isEmpty()) runCatching { foco.requestFocus() }
    }
    // Typing restarts the effect, so only a pause of 250 ms reaches the core.
    LaunchedEffect(q, filtros) {
        falhou = false
        if (q.isEmpty()) { achados = emptyList(); return@LaunchedEffect }
        achados = null
        delay(250)
        val r = runCatching { vault.search(q, filtros) }
        falhou = r.isFailure
        achados = r.getOrDefault(emptyList())
    }

    val porNome = remember(nomes, q) { NameMatch(nomes.orEmpty(), q)() }
    val pastas = remember(nomes) {
        nomes.orEmpty().filter { it.isDir && !DisplayName.isPackage(it.path.substringAfterLast('/')) }
            .map { it.path }.sorted()
    }
    val onOpenHit = remember(onOpenNote) { { p: String, t: String? -> onOpenNote(p, t ?: "") } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { SearchFieldContent(ctxBusca, vault, consulta, teclado, foco, recentes) },
                navigationIcon = { SearchBackIcon(onBack) },
            )
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            SearchFilterBar(
                filters = filtros,
                folders = pastas,
                tags = etiquetasDoFiltro.value,
                onExpandTags = { scope.launch { TagFilterLoad(vault, etiquetasDoFiltro).run() } },
                onChange = { filtros = it },
            )
            val lista = achados
            if (q.isNotEmpty() && lista == null) {
                LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 4.dp))
            }
            when {
                q.isEmpty() -> LazyColumn(Modifier.fillMaxSize()) {
                    recentSearches(recentes.value, consulta) { esqueceBuscas(ctxBusca, vault, recentes) }
                }
                lista != null && lista.isEmpty() && porNome.isEmpty() -> {
                    val nome = EmptyActions.noteNameFor(q)
                    EmptyState(
                        R.drawable.tb_search,
                        stringResource(if (falhou) R.string.search_failed else R.string.search_nothing),
                        Modifier.fillMaxSize(),
                        actions = if (nome == null) emptyList() else listOf(
                            EmptyAction(stringResource(R.string.search_create_note)) { onNewNoteWithName(nome) }
                        ),
                    )
                }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    if (porNome.isNotEmpty()) {
                        item(key = "cab-nomes") { SectionTitle(stringResource(R.string.search_files)) }
                        val entrada = SearchScreenEntryContent(porNome, ctxBusca, vault, consulta, onOpenFile, recentes)
                        items(
                            count = porNome.size,
                            key = SearchItemKeyFunction({ "nome:" + (it as NameEntry).path }, porNome),
                            contentType = SearchScreenItemContentType(SearchScreenNoContentType, porNome),
                        ) { i -> entrada(this, i) }
                    }
                    val grupos = NameSearch.groups(lista.orEmpty())
                    if (grupos.isNotEmpty()) {
                        item(key = "cab-texto") { SectionTitle(stringResource(R.string.search_in_text)) }
                        items(
                            count = grupos.size,
                            key = SearchItemKeyFunction({ "texto:" + (it as Pair<*, *>).first }, grupos),
                            contentType = SearchItemContentTypeFunction(SearchItemNullContentType, grupos),
                        ) { i ->
                            val (path, linhas) = grupos[i]
                            with(SearchItemContent(path, linhas, abertas, ctxBusca, vault, consulta, onOpenHit, recentes)) {
                                Content()
                            }
                        }
                    }
                    if (lista != null && lista.size >= LIMITE_ACHADOS) {
                        item(key = "limite") {
                            Text(
                                stringResource(R.string.search_limit),
                                Modifier.padding(16.dp),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** As buscas recentes, com o botão que as apaga; nada quando não há nenhuma. */
private fun LazyListScope.recentSearches(
    recentes: List<String>,
    consulta: androidx.compose.runtime.MutableState<String>,
    onClear: () -> Unit,
) {
    if (recentes.isEmpty()) return
    item(key = "cab-recentes") { SectionTitle(stringResource(R.string.search_recent)) }
    val linha = SearchScreenItemContent(recentes, consulta)
    items(
        count = recentes.size,
        key = SearchItemKeyFunction({ "recente:$it" }, recentes),
        contentType = SearchScreenItemContentType(SearchScreenNoContentType, recentes),
    ) { i -> linha(this, i) }
    item(key = "limpa-recentes") {
        TextButton(onClick = onClear, modifier = Modifier.padding(horizontal = 8.dp)) {
            Text(stringResource(R.string.search_recent_clear))
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )
}
