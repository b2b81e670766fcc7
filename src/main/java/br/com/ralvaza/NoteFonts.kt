package br.com.ralvaza

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.graphics.fonts.FontStyle
import android.os.Build

/** Fontes embutidas (assets/fonts): Inter para o corpo do texto e Cascadia Mono
 *  para código. Se o asset ou a montagem falharem, fica a fonte de sistema dada
 *  como reserva. */
object NoteFonts {
    @Volatile
    private var corpo: Typeface? = null

    @Volatile
    private var codigo: Typeface? = null

    /** Corpo de texto: Inter, com reserva sans-serif. */
    fun body(ctx: Context): Typeface = corpo ?: familia(ctx, "inter/Inter", Typeface.SANS_SERIF, "sans-serif").also { corpo = it }

    /** Código: Cascadia Mono, com reserva monospace. */
    fun code(ctx: Context): Typeface = codigo ?: familia(ctx, "cascadia-mono/CascadiaMono", Typeface.MONOSPACE, "monospace").also { codigo = it }

    private fun familia(ctx: Context, base: String, reserva: Typeface, generica: String): Typeface = runCatching {
        val mgr = ctx.applicationContext.assets
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val fam = FontFamily.Builder(fonte(mgr, base, "Regular", 400, false))
                .addFont(fonte(mgr, base, "Bold", 700, false))
                .addFont(fonte(mgr, base, "Italic", 400, true))
                .addFont(fonte(mgr, base, "BoldItalic", 700, true)).build()
            // Fallback de sistema para glifos que a família embutida não tem.
            Typeface.CustomFallbackBuilder(fam).setSystemFallback(generica).build()
        } else {
            Typeface.createFromAsset(mgr, "fonts/$base-Regular.ttf")
        }
    }.getOrElse { reserva }

    private fun fonte(mgr: AssetManager, base: String, estilo: String, peso: Int, italico: Boolean): Font =
        Font.Builder(mgr, "fonts/$base-$estilo.ttf")
            .setWeight(peso).setSlant(if (italico) FontStyle.FONT_SLANT_ITALIC else FontStyle.FONT_SLANT_UPRIGHT).build()
}
