package br.com.ralvaza

/** As telas do assistente, como valores puros. */
enum class ActStep { Start, Terms, Password, Kit, Folder, RecoveryKey, RecoveryWait, NewPassword, NewKit }
