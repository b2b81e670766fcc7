/*
 * Pairs an id, icon and label with an action on an EditText.
 */
package br.com.ralvaza

import android.widget.EditText

class EditorTool(
    val id: String,
    val icon: Int,
    val label: String,
    val action: (EditText) -> Unit,
)
