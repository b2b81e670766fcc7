/*
 * On opening, applies the widget queue and checks reminders for the vault, with failures of either
 * ignored.
 */
package br.com.ralvaza

import android.Manifest
import android.os.Build

import androidx.activity.compose.ManagedActivityResultLauncher

// Ao abrir: aplica a fila do widget e confere os lembretes; se a conferência
// pedir, solicita a permissão de notificações (Android 13+).
internal suspend fun notificationPermissionCheck(pedeAviso: ManagedActivityResultLauncher<String, Boolean>, activity: MainActivity, vault: Vault) {
  runCatching { WidgetQueue.apply(activity, vault) }
  val fille = runCatching { Reminders.check(activity, vault) }.getOrDefault(false)
  // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
  // request.
  if (fille && Build.VERSION.SDK_INT >= 33) pedeAviso.launch(Manifest.permission.POST_NOTIFICATIONS)
}
