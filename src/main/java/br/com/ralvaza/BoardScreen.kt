/*
 * Shows a board from the vault as a scrolling list of collapsible column sections holding task
 * cards, and offers a dialog that adds a card. BoardScreen loads the board in an effect keyed on
 * relBundle and recarga, waiting for pending writes first. A second effect keyed on the loaded
 * board counts the attached files for each filesKey. Each card is drawn by BoardItemContent, whose
 * long-press menu moves the card to another column. Card moves and new cards run in the session
 * scope, and each one increments recarga when it ends, which makes the load run again. The top-level helpers turn stored hex strings, levels and ISO dates into colors, badges
 * and labels for ColumnHeader and TaskCardView.
 */
package br.com.ralvaza

import android.text.format.DateFormat
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Quadro: as colunas como seções expansíveis e os cartões dentro delas, com a
 * criação de um cartão novo por diálogo.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BoardScreen(
    vault: Vault,
    relBundle: String,
    onBack: () -> Unit,
    onOpenTask: (String) -> Unit,
) {
    // Keyed on relBundle, so opening another bundle starts again from null. Null covers both
    // "still loading" and "load failed", and in either case the screen shows the cannot-open text.
    var board by remember(relBundle) { mutableStateOf<Board?>(null) }
    // Only a trigger for reloading. Its value is a key of the loading effect, so each increment
    // reruns the load.
    val recarga = remember { mutableIntStateOf(0) }
    var showNewTask by remember { mutableStateOf(false) }

    // A ação corre no escopo da sessão (NoteSessions), não na composição, e
    // sobrevive à saída da tela. Ao fim, com ou sem falha, o quadro é relido.
    fun depois(acao: suspend () -> Unit) {
        NoteSessions.launch {
            // A failure is swallowed here so that the increment below always runs, and the board
            // is reread after a failed action too.
            runCatching { acao() }
            recarga.intValue += 1
        }
    }

    // Rótulos das prioridades: o cartão guarda o nível, a tela traduz.
    val prioridadeRotulos = listOf(
        R.string.priority_0,
        R.string.priority_1,
        R.string.priority_2,
        R.string.priority_3,
        R.string.priority_4,
    )

    // When relBundle or recarga changes, the running load is cancelled and started again. An
    // exception from vault.board leaves board null.
    LaunchedEffect(relBundle, recarga.intValue) {
        // Without this wait, the reload that depois triggers could read the bundle before its own
        // change has been written.
        NoteWrites.awaitAll() // espera as escritas pendentes antes de reler
        board = runCatching { vault.board(relBundle) }.getOrNull()
    }
    // Holds which columns are open, by column name. rememberBoardColumns keeps one instance per
    // vault id and bundle.
    val colunas = rememberBoardColumns(vault.id, relBundle)
    // Quantos arquivos há em cada chave de arquivos dos cartões.
    var anexos by remember(relBundle) { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // Keyed on the board object, so every reload counts the files again from scratch.
    LaunchedEffect(board) {
        val b = board ?: return@LaunchedEffect
        // Empty keys are skipped and repeated keys are counted once. For example, three cards
        // sharing key "a" plus one card with "" lead to a single lookup for "a".
        val keys = b.tasks.map { it.filesKey }.filter { it.isNotEmpty() }.distinct()
        // A lookup that throws counts as 0, so that card simply shows no attachment pill.
        anexos = keys.associateWith { runCatching { vault.recordFiles(relBundle, it).size }.getOrNull() ?: 0 }
    }

    // The title is the bundle's display name, without the package extension.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        DisplayName.of(relBundle.substringAfterLast('/'), true).name,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // Setinha de voltar para a vault.
                        Icon(
                            painterResource(R.drawable.tb_arrow_left),
                            stringResource(R.string.back),
                        )
                    }
                },
                actions = {
                    if (board != null) {
                        // The add button appears only once a board is loaded, because the dialog
                        // needs its columns.
                        IconButton(onClick = { showNewTask = true }) {
                            Icon(
                                painterResource(R.drawable.tb_plus),
                                stringResource(R.string.new_task),
                            )
                        }
                    }
                },
            )
        },
    ) { padding ->
        val currentBoard = board
        // There are three states: nothing loaded, a board without columns (or of a newer format),
        // and the list itself.
        when {
            currentBoard == null -> Text(
                stringResource(R.string.note_cannot_open),
                modifier = Modifier.padding(padding).padding(24.dp),
            )

            currentBoard.columns.isEmpty() -> Text(
                stringResource(if (currentBoard.newer) R.string.newer_board else R.string.board_empty),
                modifier = Modifier.padding(padding).padding(24.dp),
            )

            else -> {
                // Remembered inside this branch, so the host exists only while the list is shown.
                // The inner Scaffold exists only to place its snackbars over the list.
                val sideSnack = remember { SnackbarHostState() }
                BoardSideErrors(vault, sideSnack)
                Scaffold(
                    modifier = Modifier.padding(padding),
                    snackbarHost = { SnackbarHost(sideSnack) },
                ) { inner ->
                    val contorno = MaterialTheme.colorScheme.outline
                    // Cartão sem guid não tem tela para abrir.
                    val abreCartao = remember(onOpenTask) {
                        { card: TaskCard -> if (card.guid.isNotEmpty()) onOpenTask(card.guid) }
                    }
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(inner),
                    ) {
                        // Each column adds a header item and, when expanded, its cards. The "h-"
                        // and "t-" prefixes keep header keys and card keys distinct even when a
                        // column id and a card id are equal.
                        val porId = currentBoard.tagDefs.associateBy { it.id }
                        val hoje = LocalDate.now()
                        currentBoard.columns.forEach { column ->
                            val cor = hexColor(column.color)
                            item(key = "h-${column.id}") {
                                // The count covers every card of the column, so it stays visible
                                // while the section is collapsed.
                                ColumnHeader(
                                    title = column.name,
                                    color = cor ?: MaterialTheme.colorScheme.outline,
                                    count = currentBoard.tasks.count { it.status == column.id },
                                    expanded = colunas.isOpen(column.name),
                                    onClick = { colunas.toggle(column.name) },
                                )
                            }
                            // A collapsed column adds no card items at all, only its header.
                            if (colunas.isOpen(column.name)) {
                                // A card's status is the id of its column; cards keep the order
                                // of the board file.
                                val cards = currentBoard.tasks.filter { it.status == column.id }
                                val conteudo = BoardItemContent(
                                    cards, cor ?: contorno, porId, column, hoje, prioridadeRotulos,
                                    abreCartao, anexos, currentBoard, vault, relBundle, recarga,
                                )
                                items(cards.size, key = { "t-${cards[it].id}" }) { i -> conteudo(this, i) }
                            }
                        }
                        // Leaves room under the last card so it does not sit flush against the
                        // bottom edge.
                        item { Spacer(Modifier.height(16.dp)) }
                    }
                }
            }
        }
    }

    // Cartão novo: pede o título e, havendo mais de uma coluna, a coluna de destino.
    val b = board
    // The dialog needs the loaded board for its column list, so a pending flag with no board shows
    // nothing.
    if (showNewTask && b != null) {
        // This state sits inside the if, so closing the dialog drops it and the next dialog starts
        // with an empty title.
        var titulo by rememberSaveable { mutableStateOf("") }
        // A coluna escolhida sobrevive a uma rotação.
        var escolhida by rememberSaveable { mutableStateOf<Int?>(null) }
        // The chip highlight below also comes from pick, so the selected chip is always the column
        // that saving will use.
        val pick = NewTaskColumn.pick(
            b.columns.map { it.id },
            escolhida,
        )
        // The dialog receives whether the title is non-blank, a dismiss that only closes it, the
        // save button, the body and the heading.
        EditDialog(
            titulo.isNotBlank(),
            { showNewTask = false },
            {
                // Saving closes the dialog at once. The write and the reload finish in the
                // background through depois, using the pick and title captured at the click.
                TextButton(
                    onClick = {
                        depois { saveNewTask(vault, relBundle, pick, titulo) }
                        showNewTask = false
                    },
                    enabled = titulo.isNotBlank(),
                ) {
                    Text(stringResource(R.string.save))
                }
            },
            {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = titulo,
                        onValueChange = { titulo = it },
                        singleLine = true,
                    )
                    // Com uma coluna só não há o que escolher.
                    if (b.columns.size > 1) {
                        // FlowRow wraps the chips onto extra lines when the column titles do not
                        // fit in one row.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            b.columns.forEach { column ->
                                FilterChip(
                                    selected = column.id == pick,
                                    onClick = { escolhida = column.id },
                                    label = { Text(column.name) },
                                )
                            }
                        }
                    }
                }
            },
            { Text(stringResource(R.string.new_task)) },
        )
    }
}

@Composable
private fun rememberBoardColumns(vaultId: String, relBundle: String): BoardColumns {
    val context = LocalContext.current
    // The context is captured once. A new BoardColumns is built only when the vault id or the
    // bundle changes.
    return remember(vaultId, relBundle) { BoardColumns(context, vaultId, relBundle) }
}

// "#RRGGBB" (com ou sem o "#") para cor opaca; qualquer outra forma dá null.
fun hexColor(hex: String): Color? {
    // For example, "#1A2B3C" becomes "1A2B3C", which has six characters and parses. "#FFF" fails
    // the length check, and "ZZZZZZ" fails parsing, so both give null.
    val s = hex.removePrefix("#")
    if (s.length != 6) return null
    // OR-ing in the top byte sets alpha to full, so the resulting color is always opaque.
    return s.toLongOrNull(16)?.let { Color(it or 0xFF000000) }
}

// Tinta quase preta ou quase branca, a de maior contraste sobre o fundo.
fun inkOn(bg: Color): Color {
    val dark = Color(20, 20, 20)
    val light = Color(250, 250, 250)
    // Uses the contrast ratio (lighter + 0.05) / (darker + 0.05). On white the background term is
    // 1.05, which against near-black (luminance about 0.007) gives about 18, while near-white
    // gives about 0.96, so dark ink is chosen. On black the order reverses and light ink wins.
    val l = bg.luminance() + 0.05f
    return if (l / (dark.luminance() + 0.05f) >= (light.luminance() + 0.05f) / l) dark else light
}

/**
 * Indexed by priority level 0..4. Index 0 is never drawn, because TaskCardView shows a priority
 * only for 1..4.
 */
val PRIORITY_COLORS = listOf(
    Color.Unspecified,
    Color(0xFF3B82F6),
    Color(0xFFD98B00),
    Color(0xFFE67E22),
    Color(0xFFC0392B),
)

/**
 * Indexed by marker 0..6. MarkerBadge rejects 0 and any index outside the list.
 */
val MARKER_COLORS = listOf(
    Color.Unspecified,
    Color(0xFFF59E0B),
    Color(0xFF8B5CF6),
    Color(0xFFEF4444),
    Color(0xFFEAB308),
    Color(0xFF22C55E),
    Color(0xFF3B82F6),
)

/**
 * Darkness is judged from the theme's surface color, not from a system setting, so any dark color
 * scheme counts.
 */
@Composable
fun isDarkSurface(): Boolean = MaterialTheme.colorScheme.surface.luminance() < 0.5f

// Cores escolhidas no quadro podem sumir contra a superfície escura: no tema
// escuro, uma cor muito escura é clareada um pouco em direção ao branco.
@Composable
fun legivel(color: Color): Color {
    // A color with luminance 0.1 on a dark surface is mixed 30 percent toward white. On a light
    // surface, or at luminance 0.25 or above, the color comes back unchanged.
    if (!isDarkSurface() || color.luminance() >= 0.25f) return color
    return lerp(color, Color.White, 0.3f)
}

@Composable
fun Pill(
    text: String,
    background: Color,
    contentColor: Color,
    modifier: Modifier = Modifier,
    borderColor: Color? = null,
) {
    // A 50 percent corner radius rounds the ends fully into a pill.
    val shape = RoundedCornerShape(50)
    // Clipping comes before the background and the optional border so both follow the rounded
    // shape. The padding comes last so it falls inside the colored area.
    Text(
        text = text,
        modifier = modifier
            .clip(shape)
            .background(background)
            .then(if (borderColor != null) Modifier.border(1.dp, borderColor, shape) else Modifier)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelMedium,
        color = contentColor,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

// Marcador do cartão: 1 e 2 são círculos com "!" e "?", os demais uma
// bandeira na cor do marcador. Sem marcador (0), não desenha nada.
@Composable
fun MarkerBadge(marker: Int) {
    // getOrNull gives null for markers outside the list, such as 7 or -1, and takeIf rejects 0, so
    // in all of these cases nothing is drawn.
    val color = MARKER_COLORS.getOrNull(marker).takeIf { marker > 0 } ?: return
    when (marker) {
        1, 2 -> Box(
            modifier = Modifier.size(18.dp).clip(CircleShape).background(color),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph color comes from inkOn, so the "!" or "?" keeps its contrast on every
            // marker color.
            Text(
                text = if (marker == 1) "!" else "?",
                color = inkOn(color),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium,
            )
        }

        else -> Canvas(Modifier.size(18.dp)) {
            // The pole sits at a quarter of the width and spans 10 to 92 percent of the height.
            // The triangular flag runs from 12 to 55 percent of the height, with its tip at 85
            // percent of the width.
            val pole = size.width * 0.25f
            drawLine(
                color = color,
                start = Offset(pole, size.height * 0.10f),
                end = Offset(pole, size.height * 0.92f),
                strokeWidth = size.width * 0.11f,
            )
            drawPath(
                path = Path().apply {
                    moveTo(pole, size.height * 0.12f)
                    lineTo(size.width * 0.85f, size.height * 0.32f)
                    lineTo(pole, size.height * 0.55f)
                    close()
                },
                color = color,
            )
        }
    }
}

@Composable
private fun ColumnHeader(title: String, color: Color, count: Int, expanded: Boolean, onClick: () -> Unit) {
    // The click label says what a tap will do, collapse or expand, for accessibility services.
    val description =
        stringResource(if (expanded) R.string.section_collapse else R.string.section_expand)
    // The tint is stronger on a dark surface, 0.22 against 0.14 alpha, so the band stays visible
    // there.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, top = 12.dp, end = 8.dp, bottom = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = if (isDarkSurface()) 0.22f else 0.14f))
            .clickable(onClickLabel = description, onClick = onClick)
            .heightIn(min = 40.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(color))
        // With weight but fill set to false, a long title shrinks and ellipsizes instead of
        // pushing the count off the row.
        Text(
            title,
            modifier = Modifier.padding(start = 8.dp).weight(1f, fill = false),
            style = MaterialTheme.typography.titleSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            count.toString(),
            modifier = Modifier.padding(start = 8.dp),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Takes the remaining width, so the chevron always sits at the end of the row.
        Spacer(Modifier.weight(1f))
        // The chevron points down when expanded and is turned -90 degrees when collapsed. It has
        // no description of its own because the row's click label already says the action.
        Icon(
            painterResource(R.drawable.tb_chevron_down),
            contentDescription = null,
            modifier = Modifier.size(20.dp).rotate(if (expanded) 0f else -90f),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * A tap opens the card and a long press asks to move it (BoardItemContent opens its menu). Clipping to the outlined shape comes before
 * combinedClickable so the ripple stays inside the card.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun TaskCardView(
    card: TaskCard,
    cor: Color,
    boardTags: Map<Int, BoardTag>,
    concluida: Boolean,
    hoje: LocalDate,
    anexos: Int,
    prioridades: List<Int>,
    onMove: () -> Unit,
    onOpen: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    OutlinedCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 3.dp)
            .clip(CardDefaults.outlinedShape)
            .combinedClickable(
                onLongClickLabel = stringResource(R.string.move_to),
                onLongClick = onMove,
                onClick = onOpen,
            ),
    ) {
        // drawBehind paints a 4 dp stripe in the column color along the start edge, and the 16 dp
        // start padding keeps the text clear of it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .drawBehind { drawRect(cor, size = Size(4.dp.toPx(), size.height)) }
                .padding(start = 16.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Marcador do cartão (1..6) na ponta do título.
            Row(verticalAlignment = Alignment.Top) {
                // Weight keeps the title from taking the badge's space, so the marker stays pinned
                // at the end.
                Text(
                    card.title,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                if (card.marker in 1..6) {
                    Box(Modifier.padding(start = 8.dp, top = 2.dp), contentAlignment = Alignment.TopStart) {
                        MarkerBadge(card.marker)
                    }
                }
            }
            // Parses the ISO form yyyy-MM-dd. A blank or malformed date gives null, and the card
            // shows no date pill.
            val due = runCatching { LocalDate.parse(card.due) }.getOrNull()
            // Tag ids that are missing from the board's tag map are dropped without an error.
            val cardTags = card.tags.mapNotNull { boardTags[it] }
            // Rodapé só quando há algo a mostrar, para não deixar o espaçamento
            // da coluna sobre uma fileira vazia.
            if (
                cardTags.isEmpty().not() ||
                (card.priority in 1..4) ||
                due != null ||
                card.checklist.isEmpty().not() ||
                anexos > 0 || card.note.isEmpty().not()
            ) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    with(TaskCardFlowContent(cardTags, card, due, concluida, hoje, scheme, anexos, prioridades)) {
                        Content()
                    }
                }
            }
        }
    }
}

// Dia e mês abreviado no idioma do aparelho, com o padrão que o sistema
// escolhe para o locale (DateFormat.getBestDateTimePattern).
fun shortDate(d: LocalDate): String {
    // The system orders day and abbreviated month for the default locale, and formatting with that
    // same locale gives month names in the device language.
    val locale = Locale.getDefault()
    val pattern = DateFormat.getBestDateTimePattern(locale, "dMMM")
    return d.format(DateTimeFormatter.ofPattern(pattern, locale))
}
