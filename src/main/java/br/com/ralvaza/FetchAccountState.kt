package br.com.ralvaza

/** Reads the account state through the gateway. */
internal suspend fun fetchAccountState(gateway: AndroidCloudGateway): CloudAccountState =
    gateway.accountState()
