/*
 * Decides at launch whether the first-run choice screen shows, and stores a flag once a choice is
 * made. decide is pure and takes the stored flag from chosen plus the current space state.
 * finishes says whether a picked path closes the screen, and after markChosen every later decide
 * returns Nothing.
 */
package br.com.ralvaza

import android.content.Context

/**
 * Primeira execução: decide se a tela de escolha entre "criar do zero" e
 * "vindo de outro lugar" aparece, e guarda num marcador que a escolha já foi
 * feita.
 *
 * Objeto puro de decisão, exceto pela leitura e escrita do marcador.
 */
object FirstRun {

    enum class Path {
        /** Criou o seu primeiro espaço. */
        Fresh,
        /** Sincroniza com um computador (git). Só fecha a tela se clonou. */
        Computer,
        /** Já tem um zip. Só sai da tela ao importar de fato. */
        Zip,
    }

    private const val FILE = "ralvaza"
    private const val KEY = "primeiraExecucaoFeita"

    /** O que fazer na abertura. */
    enum class Decision {
        /** Mostra a tela de escolha. */
        Show,
        /**
         * Returned instead of Show when a request is pending and the lone empty start space is
         * open.
         */
        SeedWelcome,
        /** Não mexe em nada. */
        Nothing,
    }

    /**
     * Só age quando ainda não houve escolha e há um único espaço, o inicial,
     * vazio e aberto.
     */
    fun decide(
        chosen: Boolean,
        spaces: Int,
        currentIsStart: Boolean,
        startEmpty: Boolean,
        hasRequest: Boolean,
    ): Decision = when {
        // Any failing guard yields Nothing; e.g. chosen=false, spaces=1, start current and empty,
        // no request gives Show.
        chosen -> Decision.Nothing
        spaces != 1 -> Decision.Nothing
        !currentIsStart -> Decision.Nothing
        !startEmpty -> Decision.Nothing
        hasRequest -> Decision.SeedWelcome
        else -> Decision.Show
    }

    /**
     * Se escolher este caminho fecha a tela.
     */
    fun finishes(path: Path, cloned: Boolean = false, imported: Int = 0): Boolean = when (path) {
        Path.Fresh -> true
        // With default arguments, Computer and Zip return false; Zip needs imported of at least 1.
        Path.Computer -> cloned
        Path.Zip -> imported > 0
    }

    fun chosen(ctx: Context): Boolean =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY, false)

    fun markChosen(ctx: Context) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY, true).apply()
    }
}
