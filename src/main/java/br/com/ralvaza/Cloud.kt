/*
 * Wraps the native cloud library in suspend calls that each run on the IO dispatcher. Every call
 * first goes through ensure, which does one-time setup once per process and then marks the object
 * ready. Setup registers the HTTP client and vault with native code and sends a JSON config with
 * the server and the client version. Each call is registered under an op, so cancel can reach both
 * native code and the HTTP client. Secret strings cross into native code only as UTF-8 byte arrays
 * that are zeroed afterwards, results come back as JSON parsed by CloudJson, and flows that change
 * state report success to CloudGateSignal.
 */
package br.com.ralvaza

import android.content.Context
import android.content.pm.ApplicationInfo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Cloud {
  /**
   * ensure reads the server override under this key from the PREFS file and only passes it to
   * CloudSetup.server together with the debuggable flag.
   */
  const val KEY_DEBUG_SERVER = "debugServer"
  const val KEY_DEBUG_SHOTS = "debugShots"
  private const val KEY_INSTALL_ID = "installId"
  const val PREFS = "ralvaza-cloud"
  /**
   * Directory under noBackupFilesDir used in two places: ensure hands it to CloudVault, and
   * mayHaveAccount only checks that it exists.
   */
  private const val VAULT_DIR = "cloud-vault"

  /**
   * One client has two roles: native code receives it in ensure, and call and cancel use it to tie
   * requests to an op.
   */
  private val http = CloudHttp()
  private val ops = CloudOps()
  /**
   * Guards one-time setup in ensure and the read-then-write of the install id.
   */
  private val lock = Any()
  /**
   * Volatile, so the unlocked checks in ensure, pushOnDemand and cancel see setup once another
   * thread has finished it.
   */
  @Volatile private var ready = false
  /**
   * Null means no threshold is known yet. It is guarded by onDemandLock rather than lock, so
   * applyOnDemand never waits for setup to finish.
   */
  private var onDemandBytes: Long? = null

  // Stores the new threshold, then hands it to the native side off the main thread.
  suspend fun applyOnDemand(settings: AppSettings) {
    // If setup has not run yet, this value survives: ensure loads the saved setting only while the
    // field is still null.
    synchronized(onDemandLock) { onDemandBytes = settings.onDemandBytes() }
    withContext(Dispatchers.IO) { pushOnDemand() }
  }

  /**
   * Sends only when setup is done and a value exists. Before ready it does nothing, and ensure
   * calls it again once setup completes.
   */
  private fun pushOnDemand() {
    synchronized(onDemandLock) {
      val bytes = onDemandBytes
      if (ready && bytes != null) Native.cloudSetOnDemand(bytes)
    }
  }

  private val onDemandLock = Any()

  /**
   * Double-checked: the unlocked test keeps the common path lock-free, and the second test stops
   * two threads that both passed the first one from registering twice.
   */
  private fun ensure(context: Context) {
    if (ready) return
    synchronized(lock) {
      if (ready) return
      val app = context.applicationContext
      // The vault and HTTP hooks are set before cloudConfigure, and ready is set last, so no
      // thread skips ahead into a half-configured native side.
      Vault.ensureInit(app)
      Native.cloudSetHttp(http)
      Native.cloudSetVault(
        CloudVault(File(app.noBackupFilesDir, VAULT_DIR), CloudVaultKey::get),
      )
      val debuggable = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
      val debugServer = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(KEY_DEBUG_SERVER, null)
      val server = CloudSetup.server(debuggable, debugServer)
      // A failure or a null versionName becomes "0", so the client field reads android/0 instead
      // of setup failing; a versionName of 1.4 gives android/1.4.
      val version = runCatching {
        app.packageManager.getPackageInfo(app.packageName, 0).versionName
      }.getOrNull().orEmpty().ifEmpty { "0" }
      val config = JSONObject()
        .put("server", server)
        .put("client", "android/$version")
      Native.cloudConfigure(config.toString())
      // Taking onDemandLock here orders this step against applyOnDemand, so a value applied there
      // first is kept.
      synchronized(onDemandLock) {
        if (onDemandBytes == null) onDemandBytes = AppSettingsStore.stored(app).onDemandBytes()
      }
      ready = true
    }
    // Both ready checks return early, so only the thread that ran setup gets here. It sends
    // whatever threshold was loaded or applied.
    pushOnDemand()
  }

  // ---- calls ---------------------------------------------------------------

  // Runs a native call on the IO dispatcher, initialising the cloud first and
  // registering the call under `op` so it can be cancelled.
  private suspend fun <T> call(
    context: Context,
    op: CloudOp = CloudOp(),
    block: () -> T,
  ): T = withContext(Dispatchers.IO) {
    // Setup runs on the IO thread here, so the first cloud operation pays for native
    // initialisation off the main thread.
    ensure(context)
    // The default op is a fresh CloudOp, so only pairClaim and fetch, which pass their own op, can
    // be cancelled through cancel(op).
    ops.begin(op)
    try {
      http.withOp(op, block)
    } finally {
      // end always runs, even when block throws or the coroutine is cancelled.
      ops.end(op)
    }
  }

  // Best-effort: the original String cannot be wiped, so this zeroes the
  // transient UTF-8 copy once the block returns.
  private inline fun <T> secret(text: String, block: (ByteArray) -> T): T {
    val bytes = text.toByteArray(Charsets.UTF_8)
    return try {
      block(bytes)
    } finally {
      bytes.fill(0)
    }
  }

  /** The stable id this install carries to servers. Generated once and kept. */
  fun installId(context: Context): String = synchronized(lock) {
    val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // A stored id that fails validInstallId is treated as absent and replaced with a new one.
    val stored = prefs.getString(KEY_INSTALL_ID, null)?.takeIf(CloudSetup::validInstallId)
    val id = stored ?: CloudSetup.newInstallId()
    // commit writes synchronously, so the id is on disk before it is returned. Holding lock keeps
    // two threads from generating different ids.
    if (id != stored) prefs.edit().putString(KEY_INSTALL_ID, id).commit()
    id
  }

  /**
   * Whether a cloud account *could* exist — the vault directory is there. It is
   * only a possibility: the directory can outlive its key. The key is never
   * generated just to answer this question.
   */
  fun mayHaveAccount(context: Context): Boolean =
    File(context.applicationContext.noBackupFilesDir, VAULT_DIR).isDirectory

  // ---- operations ----------------------------------------------------------

  /** Abort a flow's in-flight calls. */
  fun cancel(op: CloudOp) {
    // Native cancel is attempted only after setup has finished. The op registry and the HTTP
    // client are both told, which covers both native work and requests in flight.
    ops.cancel(op) { if (ready) Native.cloudCancel() }
    http.cancel(op)
  }

  suspend fun accountState(context: Context): CloudAccountState =
    call(context) { CloudJson.accountState(Native.cloudAccountState()) }

  suspend fun accountCode(context: Context): CloudAccountCode =
    call(context) { CloudJson.accountCode(Native.cloudAccountCode()) }

  suspend fun checkPhrase(context: Context, phrase: String): CloudPhraseStrength =
    call(context) { secret(phrase) { CloudJson.phrase(Native.cloudCheckPhrase(it)) } }

  /**
   * apply runs after call returns and reports the step's ok flag, then returns the step unchanged.
   */
  suspend fun activate(
    context: Context,
    code: String,
    phrase: String,
    deviceName: String,
  ): CloudStep = call(context) {
    secret(phrase) { CloudJson.step(Native.cloudActivate(code, it, deviceName)) }
  }.apply { CloudGateSignal.done(CloudGateSignal.Op.ACTIVATE, ok) }

  suspend fun startTrial(context: Context, deviceName: String, subscribe: Boolean): CloudStep =
    call(context) {
      // installId takes lock inside the IO block, after ensure has already released it.
      CloudJson.step(Native.cloudStartTrial(installId(context), deviceName, subscribe))
    }.apply { CloudGateSignal.done(CloudGateSignal.Op.TRIAL, ok) }

  suspend fun init(
    context: Context,
    phrase: String,
    recoveryCode: String,
    termVersion: String,
  ): CloudStep = call(context) {
    // The inner recovery-code array is zeroed first, then the phrase array.
    secret(phrase) { p ->
      secret(recoveryCode) { r -> CloudJson.step(Native.cloudInit(p, r, termVersion)) }
    }
  }.apply { CloudGateSignal.done(CloudGateSignal.Op.INIT, ok) }

  suspend fun unlock(context: Context, phrase: String, recoveryCode: String = ""): CloudStep = call(context) {
    secret(phrase) { p -> secret(recoveryCode) { r -> CloudJson.step(Native.cloudUnlock(p, r)) } }
  }.apply { CloudGateSignal.done(CloudGateSignal.Op.UNLOCK, ok) }

  // ---- account -------------------------------------------------------------

  suspend fun account(context: Context): CloudAccountInfo =
    call(context) { CloudJson.account(Native.cloudAccount()) }

  suspend fun status(context: Context): CloudServiceStatus =
    call(context) { CloudJson.status(Native.cloudStatus()) }

  /**
   * Because this runs inside call, disarm happens on the IO dispatcher after setup and before
   * cloudStop. A CloudJson code of "ok" counts as success.
   */
  suspend fun stop(context: Context): String = call(context) {
    // Disarm the recovery watch before the account is cleared.
    RecoveryWatch.disarm(context.applicationContext)
    CloudJson.code(Native.cloudStop())
  }.also { CloudGateSignal.done(CloudGateSignal.Op.STOP, it == "ok") }

  // ---- recovery ------------------------------------------------------------

  suspend fun recoveryRequest(context: Context, recoveryCode: String): CloudRecoveryState =
    call(context) { secret(recoveryCode) { CloudJson.recovery(Native.cloudRecoveryRequest(it)) } }

  suspend fun recoveryStatus(context: Context): CloudRecoveryState =
    call(context) { CloudJson.recovery(Native.cloudRecoveryStatus()) }

  suspend fun recoveryContinue(context: Context): CloudRecoveryState =
    call(context) { CloudJson.recovery(Native.cloudRecoveryContinue()) }

  suspend fun recoveryCancel(context: Context): CloudRecoveryState =
    call(context) { CloudJson.recovery(Native.cloudRecoveryCancel()) }

  suspend fun recoveryFinish(
    context: Context,
    phrase: String,
    recoveryCode: String,
  ): CloudStep = call(context) {
    secret(phrase) { p ->
      secret(recoveryCode) { r -> CloudJson.step(Native.cloudRecoveryFinish(p, r)) }
    }
  }.apply { CloudGateSignal.done(CloudGateSignal.Op.RECOVERY_FINISH, ok) }

  suspend fun recoveryBlock(context: Context): Pair<String, CloudRecoveryInfo?> =
    call(context) { CloudJson.recoveryBlock(Native.cloudRecoveryBlock()) }

  suspend fun recoveryAck(context: Context): String =
    call(context) { CloudJson.code(Native.cloudRecoveryAck()) }

  suspend fun pairClaim(
    context: Context,
    qr: String,
    deviceName: String,
    op: CloudOp = CloudOp(),
  ): CloudStep {
    // A failed step after the op was cancelled is reported as "cancelled";
    // the op's flag is what is checked, not the message.
    val step = call(context, op) { CloudJson.step(Native.cloudPairClaim(qr, deviceName)) }
    // If the user cancels mid-claim and the native step fails, op.cancelled is true, so the
    // returned and signalled step carries "cancelled" as its first field while ok stays false. A
    // step that succeeds despite the cancel is returned as it is.
    val outcome = if (op.cancelled && !step.ok) step.copy("cancelled") else step
    CloudGateSignal.done(CloudGateSignal.Op.PAIR, outcome.ok)
    return outcome
  }

  // ---- sync ----------------------------------------------------------------

  suspend fun spaces(context: Context): CloudSpaces =
    call(context) { CloudJson.spaces(Native.cloudSpaces()) }

  suspend fun follow(
    context: Context,
    spaceId: String,
    dir: File,
    joinContent: Boolean,
    metered: Boolean,
  ): CloudSyncResult = call(context) {
    // The FOLLOW signal takes the result's fine flag.
    CloudJson.sync(Native.cloudFollow(spaceId, dir.absolutePath, joinContent, metered))
  }.apply { CloudGateSignal.done(CloudGateSignal.Op.FOLLOW, fine) }

  suspend fun unfollow(context: Context, dir: File): String = call(context) {
    CloudJson.code(Native.cloudUnfollow(dir.absolutePath))
  }.also { CloudGateSignal.done(CloudGateSignal.Op.UNFOLLOW, it == "ok") }

  /**
   * Unlike follow and create, sync reports nothing to CloudGateSignal.
   */
  suspend fun sync(context: Context, vault: Vault, metered: Boolean, confirmRemovalKey: String = ""): CloudSyncResult =
    call(context) { CloudJson.sync(Native.cloudSync(vault.coreHandle, "", confirmRemovalKey, metered)) }

  // ---- trash ---------------------------------------------------------------

  suspend fun folderState(context: Context, dir: File): CloudFolderState =
    call(context) { CloudJson.folderState(Native.cloudFolderState(dir.absolutePath)) }

  suspend fun trash(context: Context, dir: File): CloudTrash =
    call(context) { CloudJson.trash(Native.cloudTrash(dir.absolutePath)) }

  suspend fun trashRestore(
    context: Context,
    vault: Vault,
    files: List<CloudTrashFile>,
  ): CloudRestore = call(context) {
    // CloudJson.restoreItems turns the file list into the native request before it crosses into
    // native code.
    CloudJson.restore(Native.cloudTrashRestore(vault.coreHandle, CloudJson.restoreItems(files)))
  }

  // Checks a local secret of the given kind; `text` is zeroed after the call.
  suspend fun checkSecret(
    context: Context,
    kind: CloudReminderKind,
    text: String,
  ): String = call(context) {
    secret(text) { CloudJson.code(Native.cloudCheckSecret(kind.wire, it)) }
  }

  /**
   * The time is passed in rather than read by native code. By default it is the wall clock at the
   * moment of the call.
   */
  suspend fun reminders(
    context: Context,
    nowMs: Long = System.currentTimeMillis(),
  ): CloudReminderDue = call(context) {
    CloudJson.reminders(Native.cloudReminders(nowMs))
  }

  suspend fun reminderDone(
    context: Context,
    kind: CloudReminderKind,
    ok: Boolean,
    nowMs: Long = System.currentTimeMillis(),
  ): String = call(context) {
    CloudJson.code(Native.cloudReminderDone(kind.wire, ok, nowMs))
  }

  suspend fun preview(context: Context, dir: File): CloudPreview =
    call(context) { CloudJson.preview(Native.cloudPreview(dir.absolutePath)) }

  suspend fun create(
    context: Context,
    vault: Vault,
    name: String,
    metered: Boolean,
  ): Pair<CloudSyncResult, String> = call(context) {
    // Only the CloudSyncResult half decides the CREATE signal; the String half is returned
    // untouched.
    CloudJson.created(Native.cloudCreate(vault.coreHandle, name, "", metered))
  }.apply { CloudGateSignal.done(CloudGateSignal.Op.CREATE, first.fine) }

  // ---- remote entries ------------------------------------------------------

  suspend fun remoteEntries(
    context: Context,
    vault: Vault,
    relDir: String,
  ): CloudRemoteList = call(context) {
    CloudJson.remoteEntries(Native.cloudRemoteEntries(vault.coreHandle, relDir))
  }

  // `op.cancelled` is read after the call returns: a failed result after a
  // cancel is reported as "cancelled".
  suspend fun fetch(
    context: Context,
    vault: Vault,
    relPath: String,
    op: CloudOp,
  ): CloudFileResult {
    // The op is registered through call, so cancel(op) from another coroutine reaches this fetch.
    val result = call(context, op) { CloudJson.file(Native.cloudFetch(vault.coreHandle, relPath)) }
    return if (op.cancelled && !result.ok) result.copy("cancelled") else result
  }

  suspend fun release(
    context: Context,
    vault: Vault,
    relPath: String,
  ): CloudFileResult = call(context) {
    CloudJson.file(Native.cloudRelease(vault.coreHandle, relPath))
  }

  suspend fun eventsAuth(context: Context): CloudEventsClient.Config? =
    call(context) { CloudJson.eventsAuth(Native.cloudEventsAuth()) }

  /**
   * Runs without a caller-supplied op and sends no gate signal, so cancel cannot target it.
   */
  suspend fun undoRemoval(
    context: Context,
    vault: Vault,
    key: String,
  ): CloudUndoRemoval = call(context) {
    CloudJson.undoRemoval(Native.cloudRestoreRemoved(vault.coreHandle, key))
  }
}
