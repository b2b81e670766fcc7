/*
 * Renders a modal bottom sheet that lists a note's connections from a NoteConnections value, and
 * the caller supplies every reaction through callbacks. ConnectionsSheet shows a progress bar, an
 * empty message or the sections themselves: outline, tags, outgoing links and backlinks, each
 * drawn only when its list is non-empty. Section draws the header for each block, and LinkRow
 * draws one link for both link lists, handing the link's path to onOpen. The only state kept here
 * is the scroll position, and nothing here closes the sheet after a tap; that is left to the
 * callbacks.
 */
package br.com.ralvaza

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme.colorScheme
import androidx.compose.material3.MaterialTheme.typography
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Bottom sheet with a note's outline, tags and links, plus optional actions
 * (propriedades, templates, compartilhar).
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ConnectionsSheet(
    data: NoteConnections?,
    onDismiss: () -> Unit,
    onHeading: (OutlineEntry) -> Unit,
    onTag: (String) -> Unit,
    onOpen: (String) -> Unit,
    onProperties: (() -> Unit)? = null,
    onTemplate: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // The vertical scroll lets long outlines and link lists scroll inside the sheet rather
        // than being cut off.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
        ) {
            // The action row appears when any of onProperties, onTemplate or onShare is given;
            // inside it each chip still checks its own callback.
            if (onProperties != null || onTemplate != null || onShare != null) {
                FlowRow(
                    modifier = Modifier.padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Each non-null action becomes the click handler of a ConnectionsSheetLow
                    // call, with its own label and icon.
                    onProperties?.let {
                        ConnectionsSheetLow(stringResource(R.string.properties_title), Icons.Default.Settings, onClick = it)
                    }
                    onTemplate?.let {
                        ConnectionsSheetLow(stringResource(R.string.template_title), Icons.Default.Description, onClick = it)
                    }
                    onShare?.let {
                        ConnectionsSheetLow(stringResource(R.string.share), Icons.Default.Share, onClick = it)
                    }
                }
            }

            when {
            // A null data value shows an indeterminate progress bar in place of every section;
            // past this branch data is smart-cast to non-null for the rest of the when.
            data == null -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(16.dp))
            // When data reports itself empty, one message stands in for all sections, so no lone
            // headers are drawn.
            data.isEmpty() -> Text(
                stringResource(R.string.connections_empty),
                modifier = Modifier.padding(16.dp),
                color = colorScheme.onSurfaceVariant,
            )

            else -> {
                if (data.outline.isNotEmpty()) {
                    Section(stringResource(R.string.outline_title))
                    // Indent from the note's shallowest heading so top
                    // headings stay flush left.
                    val base = data.outline.minOf { it.level }
                    // The isNotEmpty check above guarantees minOf has at least one element and so
                    // cannot throw.
                    data.outline.forEach {
                        // Cabeçalhos no nível base usam bodyLarge; níveis
                        // inferiores usam bodyMedium.
                        val style = if (it.level == base) {
                            typography.bodyLarge
                        } else {
                            typography.bodyMedium
                        }
                        // Each level below the base adds 16dp to the start padding: with levels 2,
                        // 3 and 4, base is 2, so they start at 16dp, 32dp and 48dp. Tapping a
                        // heading passes the whole OutlineEntry to onHeading.
                        Text(
                            it.text,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onHeading(it) }
                                .padding(
                                    start = (16 + (it.level - base) * 16).dp,
                                    top = 8.dp, end = 16.dp, bottom = 8.dp,
                                ),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            style = style,
                        )
                    }
                }
                // Tags flow as chips that wrap onto new lines, and tapping one passes the tag
                // string unchanged to onTag.
                if (data.tags.isNotEmpty()) {
                    Section(stringResource(R.string.tags_title))
                    FlowRow(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        data.tags.forEach { tag ->
                            SuggestionChip(onClick = { onTag(tag) }, label = { Text(tag) })
                        }
                    }
                }
                // Outgoing links and backlinks share LinkRow, so both get the same missing-link
                // and folder handling and both report taps through onOpen.
                if (data.outgoing.isNotEmpty()) {
                    Section(stringResource(R.string.outgoing_links))
                    data.outgoing.forEach { LinkRow(it, onOpen) }
                }
                if (data.backlinks.isNotEmpty()) {
                    Section(stringResource(R.string.backlinks))
                    data.backlinks.forEach { LinkRow(it, onOpen) }
                }
            }
            }
        }
    }
}

/**
 * Header above each section, drawn in the primary color so section starts stand apart from the
 * rows below.
 */
@Composable
private fun Section(title: String) {
    Text(
        title,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp),
        color = colorScheme.primary,
        style = typography.labelLarge,
    )
}

@Composable
private fun LinkRow(link: ConnectionLink, onOpen: (String) -> Unit) {
    // An empty path marks a link without a target note: the row is then not clickable, its label
    // is dimmed and italic, and a missing marker follows it instead of a folder.
    val exists = link.path.isNotEmpty()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = exists) { onOpen(link.path) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A weight with fill false lets the label shrink and ellipsize when the trailing text
            // needs room, without stretching when it is short; the missing marker has no weight,
            // so it is measured first and stays whole.
            Text(
                NoteConnections.label(link),
                modifier = Modifier.weight(1f, fill = false),
                color = if (exists) colorScheme.onSurface else colorScheme.onSurfaceVariant,
                fontStyle = if (exists) FontStyle.Normal else FontStyle.Italic,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (!exists) {
                Text(
                    stringResource(R.string.link_missing),
                    modifier = Modifier.padding(start = 8.dp),
                    color = colorScheme.onSurfaceVariant,
                    style = typography.labelSmall,
                )
            } else {
                // Show the linked note's folder, if it has one.
                val folder = link.path.substringBeforeLast('/', "")
                // Only the part before the last slash is kept: a path a/b/note gives a/b, while a
                // path without a slash gives an empty string and no folder text.
                if (folder.isNotEmpty()) {
                    Text(
                        folder,
                        modifier = Modifier.padding(start = 8.dp).weight(1f, fill = false),
                        color = colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = typography.bodySmall,
                    )
                }
            }
        }
        // The snippet, when present, sits on its own line under the label and is capped at two
        // lines.
        if (link.snippet.isNotEmpty()) {
            Text(
                link.snippet,
                color = colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = typography.bodySmall,
            )
        }
    }
}
