package br.com.ralvaza

// Os três caminhos do fluxo de configuração da nuvem.
enum class CloudFlow { NewAccount, Existing, Pair }
