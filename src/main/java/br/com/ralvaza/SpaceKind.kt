/*
 * Lists the three kinds a space can be: local, Git, cloud.
 */
package br.com.ralvaza

enum class SpaceKind { Local, Git, Cloud }
