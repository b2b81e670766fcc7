/*
 * Maps one navigation target to the composable that shows it, and wires each screen's user actions
 * back into navigation. The constructor carries everything a screen may need: the vault, the
 * activity (strings, revision counter, sync and settings actions), and callbacks for navigate,
 * back, save and space changes. Content() picks a branch by the target, reads that target's
 * fields, and turns each action into a new Screen for onNavigate or into a call on the activity.
 * Shared state lives in spaceState, searchState and activity.rev. Screens that change data bump
 * rev, and the screens that take revValue receive the new count.
 */
package br.com.ralvaza

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate

// Renders the screen that matches the current navigation target.
internal class MainActivityOnCreateScreenContent(
    private val screen: Screen,
    private val activity: MainActivity,
    private val vault: Vault,
    private val onNavigate: (Screen) -> Unit,
    private val onRecord: (String) -> Unit,
    private val currentVault: Vault?,
    private val scope: CoroutineScope,
    private val onBack: () -> Unit,
    private val style: PageStyle,
    private val onSwitchSpace: (String) -> Unit,
    private val onReadQr: () -> Unit,
    private val onRemoveSpace: (String) -> Unit,
    private val spaceState: MutableState<Space>,
    private val searchState: MutableState<String>
) {
    /**
     * Emits exactly one screen composable per composition, or ErrorScreen when a file-backed
     * target cannot be resolved. Every callback is wrapped in remember, keyed on the values it
     * captures. Recompositions therefore reuse the same lambda instance until one of those keys
     * changes, so child screens are not handed a new function parameter on every pass.
     */
    @Composable
    fun Content() {
        // Subtypes that carry data are matched with is, and their fields are read through smart
        // casts on the constructor val. Spaces, Settings, Trash and Accounts are matched by
        // equality. Paths of unknown kind go through abrirArquivo with currentVault and the
        // activity, and folder paths go through abrirPasta, so those helpers decide which Screen a
        // path becomes. Calendar's onOpenDay launches calendarDayTask in scope, so that work runs
        // as a coroutine rather than inside composition.
        when (screen) {
            is Screen.Folder -> {
                // Only the relative directory comes from the target; everything else passed to
                // FolderScreen is shared state or callbacks.
                val rel = screen.relDir
                // onNewFile stamps Screen.NewNote with System.currentTimeMillis(), so taps in
                // different milliseconds give unequal targets. The NewNote branch turns that id
                // into newContentKey, for example id 42 gives "nova:42". onSearch empties
                // searchState before navigating, so Search opens with a blank initialQuery.
                // onNewNote forwards its journal flag as edit. syncing mirrors activity.puxando,
                // and the two sync callbacks call syncByHand either for everything or for one
                // SyncKind.
                FolderScreen(
                    vault = vault,
                    relDir = rel,
                    onOpenFolder = remember(onNavigate) { { r: String -> abrirPasta(r, onNavigate) } },
                    spaceName = spaceState.value.name,
                    onSpaces = remember(onNavigate) { { onNavigate(Screen.Spaces) } },
                    onSettings = remember(onNavigate) { { onNavigate(Screen.Settings) } },
                    onNewFolder = remember(onRecord) { { onRecord("") } },
                    onNewNote = remember(onNavigate) { { n: String, journal: Boolean -> onNavigate(Screen.Note(n, edit = journal)) } },
                    onNewFile = remember(onNavigate) {
                        { dir: String -> onNavigate(Screen.NewNote(dir, System.currentTimeMillis())) }
                    },
                    onOpenFile = remember(currentVault, activity, onNavigate) {
                        { p: String -> abrirArquivo(currentVault, activity, p, onNavigate) }
                    },
                    onSearch = remember(onNavigate) {
                        { searchState.value = ""; onNavigate(Screen.Search) }
                    },
                    onToday = remember(scope, currentVault, activity, onNavigate) {
                        { scope.launch { AbrirHoje(currentVault, onNavigate, activity).run() } }
                    },
                    onFlash = remember(onNavigate) { { onNavigate(Screen.Flash) } },
                    onSync = remember(onNavigate) { { onNavigate(Screen.Sync) } },
                    revValue = activity.rev.intValue,
                    onOpenTasks = remember(onNavigate) { { onNavigate(Screen.Tasks) } },
                    onTrash = remember(onNavigate) { { onNavigate(Screen.Trash) } },
                    onTags = remember(onNavigate) { { onNavigate(Screen.Tags("")) } },
                    onCloud = remember(onNavigate) { { onNavigate(Screen.Cloud) } },
                    syncing = activity.puxando,
                    onSyncAll = remember(activity) { { activity.syncByHand(puxou = true) } },
                    onSyncTree = remember(activity) { { kind: SyncKind -> activity.syncByHand(kind) } }
                )
            }

            is Screen.Board ->
                BoardScreen(
                    vault = vault, relBundle = screen.relBundle, onBack = onBack,
                    onOpenTask = remember(onNavigate, screen) { { g: String -> onNavigate(Screen.Task(screen.relBundle, g)) } }
                )

            is Screen.Task ->
                TaskScreen(
                    vault = vault, relBundle = screen.relBundle, guid = screen.guid,
                    style = style, onBack = onBack,
                    onOpenNote = remember(currentVault, activity, onNavigate) {
                        { p: String -> abrirArquivo(currentVault, activity, p, onNavigate) }
                    },
                    onWikiLink = remember(onNavigate) { { t: String, a: String -> onNavigate(Screen.Note(t, a)) } },
                    onEditNote = remember(onNavigate) { { p: String -> onNavigate(Screen.Note(p, edit = true)) } }
                )

            is Screen.Image, is Screen.Pdf, is Screen.Table -> {
                // A branch that combines several is checks does not smart-cast screen to one type,
                // so the path is pulled out per subtype. The cast in the else arm cannot fail
                // because only Image, Pdf or Table reach this branch, and a Screen.Table takes
                // that arm.
                val rel = when (screen) {
                    is Screen.Image -> screen.relPath
                    is Screen.Pdf -> screen.relPath
                    else -> (screen as Screen.Table).relPath
                }
                // One lookup serves all three viewers. When vault.file returns null, no viewer is
                // opened and the user sees the cannot_show message instead.
                val f = vault.file(rel)
                if (f == null) {
                    ErrorScreen(activity.getString(R.string.cannot_show))
                } else {
                    // Dispatches again now that a file exists. TableScreen alone also receives the
                    // vault and the relative path alongside the file object.
                    when (screen) {
                        is Screen.Image -> ImageScreen(file = f, onBack = onBack)
                        is Screen.Pdf -> PdfScreen(file = f, onBack = onBack)
                        else -> TableScreen(vault, rel, f, onBack)
                    }
                }
            }

            is Screen.Code -> {
                // The code view needs a resolved file too, with the same null fallback.
                // drawingHint is true only when fileKind classes the path as Canvas. Canvas
                // targets reach here through CanvasScreen's onOpenAsCode, which navigates to
                // Screen.Code with the same path. Here onOpenAsCode goes through
                // trocaPeloOriginal, which receives onBack along with the path.
                val f = vault.file(screen.relPath)
                if (f == null) ErrorScreen(activity.getString(R.string.cannot_show))
                else CodeScreen(
                    vault, screen.relPath, f, style, screen.edit,
                    drawingHint = fileKind(screen.relPath) == FileKind.Canvas,
                    onBack = onBack,
                    onOpenAsCode = remember(onBack, currentVault, activity, onNavigate) {
                        { p: String -> trocaPeloOriginal(onBack, activity, currentVault, p, onNavigate) }
                    }
                )
            }

            is Screen.Notebook ->
                NotebookScreen(
                    vault, screen.relBundle, style, onBack,
                    onOpenCell = remember(onNavigate) {
                        { rel: String ->
                            onNavigate(
                                if (fileKind(rel) == FileKind.Note) Screen.Note(rel, edit = true)
                                else Screen.Code(rel, edit = true)
                            )
                        }
                    },
                    onOpenFile = remember(currentVault, activity, onNavigate) {
                        { p: String -> abrirArquivo(currentVault, activity, p, onNavigate) }
                    }
                )

            is Screen.Desktop -> DesktopFileScreen(vault, screen.relPath, style, onBack)

            is Screen.Canvas ->
                CanvasScreen(vault, screen.relPath, onBack,
                    onOpenFile = remember(currentVault, activity, onNavigate) {
                        { p: String -> abrirArquivo(currentVault, activity, p, onNavigate) }
                    },
                    onOpenAsCode = remember(onNavigate, screen) {
                        { onNavigate(Screen.Code(screen.relPath)) }
                    })

            is Screen.Audio -> {
                // Audio also resolves the file before showing anything. Its wiki links open
                // Screen.Note with only a target and no anchor, unlike the two-argument links in
                // the Task, Secure and Note branches.
                val f = vault.file(screen.relPath)
                if (f == null) ErrorScreen(activity.getString(R.string.cannot_show))
                else AudioScreen(
                    file = f, relPath = screen.relPath, vault = vault, onBack = onBack,
                    onWikiLink = remember(onNavigate) { { t: String -> onNavigate(Screen.Note(t)) } }
                )
            }

            is Screen.Secure ->
                SecureNoteScreen(
                    vault, screen.relPath, style, onBack,
                    onWikiLink = remember(onNavigate) { { t: String, a: String -> onNavigate(Screen.Note(t, a)) } },
                    onOpenFile = remember(currentVault, activity, onNavigate) {
                        { p: String -> abrirArquivo(currentVault, activity, p, onNavigate) }
                    }
                )

            is Screen.Base ->
                BaseScreen(
                    vault = vault, relPath = screen.relPath, onBack = onBack,
                    onOpenNote = remember(onNavigate) { { p: String -> onNavigate(Screen.Note(p)) } }
                )

            is Screen.TableDoc ->
                TableDocScreen(
                    vault, screen.relBundle, onBack,
                    onOpenFile = remember(currentVault, activity, onNavigate) {
                        { p: String -> abrirArquivo(currentVault, activity, p, onNavigate) }
                    }
                )

            is Screen.Sync ->
                SyncScreen(
                    vault = vault, onBack = onBack,
                    onSpaces = remember(onNavigate) { { onNavigate(Screen.Spaces) } },
                    onAccounts = remember(onNavigate) { { onNavigate(Screen.Accounts) } },
                    onOpenFile = remember(currentVault, activity, onNavigate) {
                        { p: String -> abrirArquivo(currentVault, activity, p, onNavigate) }
                    },
                    onCloud = remember(onNavigate) { { onNavigate(Screen.Cloud) } }
                )

            is Screen.Cloud ->
                CloudScreen(onBack, vault, spaceState.value.id, onSwitchSpace,
                    onRefresh = remember(activity) { { activity.rev.intValue++ } },
                    spacePairQr = activity.syncPairQr,
                    onClearSpacePairQr = remember(activity) { { activity.syncPairQr = null } })

            is Screen.Flash -> FlashScreen(vault, onBack)
            is Screen.Calendar ->
                CalendarScreen(vault, activity.rev.intValue, onBack,
                    onOpenDay = remember(scope, currentVault, onNavigate, activity) {
                        { dia: LocalDate, prox: Boolean ->
                            scope.launch { TelaNota(currentVault, dia, onNavigate, prox, activity).run() }
                        }
                    })

            is Screen.Search ->
                SearchScreen(vault, onBack,
                    onOpenNote = remember(onNavigate) {
                        { p: String, t: String -> onNavigate(Screen.Note(p, find = t)) }
                    },
                    onOpenFile = remember(onNavigate, currentVault, activity) {
                        { p: String, isFolder: Boolean ->
                            if (isFolder) abrirPasta(p, onNavigate)
                            else abrirArquivo(currentVault, activity, p, onNavigate)
                        }
                    },
                    initialQuery = searchState.value,
                    onNewNoteWithName = remember(onNavigate) {
                        { n: String -> onNavigate(Screen.NewNote("", System.currentTimeMillis(), n)) }
                    })

            is Screen.Tasks ->
                OpenTasksScreen(vault, activity.rev.intValue, onBack,
                    onOpenNote = remember(onNavigate) { { p: String -> onNavigate(Screen.Note(p)) } },
                    onToday = remember(scope, currentVault, activity, onNavigate) {
                        { scope.launch { AbrirHoje(currentVault, onNavigate, activity).run() } }
                    })

            is Screen.Note ->
                NoteScreen(
                    vault = vault, relPath = screen.relPath, anchor = screen.anchor,
                    style = style, onBack = onBack,
                    onWikiLink = remember(onNavigate) { { t: String, a: String -> onNavigate(Screen.Note(t, a)) } },
                    onOpenFile = remember(currentVault, activity, onNavigate) {
                        { p: String -> abrirArquivo(currentVault, activity, p, onNavigate) }
                    },
                    onOpenTag = remember(onNavigate) { { t: String -> onNavigate(Screen.Tags(t)) } },
                    forceEdit = screen.edit, findQuery = screen.find,
                    onChanged = remember(activity) { { activity.rev.intValue++ } },
                    onRecord = onRecord,
                    onBack2 = remember(onBack, currentVault, activity, onNavigate) {
                        { p: String -> trocaPeloOriginal(onBack, activity, currentVault, p, onNavigate) }
                    }
                )

            is Screen.NewNote ->
                NoteScreen(
                    vault, "", "", style, onBack,
                    onWikiLink = remember(onNavigate) { { t: String, a: String -> onNavigate(Screen.Note(t, a)) } },
                    onOpenFile = remember(currentVault, activity, onNavigate) {
                        { p: String -> abrirArquivo(currentVault, activity, p, onNavigate) }
                    },
                    onOpenTag = remember(onNavigate) { { t: String -> onNavigate(Screen.Tags(t)) } },
                    newContentDir = screen.relDir, newContentKey = "nova:" + screen.id,
                    onChanged = remember(activity) { { activity.rev.intValue++ } },
                    initialTitle = screen.name, onRecord = onRecord
                )

            // Spaces gets the active space id and the current rev count. Choosing, removing or
            // scanning a QR code goes straight to the callbacks passed into this class, without
            // wrapping.
            Screen.Spaces ->
                SpacesScreen(
                    currentId = spaceState.value.id, vault = vault, gen = activity.rev.intValue, onBack = onBack,
                    onSwitch = onSwitchSpace,
                    onAccounts = remember(onNavigate) { { onNavigate(Screen.Accounts) } },
                    onScanQr = onReadQr,
                    onRemove = onRemoveSpace
                )

            // Settings changes are applied by the activity: aplicaConfig gets the AppSettings
            // value, trocaIdioma the language tag, and ligaBloqueio the on/off flag. The only
            // remember key is the activity, so these lambdas last as long as that instance.
            Screen.Settings ->
                SettingsScreen(
                    onBack,
                    onApplyConfig = remember(activity) { { s: AppSettings -> activity.aplicaConfig(s) } },
                    onLang = remember(activity) { { tag: String -> activity.trocaIdioma(tag) } },
                    onBlock = remember(activity) { { ativa: Boolean -> activity.ligaBloqueio(ativa) } },
                    vault = vault, onCloud = remember(onNavigate) { { onNavigate(Screen.Cloud) } }
                )

            is Screen.Help -> HelpScreen(screen.section, style, onBack)
            // Trash refreshes by incrementing activity.rev, the same counter that Note's onChanged
            // and Cloud's onRefresh bump. Folder, Calendar, Tasks and Spaces take that count as a
            // parameter.
            Screen.Trash ->
                TrashScreen(vault, onBack, onRefresh = remember(activity) { { activity.rev.intValue++ } })
            is Screen.Tags ->
                TagsScreen(vault, screen.tag, onBack,
                    onPickTag = remember(onNavigate) { { t: String -> onNavigate(Screen.Tags(t)) } },
                    onOpenNote = remember(onNavigate) { { p: String -> onNavigate(Screen.Note(p)) } })

            // Picking an account opens Screen.Repos for that id. In the next branch, picking a
            // repository passes only s.id to onSwitchSpace, the same callback that Cloud and
            // Spaces use to change space.
            Screen.Accounts ->
                AccountsScreen(
                    onBack = onBack,
                    onBrowse = remember(onNavigate) { { id: String -> onNavigate(Screen.Repos(id)) } }
                )

            is Screen.Repos ->
                ReposScreen(
                    accountId = screen.accountId, onBack = onBack,
                    onCloned = remember(onSwitchSpace) { { s: Space -> onSwitchSpace(s.id) } }
                )
        }
    }
}
