/*
 * A WebView that ignores real touches and only takes the taps it makes itself. tap() turns the
 * entregando flag on, sends a down/up pair through the parent's dispatch, and then turns the flag
 * off again.
 */
package br.com.ralvaza

import android.content.Context
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.webkit.WebView

internal class EmbeddedWebView(ctx: Context) : WebView(ctx) {
    /* Toques de fora são ignorados; só os eventos sintetizados por tap()
       chegam ao WebView, enquanto esta flag está ligada. */
    private var entregando = false
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        entregando && super.dispatchTouchEvent(ev)
    fun tap(x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        entregando = true
        for (a in listOf(MotionEvent.ACTION_DOWN to t,
                         MotionEvent.ACTION_UP   to t + 60)) {
            // Both events share downTime t, and the UP is stamped 60 ms later; for example, t=1000
            // gives DOWN at 1000 and UP at 1060, both with meta state 0.
            val ev = MotionEvent.obtain(t, a.second, a.first, x, y, 0)
            ev.source = InputDevice.SOURCE_TOUCHSCREEN
            super.dispatchTouchEvent(ev)
            ev.recycle()
        }
        entregando = false
    }
}
