package br.com.ralvaza

// Etapas do fluxo, em ordem
enum class ActStage { Choose, Code, Pairing, Terms, Phrase, Recovery, Proof, Done }
