package br.com.ralvaza

/** O que o medidor mostra. [Empty] é campo vazio ou sem veredito. */
enum class PhraseMeter { Empty, Short, Common, Simple, Weak, Strong, VeryStrong }
