/*
 * Names the cloud recovery stages to show; unlike RecoveryStage, it has no serialized string.
 */
package br.com.ralvaza

/** Em que estágio o caminho de recuperação na nuvem está. */
enum class RecoveryView {
    Waiting,

    Ready,

    Blocked,

    Gone,

    Opened,
}
