package br.com.ralvaza

import android.content.ClipboardManager
import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText

/** EditText da nota: sem interface de extração no IME; cursor, atalhos de teclado,
 *  Tab e colagem de HTML são repassados aos callbacks abaixo. */
class NoteEditText(ctx: Context) : EditText(ctx) {
    /** Chamado com a nova posição do cursor. */
    var aoMoverCursor: ((Int) -> Unit)? = null
    /** Pilha de desfazer. */
    var pilhaDesfazer: EditHistory? = null
    /** true = consumiu o evento (não propaga ao super). */
    var aoAtalho: ((keyCode: Int, KeyEvent) -> Boolean)? = null

    /** Colagem de HTML: recebe o HTML e o texto puro do clipe. true =
     *  consumiu o colar; false = cai no colar padrão do super. */
    var aoColarHtml: ((html: String, texto: String) -> Boolean)? = null

    /** Tab/Shift+Tab sem Ctrl/Alt/Meta; recebe se Shift está pressionado.
     *  true = consumiu o evento. */
    var aoTab: ((shift: Boolean) -> Boolean)? = null

    init {
        // Evita a interface de extração do IME (modo tela-cheia em paisagem).
        imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        aoMoverCursor?.invoke(selStart)
    }

    /** Colar: se o primeiro item do clipe traz HTML, oferece-o a [aoColarHtml];
     *  sem HTML, ou se não for consumido, segue o colar padrão. */
    override fun onTextContextMenuItem(id: Int): Boolean {
        if (id == android.R.id.paste) {
            val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .primaryClip
            val item = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
            val html = item?.htmlText
            if (item != null && html != null &&
                aoColarHtml?.invoke(html, item.coerceToText(context).toString()) == true
            ) return true
        }
        return super.onTextContextMenuItem(id)
    }

    /** Atalhos de teclado: [aoAtalho] primeiro, depois o tratamento padrão. */
    override fun onKeyShortcut(keyCode: Int, event: KeyEvent): Boolean =
        aoAtalho?.invoke(keyCode, event) == true || super.onKeyShortcut(keyCode, event)

    /** Tab sem Ctrl/Alt/Meta vai a [aoTab] antes do tratamento padrão. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_TAB &&
            !event.isCtrlPressed && !event.isAltPressed && !event.isMetaPressed
        ) {
            if (aoTab?.invoke(event.isShiftPressed) == true) return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
