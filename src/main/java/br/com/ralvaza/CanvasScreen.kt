/*
 * Renders a parsed canvas document read-only and lets the user zoom, pan and tap it. The screen
 * loads the document for the given path, measures every label once with a 1:1 density, decodes
 * image files off the main thread, and fits the bounds to the viewport once per file. During
 * drawing, the paper and dot grid are painted in screen space, then groups, edges and nodes in
 * world space under one translate-then-scale transform. Gesture handlers write the shared scale
 * and offset states, and both drawing and tap hit-testing read them. Load failures and document
 * error codes are shown as a message instead of the canvas.
 */
package br.com.ralvaza

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Read-only viewer for a `.canvas` file: groups, edges and nodes drawn on a zoomable,
 * pannable [Canvas].
 *
 *  - colors accept `1`..`6` (preset) or `#rrggbb`, resolved for light or dark theme;
 *  - fills are tints mixed over the background, so they work in both themes;
 *  - load and format errors (invalid/too-large/newer/not-found) become a message
 *    (+ “View as text”), never a crash.
 */

private const val EDGE_WIDTH = 2f
/**
 * Height of a group's header band in canvas units; a collapsed group is cut down to this height.
 */
private const val GROUP_BAND = 30f
/**
 * Target for the longer side of a decoded image; decodeCanvasImage keeps the result between this
 * and twice this value.
 */
private const val IMAGE_SIDE = 1024
/**
 * At most this many image nodes are decoded per document, counted in document order; later image
 * nodes stay undrawn.
 */
private const val MAX_IMAGES = 60
private const val MAX_IMAGE_BYTES = 33554432L // 32 MiB
private const val TEXT_PAD = 12f

/**
 * Preset colors for tokens 1 to 6 on a light background, picked by canvasColor at index token
 * minus one.
 */
private val PRESET_LIGHT = listOf(
    Color(0xFFE03131), Color(0xFFE8590C), Color(0xFFB08800),
    Color(0xFF2F9E44), Color(0xFF0C8599), Color(0xFF7048E8),
)
/**
 * Same six presets for a dark background, matched by position to the light list.
 */
private val PRESET_DARK = listOf(
    Color(0xFFFF6B6B), Color(0xFFFF922B), Color(0xFFFFD43B),
    Color(0xFF51CF66), Color(0xFF3BC9DB), Color(0xFFB197FC),
)

/**
 * Resolves a node, group or edge color token, or returns null so callers fall back to palette
 * colors. For example, " 3 " in dark mode is trimmed, parsed as 3 and returns PRESET_DARK[2].
 * Anything blank, non-numeric or outside 1..6 yields null.
 */
private fun canvasColor(token: String, dark: Boolean): Color? {
    val t = token.trim()
    if (t.isEmpty()) return null
    if (t.startsWith("#")) {
        // Android's parser throws on malformed hex, so runCatching turns that into a null color
        // and not a crash.
        return runCatching { Color(android.graphics.Color.parseColor(t)) }.getOrNull()
    }
    // Tokens like "7", "0" or "red" fall out here or on the range check below and get no color.
    val i = t.toIntOrNull() ?: return null
    if (i !in 1..6) return null
    return (if (dark) PRESET_DARK else PRESET_LIGHT)[i - 1]
}

/** Mixes [layer] over [base] by [t], fully opaque. */
private fun mixColor(base: Color, layer: Color, t: Float): Color = Color(
    red = base.red + (layer.red - base.red) * t,
    green = base.green + (layer.green - base.green) * t,
    blue = base.blue + (layer.blue - base.blue) * t,
    alpha = 1f,
)

/** Empty or `rectangle` shape: a plain card. */
private fun isPlainRect(shape: String): Boolean = shape.isEmpty() || shape == "rectangle"

/**
 * Builds the outline path for a node shape inside rect r. The same path is used for the fill and
 * the border. Unknown shape names get a rounded rectangle.
 */
private fun shapePath(shape: String, r: Rect): Path {
    val p = Path()
    when (shape) {
        "ellipse" -> {
            p.addOval(r)
            return p
        }
        "circle", "junction", "double-circle", "summary" -> {
            // Circle-like shapes use a true circle of the smaller side, centered in r. For
            // example, a 200×100 rect gets a radius-50 circle, leaving empty space at the sides.
            p.addOval(Rect(r.center, min(r.width, r.height) / 2f))
            return p
        }
        "pill" -> {
            val radius = min(r.width, r.height) / 2f
            p.addRoundRect(RoundRect(r, CornerRadius(radius)))
            return p
        }
        "round" -> {
            // Corner radius is capped at 16 but shrinks on short cards. For example, a 30-high
            // card gets radius 10.
            val radius = min(16f, r.height / 3f)
            p.addRoundRect(RoundRect(r, CornerRadius(radius)))
            return p
        }
        "diamond" -> {
            p.moveTo(r.center.x, r.top)
            p.lineTo(r.right, r.center.y)
            p.lineTo(r.center.x, r.bottom)
            p.lineTo(r.left, r.center.y)
            p.close()
            return p
        }
        "triangle" -> {
            p.moveTo(r.center.x, r.top)
            p.lineTo(r.right, r.bottom)
            p.lineTo(r.left, r.bottom)
            p.close()
            return p
        }
        "parallelogram", "parallelogram-alt" -> {
            val h = r.height
            // The slant is 20% of the width but at most 60% of the height, so wide, short shapes
            // do not lean too far. For example, for a 300×40 rect the slant is min(60, 24) = 24.
            val off = min(r.width * 0.2f, h * 0.6f)
            if (shape == "parallelogram") {
                p.moveTo(r.left + off, r.top)
                p.lineTo(r.right, r.top)
                p.lineTo(r.right - off, r.bottom)
                p.lineTo(r.left, r.bottom)
            } else {
                p.moveTo(r.left, r.top)
                p.lineTo(r.right - off, r.top)
                p.lineTo(r.right, r.bottom)
                p.lineTo(r.left + off, r.bottom)
            }
            p.close()
            return p
        }
        "trapezoid", "trapezoid-alt" -> {
            val h = r.height
            val off = min(r.width * 0.2f, h * 0.6f)
            if (shape == "trapezoid") {
                p.moveTo(r.left + off, r.top)
                p.lineTo(r.right - off, r.top)
                p.lineTo(r.right, r.bottom)
                p.lineTo(r.left, r.bottom)
            } else {
                p.moveTo(r.left, r.top)
                p.lineTo(r.right, r.top)
                p.lineTo(r.right - off, r.bottom)
                p.lineTo(r.left + off, r.bottom)
            }
            p.close()
            return p
        }
        "hexagon" -> {
            val off = min(r.width * 0.2f, r.height * 0.5f)
            p.moveTo(r.left + off, r.top)
            p.lineTo(r.right - off, r.top)
            p.lineTo(r.right, r.center.y)
            p.lineTo(r.right - off, r.bottom)
            p.lineTo(r.left + off, r.bottom)
            p.lineTo(r.left, r.center.y)
            p.close()
            return p
        }
        "cylinder", "database" -> {
            // Cap depth is at most 7 and at most a quarter of the height. drawNode repeats this
            // formula to stroke the top cap's lower edge, so the two must stay equal.
            val cap = min(7f, r.height / 4f)
            p.moveTo(r.left, r.top + cap)
            p.lineTo(r.left, r.bottom - cap)
            // A sweep from 180° by −180° passes through 90°, the bottom point since y grows
            // downward. This traces the lower half of the bottom ellipse, from left to right.
            p.arcTo(Rect(r.left, r.bottom - 2 * cap, r.right, r.bottom), 180f, -180f, false)
            p.lineTo(r.right, r.top + cap)
            // Starting at 0° and sweeping −180° passes through 270°, the top point, closing the
            // outline along the upper half of the top cap.
            p.arcTo(Rect(r.left, r.top, r.right, r.top + 2 * cap), 0f, -180f, false)
            p.close()
            return p
        }
        "document" -> {
            // Depth of the wavy bottom edge: 12% of the height, at most 10 units.
            val cap = min(r.height * 0.12f, 10f)
            p.moveTo(r.left, r.top)
            p.lineTo(r.right, r.top)
            p.lineTo(r.right, r.bottom - cap)
            p.cubicTo(
                r.right - r.width / 4f, r.bottom - 3 * cap,
                r.left + r.width / 4f, r.bottom + cap,
                r.left, r.bottom - cap,
            )
            p.close()
            return p
        }
        else -> {
            // Plain rectangles share this 6-unit rounding with every unrecognized shape name.
            p.addRoundRect(RoundRect(r, CornerRadius(6f)))
            return p
        } // rectangle & unknown
    }
}

/** Where the content goes inside a shape: an approximate inscribed box for graphic shapes,
 *  an inset box for the rest. Falls back to [r] when the box gets too small. */
private fun contentRect(shape: String, r: Rect): Rect {
    // The inset depends on the shape so text or images stay inside the visible outline. For
    // example, a default 200×100 card becomes 176×76 after the 12-unit TEXT_PAD on every side.
    val rect = when (shape) {
        "ellipse", "circle", "double-circle" -> {
            val k = 0.14644662f // (1 - 1/sqrt(2)) / 2
            // Circles are drawn from the smaller side, centered in r, as shapePath does.
            val o = if (shape == "ellipse") r else Rect(r.center, min(r.width, r.height) / 2f)
            Rect(o.left + o.width * k + 4f, o.top + o.height * k + 4f,
                 o.right - o.width * k - 4f, o.bottom - o.height * k - 4f)
        }
        "diamond" ->
            Rect(r.left + r.width / 4f, r.top + r.height / 4f, r.right - r.width / 4f, r.bottom - r.height / 4f)
        "hexagon", "parallelogram", "trapezoid", "parallelogram-alt", "trapezoid-alt" ->
            Rect(r.left + r.width * 0.18f, r.top + TEXT_PAD, r.right - r.width * 0.18f, r.bottom - TEXT_PAD)
        "pill" -> {
            // Inset past the rounded ends.
            val ix = min(r.height, r.width) * 0.5f * 0.45f + 6f
            // For example, a 200×60 pill gets ix = 60 × 0.5 × 0.45 + 6 = 19.5 on each side.
            Rect(r.left + ix, r.top + 6f, r.right - ix, r.bottom - 6f)
        }
        // Leave room below the top cap.
        "cylinder", "database" ->
            Rect(r.left + TEXT_PAD, r.top + min(r.height * 0.2f, 24f) + 6f, r.right - TEXT_PAD, r.bottom - TEXT_PAD)
        else -> Rect(r.left + TEXT_PAD, r.top + TEXT_PAD, r.right - TEXT_PAD, r.bottom - TEXT_PAD)
    }
    // Very small nodes would leave no room after insetting. If either side drops below 4, the
    // whole rect is used instead.
    return if (rect.width < 4f || rect.height < 4f) r else rect
}

/** Graphic shapes always center their content; plain rects only when aligned to center. */
private fun centered(n: CanvasNode): Boolean = !isPlainRect(n.shape) || n.textAlign == "center"

/**
 * Maps the node's textAlign string to a Compose alignment. Any value other than the three named
 * ones falls through to the shape-based default.
 */
private fun alignOf(n: CanvasNode): TextAlign = when (n.textAlign) {
    "center" -> TextAlign.Center
    "left" -> TextAlign.Start
    "right" -> TextAlign.End
    // default: plain rects start, graphic shapes center
    else -> if (isPlainRect(n.shape)) TextAlign.Start else TextAlign.Center
}

/**
 * Matches an aliased wiki link, optionally embedded with "!", capturing the target and the alias.
 * It must run before WIKI, which would otherwise keep "target|alias" whole.
 */
private val WIKI_ALIAS = Regex("""!?\[\[([^\]|]+)\|([^\]]+)]]""")
private val WIKI = Regex("""!?\[\[([^\]]+)]]""")
/**
 * Markdown links and images. Only the bracketed text is kept and the URL is dropped.
 */
private val MD_LINK = Regex("""!?\[([^\]]*)]\([^)]*\)""")
/**
 * Paired emphasis markers are stripped as bare tokens, with no check that they pair up.
 */
private val MARKS = Regex("""\*\*|__|~~|==|`""")
private val ITALIC = Regex("""\*([^*\n]+)\*""")
private val HEADING = Regex("""^#{1,6}\s+""")
private val QUOTE = Regex("""^\s*(>\s?)+""")
/**
 * A list item with a checkbox. Group 1 keeps the indentation and group 2 holds the state
 * character.
 */
private val TASK = Regex("""^(\s*)[-*+]\s+\[([ xX])]\s+""")
private val BULLET = Regex("""^(\s*)[-*+]\s+""")

/**
 * Flattens inline Markdown to plain text in a fixed order. For example, "See [[Plan|the plan]] and
 * **[site](x)**" becomes "See the plan and site".
 */
private fun plainInline(s: String): String {
    val t = s.replace(WIKI_ALIAS, "$2")
        .replace(WIKI, "$1")
        .replace(MD_LINK, "$1")
        .replace(MARKS, "")
    // Italics are handled last, after the double markers are gone, so "**bold**" has already been
    // reduced to "bold" and cannot be half-matched as "*bold*".
    return t.replace(ITALIC, "$1")
}

/**
 * Simplified block-level Markdown for card nodes: headings bold, list items with
 * bullet/checkbox, quote markers removed, fenced code kept raw, rules and fences dropped,
 * and inline marks (wiki-links, links, bold, italics, code) flattened.
 */
private fun cardText(md: String): AnnotatedString = buildAnnotatedString {
    // True between an opening and a closing ``` line. An unclosed fence keeps every remaining line
    // raw.
    var inFence = false
    var first = true
    for (line in md.split('\n')) {
        // Fence lines toggle the mode and are never output themselves.
        if (line.trimStart().startsWith("```")) {
            inFence = !inFence
            continue
        }
        if (!inFence) {
            val trimmed = line.trim()
            // Horizontal rules are dropped only outside fences, so "---" inside code stays.
            if (trimmed == "---" || trimmed == "***") continue
        }
        // A newline is added only between emitted lines, so skipped fences and rules leave no
        // blank lines and the text has no leading newline.
        if (!first) append('\n')
        first = false
        if (inFence) {
            append(line)
            continue
        }
        // Quote markers are removed first, so a quoted heading such as "> ## Title" is still
        // detected as a heading below.
        var body = QUOTE.replace(line, "")
        // Heading status is recorded before the hashes are removed, since the match no longer
        // exists afterwards.
        val heading = HEADING.containsMatchIn(body)
        body = body.replace(HEADING, "")
        // TASK is tried before BULLET because a bullet pattern would also match "- [ ] ". For
        // example, "  - [x] done" becomes "  ☑ done". Only when there is no task match is a plain
        // "- item" turned into "• item".
        TASK.find(body)?.let {
            val mark = if (it.groupValues[2] == " ") "☐ " else "☑ "
            body = it.groupValues[1] + mark + body.substring(it.range.last + 1)
        } ?: BULLET.find(body)?.let {
            body = it.groupValues[1] + "• " + body.substring(it.range.last + 1)
        }
        // Inline flattening runs after the list prefix is rebuilt, so the inserted ☐, ☑ or •
        // symbol is not affected.
        body = plainInline(body)
        if (heading) {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold, fontSize = 16.sp)) { append(body) }
        } else {
            append(body)
        }
    }
}

/** Pre-measures every drawn string (cards, file names/excerpts, group labels, edge labels)
 *  so drawing only replays the measured layouts. */
private fun measureTexts(doc: CanvasDoc, m: TextMeasurer, pal: CanvasPalette, missing: String): CanvasTexts {
    val d = Density(1f, 1f) // canvas units are used as px
    // Since the density is 1, 14.sp becomes 14 canvas units, so text scales with the canvas
    // transform like any other shape.
    val base = TextStyle(color = pal.ink, fontSize = 14.sp, lineHeight = 20.sp)
    val nodes = HashMap<String, TextLayoutResult>()
    val groups = HashMap<String, TextLayoutResult>()
    for (n in doc.nodes) {
        if (n.type == "group") {
            if (n.label.isNotEmpty()) {
                // Group labels are one line, ellipsized to the group width minus 24. The width is
                // floored at 1 so very narrow groups still give valid constraints.
                groups[n.id] = m.measure(
                    AnnotatedString(n.label), base.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    constraints = Constraints(maxWidth = maxOf(1, (n.w - 24f).toInt())), density = d,
                )
            }
            continue
        }
        // Image file nodes get no layout, so drawNode draws them only from the decoded bitmap map.
        if (n.type == "file" && n.fileKind == "image") continue // decoded bitmap, no text
        val text: AnnotatedString = when (n.type) {
            "text" -> cardText(n.text)
            "link" -> AnnotatedString(n.url)
            "file" -> buildAnnotatedString {
                var name = n.file.substringAfterLast('/')
                // Note files show the display name from DisplayName. Other files show the raw last
                // path segment.
                if (n.fileKind == "note") name = DisplayName.of(name).name
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(name) }
                when {
                    // A missing file shows the localized "missing" string below its bold name, and
                    // any excerpt is ignored.
                    n.fileKind == "missing" -> { append('\n'); append(missing) }
                    n.excerpt.isNotEmpty() -> {
                        append("\n\n")
                        withStyle(SpanStyle(color = pal.dim)) { append(cardText(n.excerpt)) }
                    }
                }
            }
            else -> AnnotatedString("")
        }
        // Empty text gets no layout entry, and drawNode returns early when it finds none.
        if (text.isEmpty()) continue
        val box = contentRect(n.shape, n.rect)
        // Note cards are always start-aligned, whatever the node's own alignment setting.
        val align = if (n.type == "file" && n.fileKind == "note") TextAlign.Start else alignOf(n)
        // Both the width and the height are limited to the shape's content box. Text that does not
        // fit is ellipsized here, and drawNode also clips it.
        nodes[n.id] = m.measure(
            text, base.copy(color = if (n.type == "link") pal.dim else pal.ink, textAlign = align),
            constraints = Constraints(maxWidth = maxOf(1, box.width.toInt()), maxHeight = maxOf(1, box.height.toInt())),
            overflow = TextOverflow.Ellipsis, density = d,
        )
    }
    val edges = HashMap<String, TextLayoutResult>()
    for (e in doc.edges) {
        if (e.label.isNotEmpty()) {
            // Edge labels wrap at 220 canvas units with no height limit. drawEdge sizes its label
            // box from the measured result.
            edges[e.id] = m.measure(
                AnnotatedString(e.label), base.copy(color = pal.dim, fontSize = 12.5.sp, textAlign = TextAlign.Center, lineHeight = 17.sp),
                constraints = Constraints(maxWidth = 220), density = d,
            )
        }
    }
    return CanvasTexts(nodes, groups, edges)
}

/** Border style → stroke, with dash lengths scaled by [width]; `invisible` → `null`. */
private fun borderStroke(border: String, width: Float): Stroke? = when (border) {
    "dotted" -> Stroke(width = width, cap = StrokeCap.Round, join = StrokeJoin.Round,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(0.01f * width, 2.5f * width), 0f))
    "dashed" -> Stroke(width = width, cap = StrokeCap.Butt, join = StrokeJoin.Round,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f * width, 3f * width), 0f))
    "invisible" -> null
    else -> Stroke(width = width, cap = StrokeCap.Butt, join = StrokeJoin.Round, miter = 4f)
}

/**
 * Draws a group as a tinted rounded rect with a stronger header band, an optional border and an
 * optional label. Groups without a color are tinted with the ink color.
 */
private fun DrawScope.drawGroup(n: CanvasNode, pal: CanvasPalette, texts: CanvasTexts) {
    val color = canvasColor(n.color, pal.dark)
    val tint = color ?: pal.ink
    // A collapsed group keeps its top-left and width but shrinks to the header height, or to its
    // own height if that is smaller.
    val r = if (n.collapsed) Rect(n.x, n.y, n.x + n.w, n.y + min(n.h, GROUP_BAND)) else n.rect
    // The band cannot be taller than the rect, so a collapsed group is all band.
    val band = min(GROUP_BAND, r.height)
    val rr = RoundRect(r, CornerRadius(8f))
    val rounded = Path().apply { addRoundRect(rr) }
    // Body wash plus a stronger header band, both tinted over the paper.
    drawPath(rounded, mixColor(pal.paper, tint, if (pal.dark) 0.07f else 0.035f))
    // The same rounded path is drawn again, clipped to the band, so the band keeps the top corner
    // rounding without needing a separate shape.
    clipRect(r.left, r.top, r.right, r.top + band) {
        drawPath(rounded, mixColor(pal.paper, tint, if (pal.dark) 0.14f else 0.08f))
    }
    borderStroke(n.border, 1.5f)?.let {
        // With no color, the border is 30% of the way from paper to ink, giving a neutral outline
        // in either theme.
        drawPath(rounded, color ?: mixColor(pal.paper, pal.ink, 0.3f), style = it)
    }
    // In dark mode a colored label uses the raw color. In light mode it is pulled 35% toward ink
    // for contrast. Uncolored labels use a 78% paper-to-ink mix.
    texts.groups[n.id]?.let { lay ->
        val ink = if (color != null) if (pal.dark) color else mixColor(color, pal.ink, 0.35f)
        else mixColor(pal.paper, pal.ink, 0.78f)
        drawText(lay, topLeft = Offset(r.left + 10f, r.top + (band - lay.size.height) / 2), color = ink)
    }
}

/**
 * Draws one non-group node: shape fill and border, then either its image or its measured text,
 * never both.
 */
private fun DrawScope.drawNode(
    n: CanvasNode,
    pal: CanvasPalette,
    texts: CanvasTexts,
    images: Map<String, ImageBitmap>,
) {
    val r = n.rect
    val color = canvasColor(n.color, pal.dark)
    // Only image file nodes whose bitmap has finished decoding get a bitmap. Until then they are
    // drawn as an empty shape.
    val bitmap = if (n.type == "file" && n.fileKind == "image") images[n.id] else null
    // Uncolored images in plain rectangles are drawn as-is, without the shape's fill and border.
    val plainImage = bitmap != null && color == null && isPlainRect(n.shape)
    if (!plainImage) {
        val path = shapePath(n.shape, r)
        // Colored nodes use a light tint of their color over the paper. Uncolored nodes use the
        // palette's node fill.
        drawPath(path, color?.let { mixColor(pal.paper, it, if (pal.dark) 0.16f else 0.09f) } ?: pal.nodeFill, style = Fill)
        val stroke = borderStroke(n.border, 1.5f)
        val stroked = color ?: pal.nodeBorder
        if (stroke != null) {
            drawPath(path, stroked, style = stroke)
            // The cylinder outline covers only the outer silhouette, so the inner curve of the top
            // cap is stroked separately with the same cap formula as shapePath.
            if (n.shape == "database" || n.shape == "cylinder") {
                // lower edge of the top cap
                val cap = min(7f, r.height / 4f)
                drawPath(Path().apply {
                    // forceMoveTo is true, so the arc starts a new subpath and no line joins it to
                    // the empty path's origin.
                    arcTo(Rect(r.left, r.top, r.right, r.top + 2 * cap), 180f, -180f, true)
                }, stroked, style = stroke)
            }
        }
    }
    bitmap?.let {
        val inner = if (plainImage) r else contentRect(n.shape, r)
        // This is a contain fit that keeps the aspect ratio. For example, a 400×200 bitmap in a
        // 200×200 box gets scale 0.5 and is drawn at 200×100, centered 50 units down.
        val scale = min(inner.width / it.width, inner.height / it.height)
        val w = it.width * scale
        val hh = it.height * scale
        drawImage(
            it,
            dstOffset = IntOffset((inner.center.x - w / 2f).toInt(), (inner.center.y - hh / 2f).toInt()),
            dstSize = IntSize(maxOf(1, w.toInt()), maxOf(1, hh.toInt())),
        )
        // An image node never draws text, even if a layout exists.
        return
    }
    val lay = texts.nodes[n.id] ?: return
    val box = contentRect(n.shape, r)
    // File cards and non-centered text sit at the top; centered text is vertically centered.
    val vTop = if (!centered(n) || n.type == "file") box.top else box.top + (box.height - lay.size.height) / 2
    // Clipping keeps text inside the content box. coerceAtLeast pins text taller than the box to
    // its top, so overflow is cut at the bottom and not split above and below.
    clipRect(box.left, box.top, box.right, box.bottom) {
        drawText(lay, topLeft = Offset(box.left, vTop.coerceAtLeast(box.top)))
    }
}

/**
 * Builds an edge path from its precomputed points. The caller has already ensured at least two
 * points.
 */
private fun edgePath(e: CanvasEdge): Path = Path().apply {
    val pts = e.points
    moveTo(pts[0].x, pts[0].y)
    // Only a curved edge with exactly four points is drawn as one cubic, with the two middle
    // points as control points. Any other count falls back to the cornered polyline.
    if (e.curve && pts.size == 4) {
        cubicTo(pts[1].x, pts[1].y, pts[2].x, pts[2].y, pts[3].x, pts[3].y)
    } else {
        // straight segments with rounded corners
        for (i in 1 until pts.size - 1) {
            val a = pts[i - 1]
            val c = pts[i]
            val b = pts[i + 1]
            val dIn = hypot(c.x - a.x, c.y - a.y)
            val dOut = hypot(b.x - c.x, b.y - c.y)
            // The corner radius is 8 at most, and at most half the shorter neighboring leg, so
            // adjacent corners never overlap. For example, legs of 10 and 40 give a radius of 5.
            val r = min(8f, min(dIn, dOut) / 2f)
            // Near-zero radii and repeated points would divide by zero or give a degenerate curve,
            // so those corners stay sharp.
            if (r < 0.5f || dIn == 0f || dOut == 0f) {
                lineTo(c.x, c.y)
                continue
            }
            // p1 and p2 lie r units back from the corner along the incoming and outgoing legs.
            val p1 = c + (a - c) * (r / dIn)
            val p2 = c + (b - c) * (r / dOut)
            lineTo(p1.x, p1.y)
            // Control points 2/3 of the way toward the corner make this cubic equal to a quadratic
            // curve with its control point at the corner.
            val c1 = p1 + (c - p1) * (2f / 3f)
            val c2 = p2 + (c - p2) * (2f / 3f)
            cubicTo(c1.x, c1.y, c2.x, c2.y, p2.x, p2.y)
        }
        // After the last rounded corner, this closes the final straight leg. For a two-point edge
        // it is the only segment.
        lineTo(pts.last().x, pts.last().y)
    }
}

/** Length of the arrowhead along the edge for stroke width [w]. */
private fun headLength(style: String, w: Float): Float = when {
    // A blunt end is a cross bar, so the line needs no shortening for it.
    style == "blunt" -> 0f
    style.startsWith("diamond") -> (3f * w + 5f) * 1.5f
    style.startsWith("circle") -> (3f * w + 5f) * 0.9f
    else -> 3f * w + 5f
}

private fun DrawScope.drawHead(
    tip: Offset,
    angle: Float,
    style: String,
    color: Color,
    paper: Color,
    w: Float,
) {
    // Heads are drawn pointing along +x with the tip at the origin, then rotated by [angle].
    val size = 3f * w + 5f
    // A style ending in "-outline" fills its head with the paper color and strokes it with the
    // edge color.
    val outline = style.endsWith("-outline")
    val sw = Stroke(width = w, cap = StrokeCap.Round, join = StrokeJoin.Miter)
    // Rotating about the tip, then translating by the tip, maps local (0,0) onto the tip and turns
    // local +x by the angle, so every head shape is built once along the x axis.
    withTransform({
        rotate(Math.toDegrees(angle.toDouble()).toFloat(), tip)
        translate(tip.x, tip.y)
    }) {
        if (style == "blunt") {
            drawLine(color, Offset(0f, -size * 0.5f), Offset(0f, size * 0.5f), strokeWidth = w * 1.6f)
            return@withTransform
        }
        if (style == "thin-triangle") {
            drawPath(Path().apply { moveTo(-size, -size * 0.55f); lineTo(0f, 0f); lineTo(-size, size * 0.55f) },
                color, style = sw)
            return@withTransform
        }
        if (style.startsWith("circle")) {
            // The circle's center is one radius behind the origin, so the circle touches the
            // line's end point.
            val cx = -size * 0.45f
            drawCircle(if (outline) paper else color, radius = size * 0.45f, center = Offset(cx, 0f))
            drawCircle(color, radius = size * 0.45f, center = Offset(cx, 0f), style = sw)
            return@withTransform
        }
        val body = Path().apply {
            when {
                style.startsWith("diamond") -> {
                    val len = size * 1.5f
                    moveTo(0f, 0f); lineTo(-len / 2f, -size * 0.5f); lineTo(-len, 0f); lineTo(-len / 2f, size * 0.5f)
                }
                style == "halved-triangle" -> {
                    // half arrowhead on one side of the line
                    moveTo(0f, 0f); lineTo(-size, -size * 0.6f); lineTo(-size, 0f)
                }
                else -> { // triangle
                    moveTo(0f, 0f); lineTo(-size, -size * 0.5f); lineTo(-size, size * 0.5f)
                }
            }
            close()
        }
        // Filling before stroking means the shortened line and anything beneath are covered by the
        // head body.
        drawPath(body, if (outline) paper else color)
        drawPath(body, color, style = sw)
    }
}

/**
 * Draws an edge line, its arrowheads and an optional label centered at the path's midpoint. Edges
 * with fewer than two points draw nothing.
 */
private fun DrawScope.drawEdge(e: CanvasEdge, pal: CanvasPalette, texts: CanvasTexts) {
    if (e.points.size < 2) return
    val color = canvasColor(e.color, pal.dark)
    val stroke = color ?: pal.edge
    val full = edgePath(e)
    val pm = PathMeasure().also { it.setPath(full, false) }
    val len = pm.length
    // Shorten the drawn line under the arrowheads so it does not poke past them.
    val toHead = e.toEnd == "arrow"
    val fromHead = e.fromEnd == "arrow"
    // Shortening needs a measurable path. Paths of length 1 or less are drawn unchanged.
    val drawn: Path = if (len > 1f && (toHead || fromHead)) {
        // For the default triangle at width 2 the head is 3×2+5 = 11 long, so 8.8 is cut from each
        // arrowed end.
        val d2 = headLength(e.arrow, EDGE_WIDTH) * 0.8f
        // Both cuts are limited to half the length, so s ≤ t always holds and a very short edge
        // shrinks to a point, never a reversed segment.
        val s = if (fromHead) min(len / 2f, d2) else 0f
        val t = if (toHead) maxOf(len / 2f, len - d2) else len
        Path().also { pm.getSegment(s, t, it, true) }
    } else full
    // Dash lengths are in canvas units and are not scaled by the stroke width, unlike node
    // borders.
    val pathEffect = when (e.path) {
        "dotted" -> PathEffect.dashPathEffect(floatArrayOf(0.02f, 5.2f), 0f)
        "short-dashed" -> PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)
        "long-dashed" -> PathEffect.dashPathEffect(floatArrayOf(16f, 8f), 0f)
        else -> null
    }
    val cap = if (e.path == "short-dashed" || e.path == "long-dashed") StrokeCap.Butt else StrokeCap.Round
    drawPath(drawn, stroke, style = Stroke(width = EDGE_WIDTH, cap = cap, join = StrokeJoin.Round, pathEffect = pathEffect))
    // Heads are placed at the original end points, not the shortened ones, using angles
    // precomputed on the edge.
    if (toHead) drawHead(e.points.last(), e.toAngle, e.arrow, stroke, pal.paper, w = EDGE_WIDTH)
    if (fromHead) drawHead(e.points.first(), e.fromAngle, e.arrow, stroke, pal.paper, w = EDGE_WIDTH)
    val lay = texts.edges[e.id] ?: return
    // The label sits at half the arc length. A zero-length path falls back to the first point.
    val mid = if (len > 0f) pm.getPosition(len / 2f) else e.points.first()
    val boxW = lay.size.width + 14f
    val boxH = lay.size.height + 6f
    // The label box adds 7 units of horizontal and 3 units of vertical padding around the text,
    // matching the drawText offset below.
    val box = Rect(Offset(mid.x - boxW / 2f, mid.y - boxH / 2f), Size(boxW, boxH))
    drawRoundRect(pal.paper, box.topLeft, box.size, CornerRadius(4f))
    drawRoundRect(mixColor(pal.paper, stroke, 0.35f), box.topLeft, box.size, CornerRadius(4f), style = Stroke(1f))
    drawText(lay, topLeft = Offset(box.left + 7f, box.top + 3f))
}

/** Background dot grid following zoom/pan, drawn with a single `drawPoints` call. */
private fun DrawScope.drawGrid(scale: Float, offset: Offset, color: Color, dot: Float) {
    // Spacing starts at 24 canvas units in screen pixels and doubles until it is at least 14 dots
    // apart. For example, scale 0.25 with dot 3 goes 6 → 12 → 24 → 48.
    var spacing = 24f * scale
    while (spacing < 14f * dot) spacing *= 2f // sparsen when zooming out
    // This is a non-negative modulo, so panning left or up still starts the first column inside
    // the view. For example, offset −10 with spacing 24 gives x0 = 14.
    val x0 = ((offset.x % spacing) + spacing) % spacing
    val y0 = ((offset.y % spacing) + spacing) % spacing
    val pts = ArrayList<Offset>()
    var y = y0
    // Dots cover only the visible area, so the point count depends on viewport size and spacing,
    // not on document size.
    while (y < size.height) {
        var x = x0
        while (x < size.width) {
            pts.add(Offset(x, y))
            x += spacing
        }
        y += spacing
    }
    drawPoints(pts, PointMode.Points, color, strokeWidth = dot * 1.6f, cap = StrokeCap.Round)
}

/** Decodes an image downsampled with `inSampleSize` so its larger side stays near [maxSide].
 *  Returns `null` for unsupported or corrupt files. */
internal fun decodeCanvasImage(file: File, maxSide: Int): Bitmap? {
    // The first pass reads only the dimensions, so the full image is not decoded before the sample
    // size is known.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    // A non-positive size means the bounds pass could not read the file, so it is treated as
    // undecodable.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    // The sample size doubles while halving again would still leave the longer side at or above
    // maxSide. For example, a 5000-wide image with maxSide 1024 stops at sample 4 and decodes to
    // 1250 wide.
    while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
    return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
}

/** Fits the whole bounds in the viewport with 24dp padding, centered, and sets the zoom
 *  floor to half of the fit scale, at most 0.2 × density. */
private fun fitToScreen(
    doc: CanvasDoc?,
    density: Float,
    viewSize: MutableState<IntSize>,
    minScale: MutableFloatState,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) {
    // A missing document, zero viewport or empty bounds leaves the current scale and offset
    // unchanged.
    val b = doc?.bounds ?: return
    val view = viewSize.value
    if (view.width <= 0 || view.height <= 0 || b.width <= 0f || b.height <= 0f) return
    val pad = 24f * density
    // The scale is clamped to [0.01, 1.5 × density], so tiny documents are not blown up past 1.5
    // device-independent units per canvas unit. For example, bounds of 2000×1000 in a 1080×1920
    // view with density 2.75 and pad 66 gives min(0.474, 1.788) = 0.474.
    val s = min(
        (view.width - 2 * pad) / b.width,
        (view.height - 2 * pad) / b.height,
    ).coerceIn(0.01f, 1.5f * density)
    // The zoom floor is recomputed on every fit, including double-tap refits. In the example above
    // it becomes min(0.237, 0.55) = 0.237.
    minScale.floatValue = min(s * 0.5f, density * 0.2f)
    scale.floatValue = s
    // The offset puts the bounds center at the view center, under the same offset + world × scale
    // mapping the drawing uses.
    offset.value = Offset(
        view.width / 2f - b.center.x * s,
        view.height / 2f - b.center.y * s,
    )
}

/** Double tap refits the canvas; a single tap opens the tapped file or link card. */
private fun canvasTapHandler(
    doc: CanvasDoc,
    density: Float,
    viewSize: MutableState<IntSize>,
    minScale: MutableFloatState,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    onOpenFile: (String) -> Unit,
    context: Context,
): PointerInputEventHandler = PointerInputEventHandler {
    // Taps are turned back into world coordinates by undoing the draw transform. lastOrNull picks
    // the node drawn last, so the visually topmost card wins. Groups are never hit.
    detectTapGestures(
        onDoubleTap = { fitToScreen(doc, density, viewSize, minScale, scale, offset) },
        onTap = { position ->
            val world = (position - offset.value) / scale.floatValue
            doc.nodes.lastOrNull { it.type != "group" && it.rect.contains(world) }?.let { hit ->
                when (hit.type) {
                    "file" -> if (hit.fileKind != "missing") onOpenFile(hit.file)
                    "link" -> runCatching {
                        // A link that no app can open, or an unparseable URL, throws here.
                        // runCatching drops the exception so the tap does nothing.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(hit.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                }
            }
        },
    )
}

/** Drag pans and pinch zooms around the centroid, clamped to [minScale]..[maxScale]. */
private fun canvasZoomHandler(
    maxScale: Float,
    scale: MutableFloatState,
    minScale: MutableFloatState,
    offset: MutableState<Offset>,
): PointerInputEventHandler = PointerInputEventHandler {
    // Each gesture update changes the scale and offset together, so the canvas and tap mapping
    // stay consistent frame to frame.
    detectTransformGestures { centroid, pan, zoom, _ ->
        val old = scale.floatValue
        // The zoom floor is read on every update, so a refit that lowers or raises minScale
        // affects the next pinch.
        val newScale = (old * zoom).coerceIn(minScale.floatValue, maxScale)
        // the point under the centroid stays put during the pinch
        offset.value = centroid - (centroid - offset.value) * (newScale / old) + pan
        // The offset is computed with the old scale before the new scale is stored. For example,
        // old 1, zoom 2, centroid (100,100), offset 0 gives offset (−100,−100), and world point
        // 100 stays under the finger.
        scale.floatValue = newScale
    }
}

/**
 * Shows only the last path segment without its extension. For example, "notes/Plan.canvas" shows
 * "Plan".
 */
@Composable
private fun canvasTitle(rel: String) {
    Text(
        text = rel.substringAfterLast('/').removeSuffix(".canvas"),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        color = MaterialTheme.colorScheme.primary,
    )
}

@Composable
private fun canvasBackNavigation(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
    }
}

@Composable
private fun canvasActions(onOpenAsCode: () -> Unit) {
    IconButton(onClick = onOpenAsCode) {
        Icon(Icons.Default.Description, contentDescription = stringResource(R.string.view_as_text))
    }
}

/**
 * Top-level canvas viewer. It owns loading, text measurement, image decoding, view fitting and
 * gesture state for one canvas path, and it chooses between an error message, a loading view and
 * the drawn canvas.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CanvasScreen(
    vault: Vault,
    rel: String,
    onBack: () -> Unit,
    /** Opens a file node's vault path. */
    onOpenFile: (String) -> Unit,
    /** Shows the canvas file as text. */
    onOpenAsCode: () -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current.density

    // Keyed by the path, so opening another canvas clears the old document and error flag before
    // the new load finishes.
    var documentCanvas by remember(rel) { mutableStateOf<CanvasDoc?>(null) }
    var loadFailed by remember(rel) { mutableStateOf(false) }
    // The load runs once per path. Any thrown failure only sets the flag, and the error branch
    // below shows the generic message.
    LaunchedEffect(rel) {
        runCatching { vault.canvas(rel) }
            .onSuccess { documentCanvas = it }
            .onFailure { loadFailed = true }
    }

    // The palette is rebuilt each composition from the theme, so switching light or dark mode
    // changes the fills and the measured text colors.
    val pal = CanvasPalette(MaterialTheme.colorScheme.background, MaterialTheme.colorScheme.onBackground)
    val missing = stringResource(R.string.canvas_file_missing)
    val measurer = rememberTextMeasurer()
    val doc = documentCanvas
    // Text layouts are cached until the document, paper, ink or missing-file string changes.
    // Documents with an error code get no layouts.
    val texts = remember(doc, pal.paper, pal.ink, missing) {
        doc?.takeIf { it.error.isEmpty() }?.let { measureTexts(it, measurer, pal, missing) }
    }

    // file-node images, downsampled on decode and keyed by node id.
    val images = remember(doc) { mutableStateMapOf<String, ImageBitmap>() }
    // Images are decoded one at a time on the IO dispatcher. Each finished bitmap is added to the
    // state map, which redraws the canvas, so images appear one by one.
    LaunchedEffect(doc) {
        val d = doc ?: return@LaunchedEffect
        // Only the first MAX_IMAGES image nodes in document order are considered.
        for (n in d.nodes.filter { it.type == "file" && it.fileKind == "image" }.take(MAX_IMAGES)) {
            val file = vault.file(n.file) ?: continue
            // Files over 32 MiB on disk are skipped before decoding, and their nodes stay as empty
            // shapes.
            if (file.length() > MAX_IMAGE_BYTES) continue
            val bm = withContext(Dispatchers.IO) {
                decodeCanvasImage(file, IMAGE_SIDE)
            } ?: continue
            images[n.id] = bm.asImageBitmap()
        }
    }

    // Zoom and pan, written by the gesture handlers and read while drawing.
    val scale = remember(rel) { mutableFloatStateOf(1f) }
    // Scale and offset reset to 1 and zero for each new path until the auto-fit replaces them.
    val offset = remember(rel) { mutableStateOf(Offset.Zero) }

    // Viewport size and a one-time auto-fit per file.
    val viewSize = remember { mutableStateOf(IntSize.Zero) }
    // Keyed by the path, so each file is fitted once. Later viewport size changes, such as
    // rotation, do not refit it.
    val didFit = remember(rel) { mutableStateOf(false) }
    // Starting zoom floor until fitToScreen computes one from the document bounds.
    val minScale = remember(rel) { mutableFloatStateOf(0.05f) }
    val maxScale = 4f * density
    // Re-runs when the document arrives or the viewport is first measured, whichever happens last,
    // so the fit waits for both.
    LaunchedEffect(doc, viewSize.value) {
        if (didFit.value || doc == null || doc.error.isNotEmpty()) return@LaunchedEffect
        if (viewSize.value.width > 0) {
            fitToScreen(doc, density, viewSize, minScale, scale, offset)
            didFit.value = true
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { canvasTitle(rel) },
                navigationIcon = { canvasBackNavigation(onBack) },
                actions = { canvasActions(onOpenAsCode) },
            )
        },
    ) { pad ->
        if (loadFailed || (doc != null && doc.error.isNotEmpty())) {
            // When loading threw, doc is null and the generic message is shown. Unknown error
            // codes, including "not-found", get the same message.
            val msg = when (doc?.error) {
                "too-large" -> R.string.canvas_too_large
                "newer-format" -> R.string.canvas_newer
                "invalid" -> R.string.canvas_invalid
                else -> R.string.cannot_show
            }
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(pad)
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(msg))
                    // "View as text" is offered only when a document object exists and its error
                    // is not "not-found".
                    if (doc != null && doc.error != "not-found") {
                        TextButton(onClick = onOpenAsCode) {
                            Text(stringResource(R.string.view_as_text))
                        }
                    }
                }
            }
            return@Scaffold
        }
        // With a valid document, texts is non-null as soon as doc is, so this branch covers only
        // the time before loading finishes.
        if (doc == null || texts == null) {
            Box(Modifier.padding(pad)) { LoadingScreen() }
            return@Scaffold
        }
        // Handlers are remembered so pointerInput does not restart on every recomposition and drop
        // a gesture in progress.
        val pinch = remember(scale, minScale, maxScale, offset) {
            canvasZoomHandler(maxScale, scale, minScale, offset)
        }

        // The tap handler captures the current document and callback, so it is rebuilt when they
        // change, and pointerInput restarts with it.
        val tap = remember(doc, density, minScale, scale, offset, onOpenFile, context) {
            canvasTapHandler(doc, density, viewSize, minScale, scale, offset, onOpenFile, context)
        }

        // The canvas fills the space left by the top bar and clips to it. The size listener feeds
        // the viewport state that fitting depends on.
        Canvas(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .clipToBounds()
                .onSizeChanged { viewSize.value = it }
                .pointerInput(doc, pinch)
                .pointerInput(doc, tap),
        ) {
            // The paper and grid are drawn before the world transform, so they stay in screen
            // space while the grid follows pan and zoom through its own math.
            drawRect(pal.paper)
            drawGrid(scale.floatValue, offset.value, pal.grid, density)
            // The world maps to the screen as offset + point × scale, the same mapping that
            // fitToScreen sets and the tap handler inverts.
            withTransform({
                translate(offset.value.x, offset.value.y)
                this.scale(scale.floatValue, scale.floatValue, Offset.Zero)
            }) {
                // Layering is fixed: all groups first, then edges, then nodes, so edges pass under
                // cards but over group backgrounds.
                doc.nodes.forEach { if (it.type == "group") drawGroup(it, pal, texts) }
                doc.edges.forEach { drawEdge(it, pal, texts) }
                doc.nodes.forEach { if (it.type != "group") drawNode(it, pal, texts, images) }
            }
        }
    }
}
