package br.com.ralvaza

/** The account's public code, read through the gateway. */
internal suspend fun accountCodeOf(gateway: AndroidCloudGateway): String =
    gateway.accountCode().accountCode
