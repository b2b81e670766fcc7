/*
 * Five app tabs, in a fixed declaration order.
 */
package br.com.ralvaza

enum class Tab { Home, Search, Calendar, Tasks, Review }
