/*
 * Keeps signed plugin bundles in a private root directory and records in a JSON state file which
 * release is active, previous, pending, builtin and failed, plus trial, owner, highest-version and
 * repair fields. Every public operation first takes the in-process PROCESS_LOCK monitor and then
 * an exclusive lock on state.lock, so threads and processes read and write state one at a time.
 * stage verifies a downloaded archive and records it as pending. pinBusinessProcess promotes
 * pending to a trial active, holds running.lock for the rest of the process, pins the chosen
 * release and collects unreferenced directories. markStartupComplete, markFailed and
 * requestStartupRepair then steer the next selection, while schema 2 releases also keep a clear
 * execution directory under a sibling "-execution" root that is verified, or rebuilt, on load.
 */
package com.drarobex.shadow.host.update;

import android.content.Context;
import android.util.AtomicFile;

import com.drarobex.shadow.host.BuildConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** 使用应用私有目录、原子状态、集中文件锁和单进程版本钉以保证更新与热宿主一致性。 */
public final class PluginStore {
    /**
     * A FileLock belongs to the whole JVM, and a second lock() call from another thread on the
     * same file throws OverlappingFileLockException instead of waiting. Every method that locks
     * state.lock therefore enters this monitor first, so threads in this process wait here before
     * reaching the file lock.
     */
    private static final Object PROCESS_LOCK = new Object();
    private static final Logger LOGGER = Logger.getLogger(PluginStore.class.getName());
    /**
     * Release directory names are the decimal version, a dash and a 64-character lowercase hex
     * archive hash, as built by stageInternal and installBuiltin. Any name that does not match is
     * never treated as a release by the collection and validation code.
     */
    private static final Pattern RELEASE_DIRECTORY = Pattern.compile("[0-9]+-[a-f0-9]{64}");
    /**
     * Matches the "quarantine-" plus random UUID names that installBuiltin gives to a damaged
     * builtin directory. UUID.toString() yields lowercase hex in 8-4-4-4-12 groups, which is what
     * this expects.
     */
    private static final Pattern QUARANTINE_DIRECTORY =
            Pattern.compile("quarantine-[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}"
                    + "-[a-f0-9]{4}-[a-f0-9]{12}");
    /**
     * Matches the temporary directories made by newClearStage inside the execution root. These are
     * the only non-release names that collectExecutionDirectories removes.
     */
    private static final Pattern CLEAR_STAGE_DIRECTORY =
            Pattern.compile("clear-stage-[a-f0-9]{8}-[a-f0-9]{4}-" +
                    "[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
    /**
     * Maps each canonical store root to the release pinned in this process, together with the
     * running.lock channel and lock. Holding them here keeps the lock alive for the process
     * lifetime. This class only adds entries, and once an entry exists, select and
     * pinBusinessProcess return its release without touching disk.
     */
    private static final Map<File, ProcessPin> PROCESS_PINS = new HashMap<>();

    /**
     * Canonical form of the store directory. The path checks below compare parents against it
     * directly, so it must not be a link-resolved variant.
     */
    private final File root;
    /**
     * Sibling of root named after it with "-execution" appended. It holds the clear execution
     * caches of schema 2 releases and the clear-stage work directories.
     */
    private final File executionRoot;
    private final BundleVerifier.Decryptor decryptor;
    private final List<PublicKey> trustedKeys;
    private final String packageName;
    private final int hostApi;
    private final BuiltinSource builtinSource;
    private final StateIo stateIo;
    /**
     * Written into state as "owner" when a trial begins. A nonzero owner on a trial means that no
     * startup completion was recorded for it.
     */
    private final int ownerPid;
    /**
     * Compared with the stamp saved in state to detect a host update, which triggers a builtin
     * refresh. It also limits startup repair requests to one per install. The public constructors
     * pass the package's lastUpdateTime.
     */
    private final long hostInstallStamp;
    /**
     * When true, a refreshed builtin replaces any pending candidate even if its version is lower.
     */
    private final boolean preferRefreshedBuiltin;

    public PluginStore(Context context) throws Exception {
        this(context, null);
    }

    /**
     * Uses the no-backup files directory and an empty trusted-key list. The builtin asset is
     * opened only when installBuiltin runs. It also passes the current pid and the package
     * lastUpdateTime, and leaves preferRefreshedBuiltin false.
     */
    public PluginStore(Context context, BundleVerifier.Decryptor decryptor) throws Exception {
        this(new File(context.getNoBackupFilesDir(), "shadow-bundles"),
                Collections.emptyList(), context.getPackageName(),
                BuildConfig.HOST_API_VERSION,
                () -> context.getApplicationContext().getAssets().open(BuildConfig.PLUGINS_ASSET),
                null, android.os.Process.myPid(), context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).lastUpdateTime, decryptor, false);
    }

    /**
     * Without an install stamp, 0 is used, so the builtin refresh runs only until state records
     * stamp 0.
     */
    PluginStore(File root, List<PublicKey> trustedKeys, String packageName, int hostApi,
                BuiltinSource builtinSource, StateIo stateIo, int ownerPid) throws IOException {
        this(root, trustedKeys, packageName, hostApi, builtinSource, stateIo, ownerPid, 0L);
    }

    PluginStore(File root, List<PublicKey> trustedKeys, String packageName, int hostApi,
                BuiltinSource builtinSource, StateIo stateIo, int ownerPid, long hostInstallStamp) throws IOException {
        this(root, trustedKeys, packageName, hostApi, builtinSource, stateIo, ownerPid,
                hostInstallStamp, null);
    }

    PluginStore(File root, List<PublicKey> trustedKeys, String packageName, int hostApi,
                BuiltinSource builtinSource, StateIo stateIo, int ownerPid,
                long hostInstallStamp, BundleVerifier.Decryptor decryptor) throws IOException {
        this(root, trustedKeys, packageName, hostApi, builtinSource, stateIo, ownerPid,
                hostInstallStamp, decryptor, false);
    }

    PluginStore(File root, List<PublicKey> trustedKeys, String packageName, int hostApi,
                BuiltinSource builtinSource, StateIo stateIo, int ownerPid,
                long hostInstallStamp, BundleVerifier.Decryptor decryptor,
                boolean preferRefreshedBuiltin) throws IOException {
        // The canonical path is needed because the link checks compare getCanonicalFile results
        // with root.
        this.root = root.getCanonicalFile();
        // The final isDirectory re-check accepts the case where another process created the
        // directory between the first check and mkdirs.
        if (!this.root.isDirectory() && !this.root.mkdirs() && !this.root.isDirectory()) {
            throw new IOException("无法创建插件私有目录");
        }
        this.executionRoot = new File(this.root.getParentFile(), this.root.getName() + "-execution");
        // A canonical form that differs from the built path means the execution root, or a parent,
        // resolves through a link, so construction stops. The parent already exists at this point,
        // which is why mkdir is enough here.
        if (!executionRoot.equals(executionRoot.getCanonicalFile()) ||
                !executionRoot.isDirectory() && !executionRoot.mkdir() && !executionRoot.isDirectory()) {
            throw new IOException("无法创建独立插件执行目录");
        }
        this.decryptor = decryptor;
        // The list is copied, so later changes to the caller's list do not change which keys
        // verify bundles.
        this.trustedKeys = new ArrayList<>(trustedKeys);
        this.packageName = packageName;
        this.hostApi = hostApi;
        this.builtinSource = builtinSource;
        // With no StateIo given, state lives in root/state.json behind AtomicFile.
        this.stateIo = stateIo == null ? new AtomicStateIo(new File(this.root, "state.json")) : stateIo;
        this.ownerPid = ownerPid;
        this.hostInstallStamp = hostInstallStamp;
        this.preferRefreshedBuiltin = preferRefreshedBuiltin;
    }

    /** 创建下载暂存文件。 */
    public File newDownloadFile() throws IOException {
        // The file is created inside root, on the same filesystem as the release directories. Its
        // "download-" name never matches the release or quarantine patterns, so collectOldVersions
        // leaves it alone.
        return File.createTempFile("download-", ".zip", root);
    }

    /** 在状态锁内判断候选版本是否高于已接收最高版本。 */
    public boolean shouldDownload(long candidateVersion) throws Exception {
        // Zero and negative versions are rejected before any locking.
        if (candidateVersion <= 0) return false;
        synchronized (PROCESS_LOCK) {
            try (RandomAccessFile file = new RandomAccessFile(new File(root, "state.lock"), "rw");
                 FileLock ignored = file.getChannel().lock()) {
                // A missing "highest" reads as 0, so an empty store accepts any positive version.
                // With highest 7, candidate 7 returns false and 8 returns true. This is only a
                // hint, because stageInternal repeats the check under the same lock.
                return candidateVersion > readState().optLong("highest", 0L);
            }
        }
    }

    /** 选择同一进程生命周期内固定的稳定版或待试版，禁止活动业务期间承认新版。 */
    public BundleVerifier.Verified select() throws Exception {
        synchronized (PROCESS_LOCK) {
            // Once this process has pinned a release, every later call returns that same release,
            // so a newer pending candidate never replaces it while the process lives.
            ProcessPin pin = PROCESS_PINS.get(root);
            if (pin != null) return pin.version;
            try (RandomAccessFile file = new RandomAccessFile(new File(root, "state.lock"), "rw");
                 FileLock ignored = file.getChannel().lock()) {
                // Passing false lets selectLocked first check whether a business process holds
                // running.lock. If one does, state is read without promoting pending, rolling back
                // a trial or refreshing the builtin.
                return selectLocked(false);
            }
        }
    }

    /** 候选升级到待试并持有运行锁，把所选版本钉在本进程。 */
    public BundleVerifier.Verified pinBusinessProcess() throws Exception {
        try (PluginCheckTiming timing = PluginCheckTiming.begin()) {
            // Elapsed time is measured from before the locks are taken, so the logged figure
            // includes waiting for other holders of state.lock.
            long chainStartedAt = System.nanoTime();
            synchronized (PROCESS_LOCK) {
                ProcessPin existing = PROCESS_PINS.get(root);
                // The pin check runs inside the monitor, so two threads cannot both go on to take
                // running.lock.
                if (existing != null) return existing.version;
                try (RandomAccessFile file = new RandomAccessFile(new File(root, "state.lock"), "rw");
                     FileLock stateLock = file.getChannel().lock()) {
                    // This channel is not in the try-with-resources block because on success it
                    // must outlive this method inside ProcessPin. Until retained is set, the
                    // finally block closes it, and closing the channel also releases runLock.
                    FileChannel runChannel = new RandomAccessFile(
                            new File(root, "running.lock"), "rw").getChannel();
                    boolean retained = false;
                    try {
                        FileLock runLock = runChannel.tryLock();
                        // tryLock returns null only when another process holds running.lock. A
                        // second pin from this JVM has already been turned away by the
                        // PROCESS_PINS check.
                        if (runLock == null) throw new IOException("已有业务进程持有插件，不能重复加载");
                        // With no protected release, this first pass removes only leftover
                        // clear-stage directories and keeps every release cache, because the
                        // selected release is not known yet.
                        collectExecutionDirectories(runLock, stateLock, null);
                        // Passing true skips the running check, because this process now holds
                        // running.lock. It also allows pending promotion, trial rollback, builtin
                        // refresh and the repair rebuild.
                        BundleVerifier.Verified selected = selectLocked(true);
                        JSONObject state = readState();
                        if (state.optBoolean("trial")) {
                            // Recording this pid marks the trial as owned. If the process ends
                            // before markStartupComplete, the next selection sees a trial with a
                            // nonzero owner and rolls back to previous.
                            state.put("owner", ownerPid);
                            writeState(state);
                        }
                        // The second pass removes the execution caches of every release except the
                        // selected one.
                        collectExecutionDirectories(runLock, stateLock,
                                selected.directory.getName());
                        collectOldVersions(state, selected, runLock, stateLock);
                        // The pin is recorded only after both collection passes. Both collectors
                        // return at once when a pin exists for root, so this order keeps
                        // collection limited to the cold-start window.
                        PROCESS_PINS.put(root, new ProcessPin(runChannel, runLock, selected));
                        retained = true;
                        timing.complete();
                        LOGGER.info("插件冷启动验证完成: elapsedMs="
                                + ((System.nanoTime() - chainStartedAt) / 1_000_000L));
                        return selected;
                    } finally {
                        if (!retained) runChannel.close();
                    }
                }
            }
        }
    }

    /**
     * 校验并保存候选包；不高于已接收版本的包会被拒绝。
     * 候选成为 pending 才是最终提交点。
     */
    public long stage(File source) throws Exception {
        // Downloaded updates pass 0 and null, so no minimum version or key id is imposed beyond
        // BundleVerifier's own checks.
        return stageInternal(source, 0, null, null);
    }

    /** API 通道专用：附带版本下限与密钥标识一并校验。 */
    public long stage(File source, long minimumVersion, String minimumKeyId) throws Exception {
        return stage(source, minimumVersion, minimumKeyId, null);
    }

    /** 统一管理热更新和插件 API 的同目录暂存、状态锁、原子提交与 pending 记录。 */
    public long stage(File source, long minimumVersion, String minimumKeyId,
                      BeforeCommit preparedListener) throws Exception {
        // API updates need a version of at least 1 and a key id of 1 to 128 characters drawn from
        // letters, digits, dot, underscore and dash. A null or longer id is rejected before
        // anything is unpacked.
        if (minimumVersion < 1 ||
                minimumKeyId == null || !minimumKeyId.matches("[A-Za-z0-9._-]{1,128}")) {
            throw new SecurityException("API 更新版本或密钥标识无效");
        }
        return stageInternal(source, minimumVersion, minimumKeyId, preparedListener);
    }

    private long stageInternal(File source, long minimumVersion, String minimumKeyId,
                               BeforeCommit preparedListener) throws Exception {
        synchronized (PROCESS_LOCK) {
            try (RandomAccessFile lockFile = new RandomAccessFile(new File(root, "state.lock"), "rw");
                 FileLock ignored = lockFile.getChannel().lock()) {
                // The staging directory sits in root, so a successful verification can be moved
                // into place with a single rename, with no copy. The random UUID keeps concurrent
                // or leftover stages apart.
                File staging = new File(root, "stage-" + UUID.randomUUID());
                if (!staging.mkdir()) throw new IOException("无法创建更新暂存目录");
                long stagedAt = System.nanoTime();
                File clearStaging = null;
                boolean committing = false;
                try {
                    // The clear stage is in the execution root, so a schema 2 cache can later be
                    // published there by rename as well.
                    clearStaging = newClearStage();
                    BundleVerifier.Verified verified = BundleVerifier.unpack(source, staging, clearStaging,
                            trustedKeys, packageName, hostApi, decryptor,
                            minimumVersion, minimumKeyId);
                    JSONObject state = readState();
                    // This is checked after unpacking and under state.lock, so two stages of the
                    // same version cannot both pass. Equal versions are refused too, so for
                    // example a second stage of version 8 after highest 8 throws.
                    if (verified.version <= state.optLong("highest", 0)) {
                        throw new SecurityException("更新版本没有高于已接收版本");
                    }
                    String directoryName = verified.version + "-" + verified.archiveHash;
                    File target = new File(root, directoryName);
                    // A release directory with the same name may survive from an earlier stage or
                    // builtin install. It is reused only if it verifies again and carries the same
                    // version and uuid as the new archive.
                    boolean reused = target.exists();
                    if (reused) {
                        BundleVerifier.Verified existing = verifyRelease(directoryName);
                        if (existing.version != verified.version ||
                                !existing.uuid.equals(verified.uuid)) {
                            throw new SecurityException("已存在的版本目录身份不匹配");
                        }
                    }
                    // The listener runs after every check but before the rename and the state
                    // write. If it throws, nothing is committed, and the finally block deletes the
                    // staging directories.
                    if (preparedListener != null) preparedListener.persist();
                    if (!reused && !staging.renameTo(target)) throw new IOException("无法保存已验证更新");
                    // Only schema 2 gets a separate execution cache. It is published under the
                    // release name before state refers to that name.
                    if (verified.schema == 2) {
                        publishPreparedExecution(verified.relocated(target, clearStaging), clearStaging, state);
                    }
                    // The old pending name is remembered, so its execution cache can be collected
                    // once the new name replaces it in state.
                    String collectRelease = state.optString("pending");
                    state.put("pending", directoryName);
                    state.put("highest", verified.version);
                    // Writing state is the commit point. Before it, a crash leaves at most an
                    // unreferenced directory; after it, the next selection promotes this
                    // candidate.
                    writeState(state);
                    committing = true;
                    collectSupersededExecution(collectRelease, state);
                    LOGGER.info("插件候选准备完成: version=" + verified.version
                            + " preparedMs=" + ((System.nanoTime() - stagedAt) / 1_000_000L));
                    return verified.version;
                } finally {
                    // Cleanup failures before the commit are rethrown. After the commit they are
                    // only logged, so a committed version is still reported to the caller. If both
                    // removals fail, the second failure is the one kept.
                    IOException cleanupFailure = null;
                    try {
                        // After a successful publish the clear stage has been renamed away.
                        // removeClearDirectory then only checks that the missing path is not a
                        // dangling link.
                        if (clearStaging != null) removeClearDirectory(clearStaging);
                    } catch (IOException failure) {
                        cleanupFailure = failure;
                    }
                    try {
                        removeTemporary(staging);
                    } catch (IOException failure) {
                        cleanupFailure = failure;
                    }
                    if (cleanupFailure != null) {
                        if (!committing) throw cleanupFailure;
                        LOGGER.log(Level.WARNING, "插件已提交，但本次暂存目录未完全清理", cleanupFailure);
                    }
                }
            }
        }
    }

    private void publishPreparedExecution(BundleVerifier.Verified execution,
                                          File clearStaging, JSONObject state) throws Exception {
        String releaseName = execution.directory.getName();
        // The cache path is the execution root plus the same release name as the stored directory.
        File cache = new File(executionRoot, releaseName);
        if (cache.exists()) {
            try {
                // An existing cache that verifies against this release is kept. The fresh clear
                // stage is then discarded in stageInternal's finally block.
                BundleVerifier.verifyExecution(execution, cache);
                return;
            } catch (Exception cacheFailure) {
                // A cache that fails verification is replaced only if no state slot and no pin
                // refers to this release.
                if (!canRemoveUnreferencedExecution(releaseName, state)) {
                    throw new IOException("不能替换仍可能被使用的插件执行缓存", cacheFailure);
                }
                prepareClearReplacement(cache);
            }
        }
        // This check is repeated when no cache existed, so a release referenced in state or pinned
        // never gets its cache published underneath it.
        if (!canRemoveUnreferencedExecution(releaseName, state)) {
            throw new IOException("候选执行目录与正在使用的版本冲突");
        }
        if (!clearStaging.renameTo(cache)) {
            throw new IOException("无法发布候选插件执行缓存");
        }
    }

    /**
     * Best effort: any failure is logged, and the directory is left for
     * collectExecutionDirectories at the next cold start. An empty name fails the release pattern
     * and is never removed.
     */
    private void collectSupersededExecution(String releaseName, JSONObject state) {
        try {
            if (canRemoveUnreferencedExecution(releaseName, state)) {
                removeClearDirectory(new File(executionRoot, releaseName));
            }
        } catch (Exception cleanupFailure) {
            LOGGER.log(Level.WARNING, "旧候选执行缓存回收已跳过，留待冷启动清理", cleanupFailure);
        }
    }

    /**
     * Returns true only for a valid release name that no state slot and no pin in this process
     * refers to. If another process holds running.lock, the active release must also still verify
     * and carry a version matching its name prefix; for example "5-…" must verify as version 5. A
     * verifyRelease failure propagates to the caller.
     */
    private boolean canRemoveUnreferencedExecution(String releaseName, JSONObject state)
            throws Exception {
        if (!RELEASE_DIRECTORY.matcher(releaseName).matches()) return false;
        String[] stateKeys = {"active", "previous", "pending", "builtin", "failed"};
        for (String stateKey : stateKeys) {
            if (releaseName.equals(state.optString(stateKey))) return false;
        }
        ProcessPin currentPin = PROCESS_PINS.get(root);
        if (currentPin != null &&
                releaseName.equals(currentPin.version.directory.getName())) {
            return false;
        }
        if (currentPin == null && isBusinessRunning()) {
            String activeRelease = state.optString("active");
            if (!RELEASE_DIRECTORY.matcher(activeRelease).matches()) return false;
            if (!activeRelease.startsWith(verifyRelease(activeRelease).version + "-")) {
                return false;
            }
        }
        return true;
    }

    /** 业务进程启动完成后确认候选稳定。 */
    public void markStartupComplete(String activeName) throws Exception {
        // Only the current active release can be confirmed. An owner of -1, set by markFailed,
        // blocks confirmation, so a release already marked failed stays queued for rollback.
        synchronized (PROCESS_LOCK) {
            try (RandomAccessFile lockFile = new RandomAccessFile(new File(root, "state.lock"), "rw");
                 FileLock ignored = lockFile.getChannel().lock()) {
                JSONObject state = readState();
                if (activeName.equals(state.optString("active")) && state.optInt("owner") != -1) {
                    state.put("trial", false);
                    state.put("owner", 0);
                    // Clearing the repair stamp lets a later failure under the same host install
                    // request one more repair.
                    state.remove("repairHostStamp");
                    writeState(state);
                }
            }
        }
    }

    /** 兼容旧调用名。 */
    @Deprecated
    public void markHealthy(String activeName) throws Exception {
        // Same behavior as markStartupComplete.
        markStartupComplete(activeName);
    }

    /** 标记当前版本失败，下次冷启动选择时回退到上一版本。 */
    public void markFailed(String activeName) throws Exception {
        // Setting trial with owner -1 makes the next selection without a running business process
        // treat the release as failed. It restores previous and records this name under "failed".
        // Nothing happens if the name is no longer active.
        synchronized (PROCESS_LOCK) {
            try (RandomAccessFile lockFile = new RandomAccessFile(new File(root, "state.lock"), "rw");
                 FileLock ignored = lockFile.getChannel().lock()) {
                JSONObject state = readState();
                if (activeName.equals(state.optString("active"))) {
                    state.put("failed", activeName);
                    state.put("trial", true);
                    state.put("owner", -1);
                    writeState(state);
                }
            }
        }
    }

    /**
     * 每个宿主安装版本最多请求一次重装。
     */
    public boolean requestStartupRepair() throws Exception {
        // Returns false when a repair was already requested under the current install stamp.
        // Otherwise it records the active release as repairId, sets repairPending and increments
        // the generation; a missing generation reads as 0, so the first request stores 1. The
        // rebuild itself happens in the next pinBusinessProcess selection.
        synchronized (PROCESS_LOCK) {
            try (RandomAccessFile lockFile = new RandomAccessFile(new File(root, "state.lock"), "rw");
                 FileLock ignored = lockFile.getChannel().lock()) {
                JSONObject state = readState();
                String active = state.optString("active");
                if (state.has("repairHostStamp") &&
                        state.optLong("repairHostStamp") == hostInstallStamp) {
                    return false;
                }
                state.put("repairHostStamp", hostInstallStamp);
                state.put("repairId", active);
                state.put("repairPending", true);
                state.put("repairGeneration", state.optLong("repairGeneration") + 1);
                writeState(state);
                return true;
            }
        }
    }

    /** 返回已请求的启动修复次数。 */
    public long startupRepairGeneration() throws Exception {
        synchronized (PROCESS_LOCK) {
            try (RandomAccessFile lockFile = new RandomAccessFile(new File(root, "state.lock"), "rw");
                 FileLock ignored = lockFile.getChannel().lock()) {
                // A missing value reads as 0, meaning no repair has been requested.
                return readState().optLong("repairGeneration");
            }
        }
    }

    /**
     * When any startup warnings were collected, the final exception is wrapped as a SELECTION
     * failure with each warning attached as suppressed. Otherwise the original exception is
     * rethrown unchanged.
     */
    private BundleVerifier.Verified selectLocked(boolean restorationAllowed) throws Exception {
        List<Throwable> startupFailures = new ArrayList<>();
        try {
            return selectLocked(restorationAllowed, startupFailures);
        } catch (Exception failure) {
            if (startupFailures.isEmpty()) throw failure;
            PluginPreparationException preparationFailure =
                    new PluginPreparationException(PluginPreparationException.Phase.SELECTION, failure);
            for (Throwable warning : startupFailures) preparationFailure.addSuppressed(warning);
            throw preparationFailure;
        }
    }

    private BundleVerifier.Verified selectLocked(boolean restorationAllowed,
                                                 List<Throwable> startupFailures) throws Exception {
        JSONObject state = readState();
        // With restorationAllowed false, a running business process freezes all state transitions
        // below. Only the active release is loaded, with cache rebuilding refused.
        boolean activeBusiness = !restorationAllowed && isBusinessRunning();
        BundleVerifier.Verified rebuilt = null;
        if (!activeBusiness) {
            // A trial whose owner is nonzero, either a crashed pid or -1 from markFailed, is
            // rolled back. For example active B, previous A, trial, owner 1234 becomes active A
            // with B recorded as failed. If previous is empty, active becomes empty, and the
            // builtin is then installed further down.
            if (state.optBoolean("trial") && state.optInt("owner") != 0) {
                state.put("failed", state.optString("active"));
                state.put("active", state.optString("previous"));
                state.put("trial", false);
                state.put("owner", 0);
            }
            // Runs before pending is promoted, so a builtin refreshed after a host update can
            // itself become pending in this same pass.
            rebuilt = refreshBuiltinAfterHostUpdate(state, startupFailures);
            String pending = state.optString("pending");
            if (!pending.isEmpty()) {
                // Only a confirmed active release moves to previous. If the active release is
                // still on trial, previous stays as it was, so an unconfirmed release never
                // becomes the rollback target.
                if (!state.optBoolean("trial")) state.put("previous", state.optString("active"));
                state.put("active", pending);
                state.remove("pending");
                state.put("trial", true);
                state.put("owner", 0);
            }
        }
        String activeName = state.optString("active");
        BundleVerifier.Verified selected = null;
        if (!activeName.isEmpty()) {
            try {
                // The just-installed builtin is reused only when it is the active release and
                // already has a load directory. Otherwise the active release is loaded from disk,
                // with cache rebuilding refused while another business process runs.
                selected = rebuilt == null || rebuilt.loadDirectory == null ||
                        !activeName.equals(rebuilt.directory.getName())
                        ? loadRelease(activeName, !activeBusiness) : rebuilt;
            } catch (Exception activeFailure) {
                // While a business process runs elsewhere, a load failure must not change state,
                // so it propagates.
                if (activeBusiness) throw activeFailure;
                startupFailures.add(new PluginPreparationException(
                        PluginPreparationException.Phase.ACTIVE_LOAD, activeFailure));
                // The active release is recorded as failed and previous is tried. The trial is
                // then cleared whether or not previous loads, so the next startup does not roll
                // back again.
                state.put("failed", activeName);
                String previous = state.optString("previous");
                if (!previous.isEmpty()) {
                    try {
                        selected = loadRelease(previous, true);
                        state.put("active", previous);
                    } catch (Exception previousFailure) {
                        startupFailures.add(new PluginPreparationException(
                                PluginPreparationException.Phase.PREVIOUS_LOAD, previousFailure));
                    }
                }
                state.put("trial", false);
                state.put("owner", 0);
            }
        }
        if (selected == null) {
            // With a business process running and no loadable active release, switching is refused
            // instead of installing the builtin.
            if (activeBusiness) throw new IOException("业务运行中但版本状态缺失，禁止切换插件");
            BundleVerifier.Verified builtin = installBuiltin();
            // A reused builtin directory comes back from installBuiltin without a load directory,
            // so it is loaded through loadRelease, which verifies or rebuilds its execution cache.
            selected = builtin.loadDirectory == null ? loadRelease(
                    builtin.directory.getName(), true) : builtin;
            state.put("builtin", selected.directory.getName());
            state.put("hostInstallStamp", hostInstallStamp);
            state.put("active", selected.directory.getName());
            state.put("trial", false);
            // Raises highest to at least the builtin version, so a downloaded update must then be
            // newer than the builtin to be staged.
            state.put("highest", Math.max(state.optLong("highest"), selected.version));
        }
        if (restorationAllowed && state.optBoolean("repairPending")) {
            // The clear cache is discarded and rebuilt only when the request named this same
            // schema 2 release. Otherwise the request is simply dropped, so a repair asked for one
            // release never rebuilds another.
            if (selected.schema == 2 && selected.directory.getName().equals(state.optString("repairId"))) {
                prepareClearReplacement(new File(executionRoot, selected.directory.getName()));
                selected = loadRelease(selected.directory.getName(), true);
            }
            state.remove("repairPending");
        }
        // State is written on every path, including the frozen one, where the read state goes back
        // unchanged.
        writeState(state);
        return selected;
    }

    private BundleVerifier.Verified refreshBuiltinAfterHostUpdate(JSONObject state,
                                                                  List<Throwable> startupFailures)
            throws Exception {
        // Skips the refresh when a builtin is recorded and the saved stamp equals this install's
        // stamp. A missing stamp or a different one, after a host update, triggers reinstalling
        // the bundled archive.
        if (!state.optString("builtin").isEmpty() &&
                state.has("hostInstallStamp") &&
                state.getLong("hostInstallStamp") == hostInstallStamp) {
            return null;
        }
        BundleVerifier.Verified builtin;
        try {
            builtin = installBuiltin();
        } catch (Exception refreshFailure) {
            startupFailures.add(new PluginPreparationException(
                    PluginPreparationException.Phase.BUILTIN_REFRESH, refreshFailure));
            LOGGER.log(Level.WARNING, "无法刷新宿主内置插件，继续检查已安装版本", refreshFailure);
            // On failure the stamp is not updated, so the refresh is retried at the next
            // selection, and loading carries on with the installed releases.
            return null;
        }

        String builtinName = builtin.directory.getName();
        state.put("builtin", builtinName);
        state.put("hostInstallStamp", hostInstallStamp);
        state.put("highest", Math.max(state.optLong("highest"), builtin.version));
        String active = state.optString("active");
        String pending = state.optString("pending");
        // An empty store makes the builtin active directly, as a confirmed release with no trial.
        if (active.isEmpty() && pending.isEmpty()) {
            state.put("active", builtinName);
            state.put("trial", false);
            state.put("owner", 0);
        } else if (preferRefreshedBuiltin) {
            // 优先采用刷新后的内置版本，取代现有候选。
            state.remove("pending");
            // In this mode any pending release is dropped. The builtin becomes pending unless it
            // is already active.
            if (!builtinName.equals(active)) state.put("pending", builtinName);
        } else if (builtin.version > installedVersionOrMissing(active) &&
                builtin.version > installedVersionOrMissing(pending)) {
            state.put("pending", builtinName);
        }
        return builtin;
    }

    private long installedVersionOrMissing(String directoryName) {
        // An empty name or a release that fails verification yields -1, so any real builtin
        // version beats it.
        if (directoryName.isEmpty()) return -1;
        try {
            return verifyRelease(directoryName).version;
        } catch (Exception invalidCandidate) {
            return -1;
        }
    }

    private BundleVerifier.Verified installBuiltin() throws Exception {
        // The temp download file only supplies a unique name for the ".builtin" copy. Both files
        // are deleted in the finally block.
        File download = newDownloadFile();
        File copy = new File(root, download.getName() + ".builtin");
        File staging = new File(root, "stage-" + UUID.randomUUID());
        if (!staging.mkdir()) throw new IOException("无法创建内置插件目录");
        File clearStaging = null;
        try {
            clearStaging = newClearStage();
            // The asset is first copied into root, capped at MAX_ARCHIVE_BYTES, and then unpacked
            // the same way as a downloaded archive.
            BundleVerifier.copyReadOnly(builtinSource.open(), copy, BundleVerifier.MAX_ARCHIVE_BYTES);
            BundleVerifier.Verified verified = BundleVerifier.unpack(copy, staging, clearStaging,
                    trustedKeys, packageName, hostApi, decryptor, 0, null);
            File target = new File(root, verified.version + "-" + verified.archiveHash);
            // An existing directory that verifies is returned as stored, so the fresh staging is
            // discarded. One that fails verification is moved aside under a quarantine name, and
            // the new copy takes its place.
            if (target.exists()) {
                try {
                    return verifyRelease(target.getName());
                } catch (Exception damagedInstall) {
                    File quarantined = new File(root, "quarantine-" + UUID.randomUUID());
                    if (!target.renameTo(quarantined)) {
                        throw new IOException("无法隔离损坏的内置插件", damagedInstall);
                    }
                }
            }
            if (!staging.renameTo(target)) throw new IOException("无法保存内置插件");
            BundleVerifier.Verified releaseVerified;
            // Schema 2 publishes the decrypted stage as this release's execution cache, replacing
            // any old one. Schema 1 loads straight from the release directory, and any other
            // schema gets no clear directory.
            if (verified.schema == 2) {
                File cache = new File(executionRoot, target.getName());
                prepareClearReplacement(cache);
                if (!clearStaging.renameTo(cache)) {
                    throw new IOException("无法发布内置插件执行目录");
                }
                releaseVerified = verified.relocated(target, cache);
            } else {
                File clearDirectory = verified.schema == 1 ? target : null;
                releaseVerified = verified.relocated(target, clearDirectory);
            }
            return releaseVerified;
        } finally {
            // If the clear stage cannot be removed, the other temporaries are still deleted before
            // the failure is rethrown.
            try {
                if (clearStaging != null) removeClearDirectory(clearStaging);
            } catch (Throwable cleanupFailure) {
                removeTemporary(staging);
                copy.delete();
                download.delete();
                throw cleanupFailure;
            }
            removeTemporary(staging);
            copy.delete();
            download.delete();
        }
    }

    private BundleVerifier.Verified verifyRelease(String directoryName) throws Exception {
        // Restricting names to the release pattern keeps state-supplied names from containing
        // separators or "..", so they always resolve to a direct child of root.
        if (!RELEASE_DIRECTORY.matcher(directoryName).matches()) {
            throw new SecurityException("非法插件目录标识");
        }
        File releaseDirectory = new File(root, directoryName);
        return BundleVerifier.verifyStored(releaseDirectory, trustedKeys,
                packageName, hostApi);
    }

    /**
     * Schema 1 releases load from their stored directory. For other schemas the execution cache
     * must verify against the stored release. If it does not, and rebuilding is allowed, the cache
     * is cleared, re-materialized into a new clear stage and published by rename. A failed rebuild
     * is reported as CACHE_REBUILD, with the original verification failure attached as
     * CACHE_VERIFY.
     */
    private BundleVerifier.Verified loadRelease(String directoryName,
                                                boolean cacheRebuildAllowed) throws Exception {
        BundleVerifier.Verified stored = verifyRelease(directoryName);
        if (stored.schema == 1) return stored;
        File cache = new File(executionRoot, directoryName);
        try {
            return BundleVerifier.verifyExecution(stored, cache);
        } catch (Exception cacheVerifyFailure) {
            if (!cacheRebuildAllowed) {
                // A business process elsewhere may be reading the cache, so it is not rebuilt
                // underneath it.
                throw new IOException("旧业务运行中，禁止重建明文执行目录", cacheVerifyFailure);
            }
            try {
                prepareClearReplacement(cache);
                File cacheStaging = newClearStage();
                BundleVerifier.Verified relocated;
                try {
                    BundleVerifier.Verified rebuilt =
                            BundleVerifier.materialize(stored, cacheStaging, decryptor);
                    if (!cacheStaging.renameTo(cache)) {
                        throw new IOException("无法发布明文执行目录");
                    }
                    relocated = rebuilt.relocated(stored.directory, cache);
                } catch (Exception rebuildFailure) {
                    try {
                        removeClearDirectory(cacheStaging);
                    } catch (IOException cleanupFailure) {
                        rebuildFailure.addSuppressed(new PluginPreparationException(
                                PluginPreparationException.Phase.CACHE_TEMP_CLEANUP, cleanupFailure));
                    }
                    throw rebuildFailure;
                }
                // 发布后暂存路径已不存在，此处仅确认它没有被换成链接。
                removeClearDirectory(cacheStaging);
                return relocated;
            } catch (Exception rebuildFailure) {
                PluginPreparationException failure = new PluginPreparationException(
                        PluginPreparationException.Phase.CACHE_REBUILD, rebuildFailure);
                failure.addSuppressed(new PluginPreparationException(
                        PluginPreparationException.Phase.CACHE_VERIFY, cacheVerifyFailure));
                throw failure;
            }
        }
    }

    private File newClearStage() throws IOException {
        File stage = new File(executionRoot, "clear-stage-" + UUID.randomUUID());
        // The execution root is re-checked against its canonical form, so a link swapped in after
        // construction is refused before anything is decrypted into it.
        if (!executionRoot.equals(executionRoot.getCanonicalFile()) || !stage.mkdir()) {
            throw new IOException("无法创建解密暂存目录");
        }
        return stage;
    }

    private void collectExecutionDirectories(FileLock ownerLock, FileLock stateLock,
                                             String protectedRelease) {
        // Runs only while this caller still holds both locks and before a pin exists, so no
        // process can be using an execution cache that is about to be removed.
        if (!ownerLock.isValid() || !stateLock.isValid() || PROCESS_PINS.containsKey(root)) return;
        try {
            if (!executionRoot.equals(executionRoot.getCanonicalFile())) {
                throw new IOException("执行目录身份已改变");
            }
            File[] children = executionRoot.listFiles();
            if (children == null) return;
            // With protectedRelease null, every release cache is kept. With a name, only that
            // release is kept. Other names are kept unless they are clear-stage leftovers; for
            // example "clear-stage-<uuid>" is always removed and an unknown "tmp" is kept.
            for (File child : children) {
                // 版本目录只在给出保留版本时回收其余版本；清理遗留的解密暂存目录。
                if ((RELEASE_DIRECTORY.matcher(child.getName()).matches() &&
                        (protectedRelease == null || protectedRelease.equals(child.getName()))) ||
                        (!RELEASE_DIRECTORY.matcher(child.getName()).matches() &&
                                !CLEAR_STAGE_DIRECTORY.matcher(child.getName()).matches())) continue;
                try {
                    removeClearDirectory(child);
                } catch (IOException cleanupFailure) {
                    LOGGER.log(Level.WARNING, "跳过不可安全清理的明文缓存", cleanupFailure);
                }
            }
        } catch (IOException cleanupFailure) {
            LOGGER.log(Level.WARNING, "明文缓存回收已跳过", cleanupFailure);
        }
    }

    /**
     * If removal fails but the path is a genuine, direct, non-link release or stage directory, for
     * example one holding a subdirectory, it is renamed aside under a random "clear-quarantine-"
     * name. A link or a foreign path rethrows the removal failure.
     */
    private void prepareClearReplacement(File target) throws IOException {
        try {
            removeClearDirectory(target);
        } catch (IOException removalFailure) {
            if (!isRealClearDirectory(target)) throw removalFailure;
            File quarantine = new File(executionRoot, "clear-quarantine-" + UUID.randomUUID());
            if (quarantine.exists() || !target.renameTo(quarantine)) {
                throw new IOException("无法隔离异常插件执行缓存", removalFailure);
            }
            LOGGER.warning("已隔离异常插件执行缓存，将从完整归档重新生成");
        }
    }

    /**
     * All conditions must hold: the execution root is not a link, the directory is its direct
     * child, the directory itself is not a link, it exists as a directory, and its name is a
     * release or clear-stage name.
     */
    private boolean isRealClearDirectory(File directory) throws IOException {
        return executionRoot.equals(executionRoot.getCanonicalFile()) &&
                executionRoot.equals(directory.getAbsoluteFile().getParentFile()) &&
                directory.getAbsoluteFile().equals(directory.getCanonicalFile()) &&
                directory.isDirectory() && (RELEASE_DIRECTORY.matcher(directory.getName()).matches() ||
                CLEAR_STAGE_DIRECTORY.matcher(directory.getName()).matches());
    }

    private void removeClearDirectory(File directory) throws IOException {
        // A dangling link reports exists() as false, so a missing path is still compared with its
        // canonical form before being treated as already gone.
        if (!directory.exists()) {
            if (!directory.getAbsoluteFile().equals(directory.getCanonicalFile())) {
                throw new IOException("拒绝清理明文符号链接");
            }
            return;
        }
        if (!isRealClearDirectory(directory)) {
            throw new IOException("拒绝清理非私有明文执行目录");
        }
        File[] children = directory.listFiles();
        if (children == null) throw new IOException("无法读取明文执行目录");
        // Every child is checked before any is deleted, so a directory with a subdirectory or a
        // link keeps all of its contents.
        for (File child : children) {
            if (!isDirectRealFile(directory, child)) {
                throw new IOException("明文目录含未知子目录或符号链接");
            }
        }
        for (File child : children) {
            if (!isDirectRealFile(directory, child) || !child.delete()) {
                throw new IOException("无法清理明文文件");
            }
        }
        if (!directory.delete()) throw new IOException("无法清理明文目录");
    }

    private boolean isBusinessRunning() throws IOException {
        // A pin in this process counts as running, because this JVM holds running.lock.
        if (PROCESS_PINS.containsKey(root)) return true;
        RandomAccessFile runFile = new RandomAccessFile(new File(root, "running.lock"), "rw");
        try {
            FileLock runLock = runFile.getChannel().tryLock();
            // A null result means another process holds the lock. A lock obtained here is released
            // at once, because it is only a probe.
            boolean heldElsewhere = runLock == null;
            if (runLock != null) runLock.close();
            return heldElsewhere;
        } catch (OverlappingFileLockException alreadyPinned) {
            return true;
        } finally {
            runFile.close();
        }
    }

    private void collectOldVersions(JSONObject state, BundleVerifier.Verified selected,
                                    FileLock ownerLock, FileLock stateLock) {
        try {
            // Same guard as collectExecutionDirectories: collection runs only in the locked
            // cold-start window, before a pin exists.
            if (!ownerLock.isValid() || !stateLock.isValid() || PROCESS_PINS.containsKey(root)) {
                LOGGER.warning("跳过插件回收：未处于持锁冷启动阶段");
                return;
            }
            // 未记录内置版本时无法判断哪些版本仍被引用，跳过回收。
            String builtin = state.optString("builtin");
            if (!RELEASE_DIRECTORY.matcher(builtin).matches()) {
                LOGGER.warning("跳过插件回收：尚未记录内置版本身份");
                return;
            }
            Set<String> keep = new HashSet<>();
            // The selected release is kept even if no state slot names it, for example when it
            // came from a rebuilt builtin.
            keep.add(selected.directory.getName());
            String[] names = {"active", "previous", "pending", "builtin", "failed"};
            for (String name : names) {
                String directoryName = state.optString(name);
                if (!directoryName.isEmpty()) keep.add(directoryName);
            }
            File[] children = root.listFiles();
            if (children == null) {
                LOGGER.warning("跳过插件回收：无法读取私有仓库");
                return;
            }
            List<File> quarantines = new ArrayList<>();
            for (File child : children) {
                String childName = child.getName();
                if (RELEASE_DIRECTORY.matcher(childName).matches()) {
                    // Release directories not named in any state slot, and not selected, are
                    // removed. A removal failure is only logged.
                    if (!keep.contains(childName)) removeFlatDirectorySafely(child);
                    continue;
                }
                if (QUARANTINE_DIRECTORY.matcher(childName).matches() &&
                        isDirectRealDirectory(child)) quarantines.add(child);
            }
            // Sorts newest modification time first, breaking ties by descending name, so the loop
            // from index 1 removes every quarantine except the single newest.
            Collections.sort(quarantines, (left, right) -> {
                int timeCompare = Long.compare(right.lastModified(), left.lastModified());
                return timeCompare == 0 ? right.getName().compareTo(left.getName()) : timeCompare;
            });
            for (int index = 1; index < quarantines.size(); index++) {
                removeFlatDirectorySafely(quarantines.get(index));
            }
        } catch (Exception cleanupFailure) {
            LOGGER.log(Level.WARNING, "插件旧版本回收已跳过", cleanupFailure);
        }
    }

    private boolean isDirectRealDirectory(File directory) throws IOException {
        File absolute = directory.getAbsoluteFile();
        // Both paths must have root as parent and must be equal, which rejects links and anything
        // outside root.
        File canonical = directory.getCanonicalFile();
        return root.equals(absolute.getParentFile()) &&
                root.equals(canonical.getParentFile()) &&
                absolute.equals(canonical) && directory.isDirectory();
    }

    /**
     * The file must be a regular file directly inside the directory and not a link.
     */
    private boolean isDirectRealFile(File directory, File file) throws IOException {
        File absolute = file.getAbsoluteFile();
        File canonical = file.getCanonicalFile();
        // The parent is compared on the absolute path, while equality with the canonical path
        // rejects a link named inside the directory.
        return directory.equals(absolute.getParentFile()) &&
                absolute.equals(canonical) && file.isFile();
    }

    /**
     * Never throws: every refusal or failure is logged, and whatever could not be removed stays in
     * place.
     */
    private void removeFlatDirectorySafely(File directory) {
        try {
            if (!isDirectRealDirectory(directory)) {
                LOGGER.warning("跳过非私有真实目录：" + directory.getName());
                return;
            }
            File[] children = directory.listFiles();
            if (children == null) {
                LOGGER.warning("跳过不可读插件目录：" + directory.getName());
                return;
            }
            for (File child : children) {
                if (!isDirectRealFile(directory, child)) {
                    LOGGER.warning("跳过含未知子目录或链接的插件目录："
                            + directory.getName());
                    return;
                }
            }
            for (File child : children) {
                // The directory is re-checked before each delete, so a swap to a link midway stops
                // the removal and leaves the remaining files.
                if (!isDirectRealDirectory(directory) ||
                        !isDirectRealFile(directory, child) || !child.delete()) {
                    LOGGER.warning("插件旧文件删除失败，保留剩余内容："
                            + directory.getName());
                    return;
                }
            }
            if (!isDirectRealDirectory(directory) || !directory.delete()) {
                LOGGER.warning("插件旧目录删除失败：" + directory.getName());
            }
        } catch (Exception cleanupFailure) {
            LOGGER.log(Level.WARNING,
                    "跳过不安全或无法清理的插件目录：" + directory.getName(),
                    cleanupFailure);
        }
    }

    private JSONObject readState() throws Exception {
        return stateIo.read();
    }

    private void writeState(JSONObject state) throws Exception {
        stateIo.write(state);
    }

    private void removeTemporary(File directory) throws IOException {
        // Only direct "stage-" children of root are removed. Plain files are deleted, and a
        // subdirectory aborts the cleanup with an exception.
        if (!directory.exists()) return;
        File parent = directory.getCanonicalFile().getParentFile();
        if (!parent.equals(root.getCanonicalFile()) || !directory.getName().startsWith("stage-")) {
            throw new IOException("拒绝清理非暂存目录");
        }
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) throw new IOException("暂存目录中不允许子目录");
                if (!file.delete()) throw new IOException("无法清理未启用插件文件");
            }
        }
        if (!directory.delete()) throw new IOException("无法清理未启用插件目录");
    }

    interface BuiltinSource {
        /**
         * Called once for each installBuiltin run. The stream goes straight to
         * BundleVerifier.copyReadOnly.
         */
        InputStream open() throws IOException;
    }

    interface StateIo {
        JSONObject read() throws Exception;

        void write(JSONObject state) throws Exception;
    }

    /** 提交动作在候选文件进入最终仓库前执行。 */
    public interface BeforeCommit {
        /**
         * Called under state.lock after the candidate has passed verification and version checks,
         * but before it is renamed into the store or written as pending. Throwing aborts the stage
         * with nothing committed.
         */
        void persist() throws Exception;
    }

    /**
     * AtomicFile writes to a separate file and replaces the old one only in finishWrite, so a
     * crash mid-write leaves the previous state readable.
     */
    private static final class AtomicStateIo implements StateIo {
        private final AtomicFile file;

        AtomicStateIo(File stateFile) {
            this.file = new AtomicFile(stateFile);
        }

        @Override
        public JSONObject read() throws Exception {
            try {
                return new JSONObject(new String(file.readFully(), "UTF-8"));
            } catch (FileNotFoundException notCreated) {
                // A missing state file reads as an empty object, so every optX lookup returns its
                // default on first use.
                return new JSONObject();
            }
        }

        @Override
        public void write(JSONObject state) throws Exception {
            FileOutputStream output = file.startWrite();
            try {
                output.write(state.toString().getBytes("UTF-8"));
                file.finishWrite(output);
            } catch (Exception failure) {
                // failWrite discards the partial file, so the previous state stays in place.
                file.failWrite(output);
                throw failure;
            }
        }
    }

    private static final class ProcessPin {
        /**
         * Kept open for the pin's lifetime, because closing this channel would release the running
         * lock.
         */
        final FileChannel channel;
        final FileLock lock;
        final BundleVerifier.Verified version;

        ProcessPin(FileChannel channel, FileLock lock, BundleVerifier.Verified version) {
            this.channel = channel;
            this.lock = lock;
            this.version = version;
        }
    }
}
