/*
 * The slot for a sign-in with an outside identity provider that the cloud screen may be holding.
 * No identity library is part of this build, so nothing here starts one: the class only marks that
 * such a sign-in is held, and the recovery request drops it when a new attempt starts.
 */
package br.com.ralvaza

/** Uma entrada por provedor de identidade ainda em curso. */
class MsalAuth
