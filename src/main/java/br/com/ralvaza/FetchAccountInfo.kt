package br.com.ralvaza

/** Reads the account info through the gateway. */
internal suspend fun fetchAccountInfo(gateway: AndroidCloudGateway): CloudAccountInfo =
    gateway.account()
