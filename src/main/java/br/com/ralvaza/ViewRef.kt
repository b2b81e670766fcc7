package br.com.ralvaza

/** Referência mutável a um valor, nula por padrão. */
internal class ViewRef<T>(var value: T? = null)
