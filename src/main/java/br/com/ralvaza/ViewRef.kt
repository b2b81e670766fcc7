package br.com.ralvaza

/** Referência mutável a um valor, nula por padrão. */
private class ViewRef<T>(var value: T? = null)
