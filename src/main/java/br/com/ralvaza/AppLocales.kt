/*
 * Reads and sets the per-app language through Android's LocaleManager, where an empty string means
 * following the device language. get converts only the first locale through
 * AppSettings.languageOf.
 */
package br.com.ralvaza

import android.app.LocaleManager
import android.content.Context
import android.os.LocaleList

object AppLocales {
    /** O idioma guardado pelo Android, na nossa grafia ("" se for o do aparelho). */
    fun get(ctx: Context): String {
        // Without the LocaleManager service, this reports the device language.
        val m = ctx.getSystemService(LocaleManager::class.java) ?: return ""
        return m.applicationLocales.takeIf { !it.isEmpty }
            ?.get(0)?.toLanguageTag()?.let { AppSettings.languageOf(it) } ?: ""
    }

    /** Define o idioma. "" devolve o controle ao idioma do aparelho. */
    fun set(ctx: Context, tag: String) {
        ctx.getSystemService(LocaleManager::class.java)?.applicationLocales =
            if (tag.isEmpty()) LocaleList.getEmptyLocaleList() else LocaleList.forLanguageTags(tag)
    }
}
