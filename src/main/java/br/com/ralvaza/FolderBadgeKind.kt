package br.com.ralvaza

/**
 * Os estados que o chip de uma pasta pode mostrar.
 */
enum class FolderBadgeKind {
    /** Em dia. */
    UpToDate,

    /** Sincronizando agora. */
    Syncing,

    /** Erro. */
    Error,

    /** Esperando o usuário. */
    WaitingYou,

    /** Pendente, esperando Wi-Fi. */
    WaitingWifi,

    /** Pendente. */
    Waiting,
}
