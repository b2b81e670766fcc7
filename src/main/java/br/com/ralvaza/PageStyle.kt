/*
 * Builds the CSS text for each page. Every sheet starts with the shared @font-face block, then
 * adds either the note typography or the code layout, then the dark or light palette. Last comes a
 * body rule built from the instance's background and text Ints. Because that rule is appended
 * after the theme, with the same selector, the Ints override the theme's body colours. Everything
 * except that final rule is a constant concatenated at compile time. Each getter rebuilds its
 * string on every read, and no state is shared.
 */
package br.com.ralvaza

/**
 * Estilo de cada página: o bloco de @font-face, a folha do tema (escuro/claro)
 * e as cores base.
 */
data class PageStyle(
    val dark: Boolean,
    val background: Int,
    val text: Int,
) {

    /** Folha da página de código-fonte: a do tema, seguida das cores base. */
    val codeCss: String get() = (if (dark) CODE_CSS_DARK else CODE_CSS_LIGHT) + cores

    /** Estilo completo da nota (bloco partilhado + folha do tema + cores base). */
    val noteCss: String
        get() = (if (dark) NOTE_CSS_DARK else NOTE_CSS_LIGHT) + cores

    /** Cores base, acrescentadas ao fim da folha. */
    private val cores: String
        get() = "body { background:${hex(background)}; color:${hex(text)}; }"

    /**
     * Drops the alpha byte, keeps the 24 RGB bits and prints them as six upper-case hex digits.
     * For example, 0xFF121212 gives "#121212", and 0x7FFFFFFF gives "#FFFFFF", so a translucent
     * Int still yields an opaque CSS colour.
     */
    private fun hex(c: Int): String = "#%06X".format(c and 0xFFFFFF)

    /**
     * All sheets below are compile-time constants built from BASE plus either BODY or CODE_BASE.
     * The font faces are therefore declared on every page, and only the theme tail differs between
     * dark and light.
     */
    companion object {
        // Fontes servidas por URL interna do app (appassets.androidplatform.net).
        private const val BASE =
            "\n@font-face { font-family: 'Inter'; font-weight: 400; font-style: normal; src: url('https://appassets.androidplatform.net/fonts/inter/Inter-Regular.ttf'); }\n" +
                "@font-face { font-family: 'Inter'; font-weight: 700; font-style: normal; src: url('https://appassets.androidplatform.net/fonts/inter/Inter-Bold.ttf'); }\n" +
                "@font-face { font-family: 'Inter'; font-weight: 400; font-style: italic; src: url('https://appassets.androidplatform.net/fonts/inter/Inter-Italic.ttf'); }\n" +
                "@font-face { font-family: 'Inter'; font-weight: 700; font-style: italic; src: url('https://appassets.androidplatform.net/fonts/inter/Inter-BoldItalic.ttf'); }\n" +
                "@font-face { font-family: 'Cascadia Mono'; font-weight: 400; font-style: normal; src: url('https://appassets.androidplatform.net/fonts/cascadia-mono/CascadiaMono-Regular.ttf'); }\n" +
                "@font-face { font-family: 'Cascadia Mono'; font-weight: 700; font-style: normal; src: url('https://appassets.androidplatform.net/fonts/cascadia-mono/CascadiaMono-Bold.ttf'); }\n" +
                "@font-face { font-family: 'Cascadia Mono'; font-weight: 400; font-style: italic; src: url('https://appassets.androidplatform.net/fonts/cascadia-mono/CascadiaMono-Italic.ttf'); }\n" +
                "@font-face { font-family: 'Cascadia Mono'; font-weight: 700; font-style: italic; src: url('https://appassets.androidplatform.net/fonts/cascadia-mono/CascadiaMono-BoldItalic.ttf'); }\n\n"

        // Holds the typography shared by both note themes. Its only colours are translucent greys
        // (the four-digit #888x forms carry an alpha digit), so it reads on either theme. Task
        // items get a drawn box: the native checkbox loses its appearance and pointer events, and
        // a hanging indent keeps wrapped lines aligned with the text. Callout boxes take their
        // accent from the --callout variable, which each theme tail sets per callout class.
        private const val BODY =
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

        // This is the dark note tail. It first sets the --callout accent per callout class, with
        // several class names sharing one colour, then the body, pre, link and .r0 to .r5 colours.
        // Its body background and colour are later overridden by cores, which noteCss appends
        // after this string with the same selector, so the instance's background and text Ints
        // decide them.
        private const val NOTE_CSS_DARK = BASE + BODY +
            ".callout{--callout:#4493f8}.callout-tip,.callout-hint,.callout-success,.callout-check,.callout-done{--callout:#3fb950}.callout-important,.callout-example,.callout-quote,.callout-cite,.callout-abstract,.callout-summary,.callout-tldr{--callout:#ab7df8}.callout-warning,.callout-attention{--callout:#d29922}.callout-caution,.callout-danger,.callout-error,.callout-bug,.callout-failure,.callout-fail,.callout-missing{--callout:#f85149}" +
            "body { background:#121212; color:#e6e6e6; } pre { background:#1e1e1e; } a { color:#7fb3ff; } .r0{color:#8b949e;font-style:italic} .r1{color:#ff7b72} .r2{color:#a5d6ff} .r3{color:#79c0ff} .r4{color:#d2a8ff} .r5{color:#ffa657}"

        // This is the light counterpart of NOTE_CSS_DARK, with the same selectors in the same
        // order. A new callout class or .r class must be added to both strings to keep the themes
        // in step.
        private const val NOTE_CSS_LIGHT = BASE + BODY +
            ".callout{--callout:#0969da}.callout-tip,.callout-hint,.callout-success,.callout-check,.callout-done{--callout:#197335}.callout-important,.callout-example,.callout-quote,.callout-cite,.callout-abstract,.callout-summary,.callout-tldr{--callout:#6f42c1}.callout-warning,.callout-attention{--callout:#8a5a00}.callout-caution,.callout-danger,.callout-error,.callout-bug,.callout-failure,.callout-fail,.callout-missing{--callout:#cf222e}" +
            "body { background:#ffffff; color:#1f2328; } pre { background:#f3f4f6; } a { color:#0969da; } .r0{color:#6e7781;font-style:italic} .r1{color:#cf222e} .r2{color:#0a3069} .r3{color:#0550ae} .r4{color:#8250df} .r5{color:#953800}"

        // Folha do código-fonte: compartilha as fontes, mas dispensa a tipografia
        // da nota; o body fica sem margem e o <pre> pega a largura toda.
        private const val CODE_BASE =
            "body { margin: 0; }\n" +
                "pre.code { margin: 0; padding: 12px 16px; font: 13px/1.5 'Cascadia Mono', monospace; white-space: pre; overflow-x: auto; }\n" +
                "pre.code .r0 { font-style: italic; }\n" +
                "p.cut { padding: 0 16px; }\n"

        // This is the code-page tail. Unlike the note tails, it has no callout, pre or link
        // colours. Here .r0 gets only its colour, because its italic comes from CODE_BASE. Its
        // body colours are again overridden by cores.
        private const val CODE_CSS_DARK = BASE + CODE_BASE +
            "body { background:#121212; color:#e6e6e6; } .r0{color:#8b949e} .r1{color:#ff7b72} .r2{color:#a5d6ff} .r3{color:#79c0ff} .r4{color:#d2a8ff} .r5{color:#ffa657}"

        // This is the light twin of CODE_CSS_DARK. Its text colour differs from NOTE_CSS_LIGHT's,
        // but cores replaces both.
        private const val CODE_CSS_LIGHT = BASE + CODE_BASE +
            "body { background:#ffffff; color:#24292f; } .r0{color:#6e7781} .r1{color:#cf222e} .r2{color:#0a3069} .r3{color:#0550ae} .r4{color:#8250df} .r5{color:#953800}"
    }
}
