package br.com.ralvaza

/** Opcoes ao escolher a primeira pasta. */
enum class FirstFolderOption {
    /** Sincronizar a pasta escolhida. */
    SyncThis,

    /** Seguir a nuvem. */
    FollowCloud
}
