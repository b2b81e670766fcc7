/*
 * Builds the two entries of a linked folder card's dropdown: one opens the trash and one unfollows
 * the folder. Each click first sets the shared menu state to false, which closes the dropdown, and
 * then calls its callback. The private helpers take text and icons from string and drawable
 * resources. Each entry reuses one string as both its label and its icon description.
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

internal class LinkedFolderCardMenu(
	private val onTrash: () -> Unit,
	private val syncing: Boolean,
	private val onUnfollow: () -> Unit,
	private val menu: MutableState<Boolean>
) {
	@Composable
	fun invoke(dropdownScope: ColumnScope) {
		DropdownMenuItem(
			text = { trashText() },
			onClick = remember(onTrash) { {
				menu.value = false;
				onTrash.invoke();
				} },
			leadingIcon = { trashIcon() }
		);
		// Unfollow is disabled while a sync runs, but trash stays available.
		val enabled = !syncing;
		DropdownMenuItem(
			text = { unfollowText() },
			onClick = remember(onUnfollow) { {
				menu.value = false;
				onUnfollow.invoke();
				} },
			leadingIcon = { unfollowIcon() },
			enabled = enabled
		);
	}

	@Composable
	private fun trashText() {
		Text(stringResource(R.string.drive_menu_trash));
	}

	@Composable
	private fun trashIcon() {
		Icon(
			painterResource(R.drawable.tb_trash),
			stringResource(R.string.drive_menu_trash)
		);
	}

	@Composable
	private fun unfollowText() {
		Text(stringResource(R.string.drive_menu_unfollow));
	}

	@Composable
	private fun unfollowIcon() {
		Icon(
			painterResource(R.drawable.tb_unlink),
			stringResource(R.string.drive_menu_unfollow)
		);
	}
}
