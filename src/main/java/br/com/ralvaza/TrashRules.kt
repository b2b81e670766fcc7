/*
 * Computes trash retention from a deletion stamp in milliseconds; cutoff and daysLeft share the
 * same KEEP_DAYS window, so a purge and the countdown shown agree, and the other two functions are
 * independent pure helpers.
 */
package br.com.ralvaza

// =====================================================================================
// TrashRules: regras da lixeira, JVM-puro (sem android.*). O prazo de um item é
// `deletedAt + KEEP_DAYS dias`.
// =====================================================================================
object TrashRules {

    /** A janela de retenção de um apagar, em dias. */
    const val KEEP_DAYS = 30

    /**
     * Declared as Long so KEEP_DAYS * DAY_MS is computed in Long and cannot overflow Int.
     */
    private const val DAY_MS = 24L * 60 * 60 * 1000

    /** Fronteira da limpeza: `cutoff = now − KEEP_DAYS·dia`. */
    fun cutoff(now: Long): Long = now - KEEP_DAYS * DAY_MS

    /** Dias restantes até o fim da retenção, arredondando PARA CIMA; 0 se já passou,
     *  nunca mais que [KEEP_DAYS]. */
    fun daysLeft(deletedAt: Long, now: Long): Int {
        val msLeft = deletedAt + KEEP_DAYS * DAY_MS - now
        if (msLeft <= 0) return 0
        // Ceiling division: with deletedAt 0 and now 1 ms, msLeft is 30 days minus 1 ms, which
        // rounds up to 30; the cap matters only when deletedAt lies in the future.
        return ((msLeft + DAY_MS - 1) / DAY_MS).toInt().coerceAtMost(KEEP_DAYS)
    }

    /** A pasta de origem de um path: tudo até a ÚLTIMA barra.
     *  `.garden/viagem/gol.md` → `.garden/viagem`; sem barra → `""`. */
    fun folderOf(path: String): String = path.substringBeforeLast('/', "")

    /** Um restore de nuvem trouxe algo (`restored` não vazio) → vale disparar o sync. */
    fun syncAfterCloudRestore(r: CloudRestore): Boolean = r.restored.isNotEmpty()
}
