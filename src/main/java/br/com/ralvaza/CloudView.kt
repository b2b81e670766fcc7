package br.com.ralvaza

/** O que a tela de nuvem mostra: carregando, o início (sem conta ligada), a conta ou a escolha de pastas. */
enum class CloudView { Loading, Start, Account, Folders }
