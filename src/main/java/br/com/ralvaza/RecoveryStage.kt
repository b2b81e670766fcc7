/*
 * Pairs each cloud recovery stage with its serialized string and reads such strings back into
 * stages.
 */
package br.com.ralvaza

/**
 * O estágio serializado do caminho de recuperação na nuvem. `wire` é a forma
 * serializada de cada estágio.
 */
enum class RecoveryStage(val wire: String) {
    /**
     * of() also returns this entry for any string that no entry matches.
     */
    NONE("none"),
    PENDING("pending"),
    BLOCKED("blocked"),
    GONE("gone"),
    OPENED("opened");

    companion object {
        /** Fase serializada de volta — valor desconhecido vira `NONE`. */
        fun of(wire: String): RecoveryStage = entries.firstOrNull { it.wire == wire } ?: NONE
    }
}
