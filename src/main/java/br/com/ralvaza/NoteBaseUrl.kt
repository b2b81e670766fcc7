/*
 * Builds the base URL a page is loaded under: file:///<rel>, with the section as fragment. Links
 * in the page then resolve against the note's own path, and the link clients read the path back
 * from uri.path without its leading slash.
 */
package br.com.ralvaza

import android.net.Uri

/** URL base da página da nota [rel]; [section] vira o fragmento (vazio = nenhum). */
fun noteBaseUrl(rel: String, section: String): String =
    Uri.Builder().scheme("file").authority("").path("/$rel")
        .apply { if (section.isNotEmpty()) fragment(section) }
        .build().toString()
