/*
 * Applies on-demand cloud behaviour using the current app settings.
 */
package br.com.ralvaza

suspend fun applyCloudOnDemand() {
    Cloud.applyOnDemand(AppSettingsStore.current)
}
