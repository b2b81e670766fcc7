package br.com.ralvaza

/**
 * Fetches the cloud account code from the gateway.
 *
 * @param gateway The cloud gateway to query.
 */
internal suspend fun fetchAccountCode(gateway: AndroidCloudGateway): CloudAccountCode? = gateway.accountCode()
