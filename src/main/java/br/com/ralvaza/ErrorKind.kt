package br.com.ralvaza

/** Erro tipado pra o caller distinguir sem parsear string de exceção. */
enum class ErrorKind { Network, WrongPhrase, WeakPhrase, RateLimited, InvalidCode, Subscription, TrialUsed, TrialNetwork, TrialPaused, OldClient, WrongRecovery, Vault, PairExpired, PairRefused, PairInvalid, PairOpen, Generic, RecoveryLimit, RecoveryElsewhere, RecoveryNotSet, RecoveryNoKey }
