/*
 * The editor's tools: each id of ToolbarOrder with its icon, label and action on the field. The
 * caller adds the tools that need more than the field (attachments), and only tools in this list
 * are offered on the bar and in the panel.
 */
package br.com.ralvaza

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** As ferramentas de formatação, seguidas de [extra]. */
@Composable
internal fun rememberEditorTools(extra: List<EditorTool>): List<EditorTool> {
    // The context is read here, during composition, because the remember block below is not
    // composable and cannot read LocalContext.current itself.
    val ctx = LocalContext.current
    // The list is rebuilt only when the context or extra changes, and remember compares extra by
    // equals, so an equal new list keeps the old tools; labels are resolved once, at build time.
    return remember(ctx, extra) {
        // t resolves the string resource at once, so each EditorTool carries ready label text
        // instead of a resource id.
        fun t(id: String, icon: Int, label: Int, action: (android.widget.EditText) -> Unit) =
            EditorTool(id, icon, ctx.getString(label), action)
        // The bar and panel get the tools in this order, with the caller's extra tools always
        // after the formatting ones.
        listOf(
            t("bold", R.drawable.tb_bold, R.string.fmt_bold) { MarkdownActions.wrap(it, "**") },
            t("italic", R.drawable.tb_italic, R.string.fmt_italic) { MarkdownActions.wrap(it, "*") },
            t("heading", R.drawable.tb_h_1, R.string.fmt_heading) { MarkdownActions.cycleHeading(it) },
            t("list", R.drawable.tb_list, R.string.fmt_list) { MarkdownActions.toggleLinePrefix(it, "- ") },
            t("task", R.drawable.tb_checklist, R.string.fmt_task) { MarkdownActions.toggleLinePrefix(it, "- [ ] ") },
            t("link", R.drawable.tb_link, R.string.fmt_link) { MarkdownActions.wrap(it, "[[", "]]") },
            t("numbered", R.drawable.tb_list_numbers, R.string.fmt_numbered) { MarkdownActions.toggleLinePrefix(it, "1. ") },
            t("code", R.drawable.tb_code, R.string.fmt_code) { MarkdownActions.wrap(it, "`") },
            t("strike", R.drawable.tb_strikethrough, R.string.fmt_strike) { MarkdownActions.wrap(it, "~~") },
            t("quote", R.drawable.tb_quote, R.string.fmt_quote) { MarkdownActions.toggleQuote(it) },
            t("codeblock", R.drawable.tb_braces, R.string.fmt_code_block) { MarkdownActions.toggleCodeBlock(it) },
            t("rule", R.drawable.tb_separator_horizontal, R.string.fmt_rule) { MarkdownActions.horizontalRule(it) },
            t("date", R.drawable.tb_calendar_event, R.string.fmt_date) { MarkdownActions.insert(it, LocalDate.now().toString()) },
            t("time", R.drawable.tb_clock, R.string.fmt_time) {
                // The date and time are read on each tap, inside the action, not when the list is
                // built; at 9:05 in the morning this inserts "09:05" on a 24-hour clock.
                MarkdownActions.insert(it, LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")))
            },
            t("table", R.drawable.tb_table, R.string.fmt_table) { MarkdownActions.table(it) },
            t("indent", R.drawable.tb_indent_increase, R.string.fmt_indent) { MarkdownActions.indent(it) },
            t("outdent", R.drawable.tb_indent_decrease, R.string.fmt_outdent) { MarkdownActions.outdent(it) },
        ) + extra
    }
}
