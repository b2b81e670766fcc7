/*
 * Builds the WebView stylesheets as compile-time string constants, so every theme is fixed at
 * build time and nothing is concatenated at runtime. FONT_CSS declares the Inter and Cascadia Mono
 * faces from the app-asset host and heads both BASE_CSS (note reading) and CODE_BASE_CSS (code
 * view). Each themed sheet appends its colours after the base, so at equal specificity the later
 * theme rule wins; for example, the theme's `pre` background joins the base `pre` padding rather
 * than replacing it. NOTEBOOK_CSS uses only translucent #RGBA greys that read on either
 * background, and it declares no @font-face, so its Cascadia Mono resolves only if another sheet
 * in the same page declares that face; otherwise it falls back to monospace. The zip limits are
 * Long because the total, 2048 × 1024 × 1024 = 2147483648, is one more than Int.MAX_VALUE, and an
 * Int product would overflow.
 */
package br.com.ralvaza

/** Teto de bytes inflados numa entrada do zip. */
private const val MAX_ZIP_ENTRY = 64L * 1024 * 1024

/** Teto do total inflado do zip inteiro. */
private const val MAX_ZIP_TOTAL = 2048L * 1024 * 1024

/* Fontes embutidas, servidas pelo asset loader do WebView. */
private const val FONT_CSS =
    "\n" +
        "@font-face { font-family: 'Inter'; font-weight: 400; font-style: normal; src: url('https://appassets.androidplatform.net/fonts/inter/Inter-Regular.ttf'); }\n" +
        "@font-face { font-family: 'Inter'; font-weight: 700; font-style: normal; src: url('https://appassets.androidplatform.net/fonts/inter/Inter-Bold.ttf'); }\n" +
        "@font-face { font-family: 'Inter'; font-weight: 400; font-style: italic; src: url('https://appassets.androidplatform.net/fonts/inter/Inter-Italic.ttf'); }\n" +
        "@font-face { font-family: 'Inter'; font-weight: 700; font-style: italic; src: url('https://appassets.androidplatform.net/fonts/inter/Inter-BoldItalic.ttf'); }\n" +
        "@font-face { font-family: 'Cascadia Mono'; font-weight: 400; font-style: normal; src: url('https://appassets.androidplatform.net/fonts/cascadia-mono/CascadiaMono-Regular.ttf'); }\n" +
        "@font-face { font-family: 'Cascadia Mono'; font-weight: 700; font-style: normal; src: url('https://appassets.androidplatform.net/fonts/cascadia-mono/CascadiaMono-Bold.ttf'); }\n" +
        "@font-face { font-family: 'Cascadia Mono'; font-weight: 400; font-style: italic; src: url('https://appassets.androidplatform.net/fonts/cascadia-mono/CascadiaMono-Italic.ttf'); }\n" +
        "@font-face { font-family: 'Cascadia Mono'; font-weight: 700; font-style: italic; src: url('https://appassets.androidplatform.net/fonts/cascadia-mono/CascadiaMono-BoldItalic.ttf'); }\n"

/* Folha comum da leitura de notas, sem cores de tema. */
private const val BASE_CSS =
    FONT_CSS +
        "\n" +
        "body { font-family: 'Inter', sans-serif; line-height: 1.5; margin: 0 auto; padding: 16px; max-width: 42em; word-wrap: break-word; }\n" +
        "h1, h2, h3, h4, h5, h6 { line-height: 1.25; margin: 1.2em 0 0.5em; }\n" +
        "h1 { font-size: 1.6em; } h2 { font-size: 1.35em; } h3 { font-size: 1.15em; } h4, h5, h6 { font-size: 1em; }\n" +
        "p, ul, ol, blockquote, table, pre { margin: 0 0 0.9em; }\n" +
        "img { max-width: 100%; height: auto; }\n" +
        "pre, code { font-family: 'Cascadia Mono', monospace; font-size: 0.9em; }\n" +
        "pre code { font-size: 1em; }\n" +
        ":not(pre) > code { padding: 0.1em 0.3em; border-radius: 4px; background: #8882; }\n" +
        "pre { padding: 8px; overflow-x: auto; border-radius: 6px; }\n" +
        "table { border-collapse: collapse; } td, th { border: 1px solid #8884; padding: 4px 8px; }\n" +
        "blockquote { margin-left: 0; padding-left: 12px; border-left: 3px solid #8888; }\n" +
        "/* A caixa que se marca na leitura: o toque vai ao link, nao ao <input> desabilitado. */\n" +
        "a.ln-task { text-decoration: none; display: inline-block; width: 32px; min-height: 32px; text-indent: 0; }\n" +
        "/* O <input> desabilitado sai cinza no Chromium mesmo marcado, e a caixa parecia inerte: ela e' desenhada aqui.\n" +
        "   Sem o link (o caderno, que so' se le'), a caixa vem direto no item e ganha o mesmo desenho. */\n" +
        "a.ln-task input, li.task > input { pointer-events: none; -webkit-appearance: none; appearance: none; width: 18px; height: 18px; margin: 0 6px 0 0; vertical-align: -3px; border: 2px solid currentColor; border-radius: 3px; opacity: .7; }\n" +
        "a.ln-task input:checked, li.task > input:checked { opacity: 1; border-color: #1a73e8; background: #1a73e8 url(\"data:image/svg+xml,%3Csvg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 24 24'%3E%3Cpath d='M5 12l5 5L19 7' fill='none' stroke='white' stroke-width='3'/%3E%3C/svg%3E\") center/100% no-repeat; }\n" +
        "/* Recuo pendurado: a linha que quebra alinha com o texto, nao volta para baixo da caixa\n" +
        "   (32px da caixa + o espaco que o nucleo poe depois dela). A sublista desfaz o recuo,\n" +
        "   senao a subtarefa andaria 32px a mais. */\n" +
        "li.task { list-style: none; padding-left: calc(32px + .28em); text-indent: calc(-32px - .28em); }\n" +
        "li.task > input { margin-right: 14px; }\n" +
        "li.task ul, li.task ol, li.task p { text-indent: 0; }\n" +
        "li.task > ul, li.task > ol { margin-left: calc(-32px - .28em); }\n" +
        "/* A tarefa feita fica riscada, como no editor; com sublista, nao (o risco desceria para os filhos). */\n" +
        "li.task:has(> a > input:checked, > input:checked):not(:has(ul, ol)) { text-decoration: line-through; opacity: .6; }\n" +
        "/* Sem bala, a lista de tarefas nao precisa do recuo inteiro da bala (o print mostrou a caixa longe do texto). */\n" +
        "ul:has(> li.task) { padding-left: 1.2em; }\n" +
        ".callout { margin: 0 0 0.9em; padding: 0.5em 0.9em; border-left: 4px solid var(--callout); border-radius: 4px; background: #8881; }\n" +
        ".callout > :last-child { margin-bottom: 0; }\n" +
        ".callout-title { font-weight: 600; margin: 0 0 0.3em; color: var(--callout); }\n"

/* Seletores dos tipos de callout agrupados por cor. */
private const val CALLOUT_TIP = ".callout-tip,.callout-hint,.callout-success,.callout-check,.callout-done"
/**
 * Each group is one comma-joined selector list with no trailing comma, so appending
 * "{--callout:...}" in CALLOUT_LIGHT and CALLOUT_DARK yields a single valid rule that gives every
 * alias the same colour. A callout type listed in no group keeps the default colour set on plain
 * `.callout`.
 */
private const val CALLOUT_IMPORTANT =
    ".callout-important,.callout-example,.callout-quote,.callout-cite,.callout-abstract,.callout-summary,.callout-tldr"
/**
 * The warning and attention callouts share one colour, as with the other groups. Adding a new
 * alias here recolours it in both themes at once, because CALLOUT_LIGHT and CALLOUT_DARK both
 * reuse this same constant.
 */
private const val CALLOUT_WARNING = ".callout-warning,.callout-attention"
/**
 * A selector placed in two groups would take the colour of whichever group comes later in
 * CALLOUT_LIGHT or CALLOUT_DARK, since all of these selectors have equal specificity. Listing each
 * type only once keeps its colour predictable.
 */
private const val CALLOUT_DANGER =
    ".callout-caution,.callout-danger,.callout-error,.callout-bug,.callout-failure,.callout-fail,.callout-missing"

/**
 * The default `.callout` rule must come first. An element with class "callout callout-warning"
 * matches both `.callout{--callout:#0969da}` and the warning rule, and both have specificity
 * (0,1,0), so the later one wins and the variable becomes #8a5a00. BASE_CSS reads var(--callout)
 * for both the left border and the `.callout-title` colour, so this one variable recolours both.
 * The variable is resolved on each element, so it does not matter that these rules come after
 * BASE_CSS in LIGHT_CSS.
 */
private const val CALLOUT_LIGHT =
    ".callout{--callout:#0969da}" +
        CALLOUT_TIP + "{--callout:#197335}" +
        CALLOUT_IMPORTANT + "{--callout:#6f42c1}" +
        CALLOUT_WARNING + "{--callout:#8a5a00}" +
        CALLOUT_DANGER + "{--callout:#cf222e}"

/**
 * This is the dark counterpart of CALLOUT_LIGHT, with the same groups in the same order and only
 * the colour values changed. A type that has a colour in one theme therefore has one in the other,
 * and LIGHT_CSS and DARK_CSS differ only in this block and in the trailing palette for body, pre,
 * links and the .r0 to .r5 classes.
 */
private const val CALLOUT_DARK =
    ".callout{--callout:#4493f8}" +
        CALLOUT_TIP + "{--callout:#3fb950}" +
        CALLOUT_IMPORTANT + "{--callout:#ab7df8}" +
        CALLOUT_WARNING + "{--callout:#d29922}" +
        CALLOUT_DANGER + "{--callout:#f85149}"

/** Leitura de notas, tema claro. */
const val LIGHT_CSS =
    BASE_CSS + CALLOUT_LIGHT +
        "body { background:#ffffff; color:#1f2328; } pre { background:#f3f4f6; } a { color:#0969da; } " +
        ".r0{color:#6e7781;font-style:italic} .r1{color:#cf222e} .r2{color:#0a3069} .r3{color:#0550ae} .r4{color:#8250df} .r5{color:#953800}"

/** Leitura de notas, tema escuro. */
const val DARK_CSS =
    BASE_CSS + CALLOUT_DARK +
        "body { background:#121212; color:#e6e6e6; } pre { background:#1e1e1e; } a { color:#7fb3ff; } " +
        ".r0{color:#8b949e;font-style:italic} .r1{color:#ff7b72} .r2{color:#a5d6ff} .r3{color:#79c0ff} .r4{color:#d2a8ff} .r5{color:#ffa657}"

/* Folha comum da visualizacao de codigo, sem cores de tema. */
private const val CODE_BASE_CSS =
    FONT_CSS +
        "\n" +
        "body { margin: 0; }\n" +
        "pre.code { margin: 0; padding: 12px 16px; font: 13px/1.5 'Cascadia Mono', monospace; white-space: pre; overflow-x: auto; }\n" +
        "pre.code .r0 { font-style: italic; }\n" +
        "p.cut { padding: 0 16px; }\n"

/** Visualizacao de codigo, tema claro. */
const val CODE_LIGHT_CSS =
    CODE_BASE_CSS +
        "body { background:#ffffff; color:#24292f; } " +
        ".r0{color:#6e7781} .r1{color:#cf222e} .r2{color:#0a3069} .r3{color:#0550ae} .r4{color:#8250df} .r5{color:#953800}"

/** Visualizacao de codigo, tema escuro. */
const val CODE_DARK_CSS =
    CODE_BASE_CSS +
        "body { background:#121212; color:#e6e6e6; } " +
        ".r0{color:#8b949e} .r1{color:#ff7b72} .r2{color:#a5d6ff} .r3{color:#79c0ff} .r4{color:#d2a8ff} .r5{color:#ffa657}"

/** Celulas do caderno (cabecalho, codigo e saida da execucao). */
const val NOTEBOOK_CSS =
    "\n" +
        "section.ln-cell { margin: 0 0 18px; border: 1px solid #8884; border-radius: 8px; overflow: hidden; }\n" +
        "a.ln-cell-head { display: flex; align-items: center; justify-content: space-between; min-height: 36px; padding: 4px 12px; background: #8881; border-bottom: 1px solid #8884; color: inherit; text-decoration: none; font: 13px 'Cascadia Mono', monospace; }\n" +
        "a.ln-cell-head .ln-cell-name::after { content: \"  \u270e\"; opacity: .6; }\n" +
        ".ln-cell-lang { opacity: .6; }\n" +
        ".ln-cell-md { padding: 2px 12px; }\n" +
        "section.ln-cell > pre.code { margin: 0; padding: 10px 12px; border-radius: 0; font: 13px/1.5 'Cascadia Mono', monospace; white-space: pre; overflow-x: auto; }\n" +
        "section.ln-cell > pre.code .r0 { font-style: italic; }\n" +
        "details.ln-run { border-top: 1px dashed #8886; padding: 6px 12px 10px; font-size: 13px; }\n" +
        "details.ln-run summary { opacity: .7; }\n" +
        "details.ln-run-fail summary { color: #d1242f; opacity: 1; }\n" +
        "pre.ln-out { margin: 6px 0 0; max-height: 18em; overflow: auto; font: 12px/1.45 'Cascadia Mono', monospace; white-space: pre; }\n" +
        "p.ln-empty { opacity: .6; }\n" +
        "p.ln-hint { margin: 0 0 14px; font-size: 13px; opacity: .7; }\n"
