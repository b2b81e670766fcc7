package br.com.ralvaza

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Compartilhar uma nota pro sistema: texto direto em EXTRA_TEXT; texto
 * grande vira arquivo num cache servido por um FileProvider.
 */
internal object NoteShare {
    /** Acima disso o texto vai como arquivo. */
    const val MAX_EXTRA_CHARS = 100_000
    private const val MAX_AGE_MS = 60 * 60 * 1000L

    /** A authority do FileProvider do cache de compartilhar. */
    fun authority(ctx: Context) = ctx.packageName + ".files"

    /**
     * O corpo sem frontmatter: corta após o fence de fechamento; fence sem
     * fechamento não corta nada.
     */
    fun body(raw: String): String {
        val text = raw.removePrefix("")
        val lines = text.split(*charArrayOf())
        if (lines.first().trimEnd(*charArrayOf()) != "---") return text.trim()
        val fim = (1 until lines.size).firstOrNull { lines[it].trimEnd(*charArrayOf()) == "---" }
            ?: return text.trim()
        return lines.drop(fim + 1).joinToString("\n").trim()
    }

    fun asFile(body: String) = body.length > MAX_EXTRA_CHARS

    /** Nome-base do compartilhamento: o basename do rel sem extensão. */
    fun stem(rel: String) = rel.substringAfterLast('/').substringBeforeLast('.')

    /** Apaga do cache os arquivos com mais de uma hora. */
    fun clearOld(dir: File, nowMs: Long) {
        dir.listFiles()?.filter { nowMs - it.lastModified() > MAX_AGE_MS }
            ?.forEach { it.delete() }
    }

    fun cacheFile(ctx: Context, name: String): File =
        File(ctx.cacheDir, "compartilhar").apply { mkdirs() }
            .also { clearOld(it, System.currentTimeMillis()) }
            .let { File(it, name) }

    /** Texto: direto em EXTRA_TEXT, ou arquivo acima do limite. */
    fun sendText(ctx: Context, rel: String, body: String) {
        if (asFile(body)) {
            val f = cacheFile(ctx, "${stem(rel)}")
            f.writeText(body)
            sendFile(ctx, f, "text/plain")
        } else {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, stem(rel))
                .putExtra(Intent.EXTRA_TEXT, body)
            ctx.startActivity(Intent.createChooser(send, null))
        }
    }

    /** Compartilha o arquivo pelo FileProvider, com permissão de leitura. */
    fun sendFile(ctx: Context, file: File, mime: String) {
        val uri = FileProvider.getUriForFile(ctx, authority(ctx), file)
        val send = Intent(Intent.ACTION_SEND).setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        send.clipData = ClipData.newRawUri(file.name, uri)
        ctx.startActivity(Intent.createChooser(send, null))
    }
}
