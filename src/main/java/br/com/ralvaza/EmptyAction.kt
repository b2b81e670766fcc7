package br.com.ralvaza

/** Uma ação sob o [EmptyState]: o rótulo do botão e o que ele faz. */
class EmptyAction(val label: String, val onClick: () -> Unit)
