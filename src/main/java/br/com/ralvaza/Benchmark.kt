/*
 * Builds a synthetic vault of n linked notes in the app cache, opens it through Native, times each
 * call, logs every timing to logcat, then closes the handle and deletes the folder; every Native
 * call needs the handle from vaultOpen, so opening must come first and closing last.
 */
package br.com.ralvaza

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Medidas no aparelho: cofre sintético grande + cronômetro por operação.
 *  Saída em logcat (tag RalvaZa). Não é teste automatizado — é medição. */
object Benchmark {
    suspend fun run(context: Context, n: Int) = withContext(Dispatchers.IO) {
        // Clearing leftovers makes the vault hold only this run's notes.
        val dir = File(context.cacheDir, "medida").apply { deleteRecursively(); mkdirs() }
        var h = 0L

        // Geração do cofre de teste (tempo total registrado como "criar").
        val tGerar = System.nanoTime()
        for (i in 0 until n) {
            // Puts 100 notes per folder, e.g. i=250 goes to p2, so p0 holds nota0 through nota99,
            // the paths queried below.
            val sub = File(dir, "p${i / 100}").apply { mkdirs() }
            // i%50 puts marcador7 in notes 7, 57, 107 and so on; (i+1)%n links the last note back
            // to nota0.
            File(sub, "nota$i.md").writeText(
                "# Nota $i\n\nTexto da nota $i com a palavra marcador${i % 50} " +
                    "e um link para [[nota${(i + 1) % n}]].\n")
        }
        val gerarMs = ms(tGerar)

        measure("abrir") { h = Native.vaultOpen(dir.absolutePath) }
        measure("listar_pasta") { Native.listDir(h, "p0") }
        measure("buscar_frio") { Native.search(h, "marcador7", 200) }
        // Repeats the cold query unchanged, so the difference shows the cost of a second run.
        measure("buscar_quente") { Native.search(h, "marcador7", 200) }
        measure("buscar_ausente") { Native.search(h, "palavraausente", 200) }
        measure("buscar_frase_pasta") { Native.searchFiltered(h, "\"palavra marcador7\"", """{"folder":"p0"}""", 200) }
        measure("backlinks_frio") { Native.backlinks(h, "p0/nota1.md") }
        measure("backlinks_quente") { Native.backlinks(h, "p0/nota2.md") }
        measure("previa") { Native.noteHtml(h, "p0/nota3.md", """{"width":360,"dpr":2}""") }
        Native.vaultClose(h)

        Log.i("RalvaZa", "medida: n=$n criar=${gerarMs}ms")
        dir.deleteRecursively()
    }

    private inline fun measure(nome: String, bloco: () -> Unit): Long {
        val t = System.nanoTime(); bloco(); val m = ms(t)
        Log.i("RalvaZa", "medida: $nome=${m}ms"); return m
    }

    /**
     * Integer division truncates, e.g. 1_999_999 ns gives 1 ms.
     */
    private fun ms(desde: Long) = (System.nanoTime() - desde) / 1_000_000
}
