/*
 * Pure functions for the navigation model: the visible tabs depend on the cards flag, each tab has
 * a root Screen, select rebuilds the back stack when a tab is chosen, and drawer entries are
 * filtered and mapped to screens; doors joins both into the set of directly reachable screens.
 */
package br.com.ralvaza

// Abas, raízes de cada aba e entradas da gaveta.
object Nav {
    /**
     * Review is appended last, and only when cards is true, so it is always the final tab.
     */
    fun tabs(cards: Boolean): List<Tab> = listOf(
        Tab.Home, Tab.Search, Tab.Calendar, Tab.Tasks,
        if (cards) Tab.Review else null,
    ).filterNotNull()

    // A tela raiz de cada aba.
    fun root(t: Tab): Screen = when (t) {
        Tab.Home -> Screen.Folder("")
        Tab.Search -> Screen.Search
        Tab.Calendar -> Screen.Calendar
        Tab.Tasks -> Screen.Tasks
        Tab.Review -> Screen.Flash
    }

    /**
     * Any Folder screen, not just the root folder, maps to Home, so showsBar is true inside
     * subfolders too.
     */
    fun tabOf(s: Screen): Tab? = when (s) {
        is Screen.Folder -> Tab.Home
        Screen.Search -> Tab.Search
        Screen.Calendar -> Tab.Calendar
        Screen.Tasks -> Tab.Tasks
        Screen.Flash -> Tab.Review
        else -> null
    }

    // A tira só aparece numa tela que é raiz de uma aba visível.
    fun showsBar(s: Screen, tabs: List<Tab>): Boolean {
        val t = tabOf(s)
        return t != null && t in tabs
    }

    // Onde a pilha fica depois de escolher uma aba: se já está na raiz dela,
    // fica; senão vai para a raiz da aba, por cima da raiz da Home.
    fun select(stack: List<Screen>, tab: Tab): List<Screen> {
        val dest = root(tab)
        return when {
            // Choosing Search while the stack ends in Search returns it unchanged. Choosing Tasks
            // from [Folder(""), Search] gives [Folder(""), Tasks]. Choosing Home drops everything
            // for a one-screen stack.
            stack.lastOrNull() == dest -> stack
            tab == Tab.Home -> listOf(dest)
            else -> listOf(root(Tab.Home), dest)
        }
    }

    // As entradas da gaveta. "Revisar" só quando há cartões e a aba de
    // revisão não está na tira; "Novo Quadro" só com tarefas ligadas.
    fun menu(tabs: List<Tab>, cards: Boolean, tasks: Boolean = true): List<MenuEntry> =
        MenuEntry.entries.filter {
            when (it) {
                MenuEntry.Review -> cards && Tab.Review !in tabs
                MenuEntry.NewBoard -> tasks
                else -> true
            }
        }

    // A tela de cada entrada da gaveta; null quando a entrada não abre uma tela.
    fun destination(e: MenuEntry): Screen? = when (e) {
        MenuEntry.Review -> Screen.Flash
        MenuEntry.Tags -> Screen.Tags("")
        MenuEntry.Sync -> Screen.Sync
        MenuEntry.Spaces -> Screen.Spaces
        MenuEntry.Trash -> Screen.Trash
        MenuEntry.Settings -> Screen.Settings
        else -> null
    }

    // Todas as telas alcançáveis direto: as raízes das abas e os destinos da gaveta.
    fun doors(cards: Boolean): Set<Screen> {
        val tabs = tabs(cards)
        // menu runs with tasks at its default; entries with no screen are dropped by mapNotNull,
        // and toSet removes any screen reachable both ways.
        return (tabs.map { root(it) } + menu(tabs, cards).mapNotNull { destination(it) }).toSet()
    }
}
