/*
 * Shows the screen's content above a bottom navigation bar, which appears only when Nav.showsBar
 * accepts the screen and the current tab list. One item is drawn per tab, the current one is
 * marked selected, and a tap hands that tab to irPara.
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

/**
 * A tela com a tira de abas embaixo, que só aparece na raiz de uma aba visível (Nav.showsBar).
 * Tocar numa aba chama [irPara].
 */
@Composable
fun WithBottomBar(screen: Screen, irPara: (Tab) -> Unit, content: @Composable () -> Unit) {
    // The same list drives both the showsBar check and the items, so the bar and its buttons
    // always agree.
    val tabs = Nav.tabs(AppSettingsStore.current.enabled(Feature.Cards))
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the content all the height the bar leaves, keeping the bar at the
        // bottom.
        androidx.compose.foundation.layout.Box(Modifier.weight(1f)) { content() }
        if (Nav.showsBar(screen, tabs)) {
            val atual = Nav.tabOf(screen)
            NavigationBar {
                for (t in tabs) {
                    // This when is used as a value, so it must cover every Tab, and a new tab will
                    // not compile until it has an icon and a label.
                    val (icon, label) = when (t) {
                        Tab.Home -> R.drawable.tb_home to R.string.tab_home
                        Tab.Search -> R.drawable.tb_search to R.string.tab_search
                        Tab.Calendar -> R.drawable.tb_calendar_month to R.string.tab_calendar
                        Tab.Tasks -> R.drawable.tb_square_check to R.string.tab_tasks
                        Tab.Review -> R.drawable.tb_cards to R.string.tab_review
                    }
                    // The icon has no content description because the label below it already names
                    // the tab.
                    NavigationBarItem(
                        selected = t == atual,
                        onClick = { irPara(t) },
                        icon = { Icon(painterResource(icon), null) },
                        label = { Text(stringResource(label)) },
                    )
                }
            }
        }
    }
}
