package br.com.ralvaza

/** Uma visão de uma base, com id, nome e layout. */
data class BaseView(val id: String, val name: String, val layout: String)
