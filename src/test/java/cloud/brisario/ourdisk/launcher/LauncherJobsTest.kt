/*
 * Each test drives the launcher end to end: it lays out a fresh home (installed jar, backups,
 * pending update files, lock), sets what the shared stub server publishes, runs the launcher's
 * main as a child process through runLauncher, then checks the exit code, printed lines,
 * launcher.log and the resulting jars. The stub server is one object for all tests, so serveNewest
 * resets its version before each test, and tests that move or add published files undo that in
 * finally blocks. After each test, stopApps kills every process the test or the launcher started.
 * The dialog tests are skipped where Xvfb is missing.
 */
package cloud.brisario.ourdisk.launcher

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileTime
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.exists
import kotlin.io.path.readBytes

/** One test per job of the launcher, each through its main as a separate process. */
class LauncherJobsTest {
    /**
     * This is the shared server, so its version file carries over from earlier tests unless reset.
     */
    private val server = stubServer

    /**
     * A new directory for each test, passed to the launcher as user.home, so installs, backups and
     * logs never carry over between tests.
     */
    @TempDir
    lateinit var home: Path
    /**
     * These are tracked so that stopApps can kill them even when an assertion fails before the
     * test reaches its own cleanup.
     */
    private val started = mutableListOf<Process>()

    @BeforeEach
    fun serveNewest() = server.serveVersion("1.5.0")

    /**
     * The apps the launcher started are not children of this JVM, so stopStartedApps finds them by
     * the PIDs in this test's launcher.log; the test's own processes are killed afterwards from
     * started.
     */
    @AfterEach
    fun stopApps() {
        stopStartedApps(home)
        started.forEach { stop(it.toHandle()) }
    }

    /**
     * Files.copy throws if the target exists, so each test installs at most once;
     * createDirectories is needed because the temporary home starts empty.
     */
    private fun install(version: String) = Files.copy(server.appJarOf(version), Files.createDirectories(launcherDir(home)).resolve(".ourdisk.jar"))

    /** A process of the test's own: the installed app when [app], else a plain sleep. */
    private fun startProcess(app: Boolean): ProcessHandle {
        // The app's output is discarded so that a full pipe can never block it.
        val process = if (app) ProcessBuilder(javaBin, "-jar", appJar(home).toString()).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        else startCaller()
        return process.also { started += it }.toHandle()
    }

    @Test
    fun startsInstalledAppAndPassesTrayWhenNothingIsNewer() {
        install("1.5.0")
        // Installed and served are both 1.5.0, so no dialog should appear and the headless run is
        // enough.
        val run = runLauncher(home, server.url, "--tray")
        assertEquals(0, run.exit, run.out)
        assertAppOutput(home, "1.5.0 started, args: --tray")
    }

    @Test
    fun interactiveUpdateInstallsTheNewVersionWithABackupAfterYes() {
        install("1.4.0")
        VirtualDisplay().use { display ->
            val run = runLauncher(home, server.url, "--tray", display = display.display)
            assertEquals(0, run.exit, run.out)
            // The title must match exactly what DialogAnswerer prints.
            assertTrue(run.outLines.contains("DIALOG: Aktualizace k dispozici"), run.out)
        }
        assertEquals("1.5.0", jarVersion(appJar(home)))
        // The replaced jar is kept in backups under its old version's name.
        assertEquals("1.4.0", jarVersion(backups(home).resolve("ourdisk-1.4.0-backup.jar")))
        assertAppOutput(home, "1.5.0 started, args: --tray")
    }

    @Test
    fun firstInstallDownloadsInstallsAndStartsAfterYes() {
        VirtualDisplay().use { display ->
            // With no app, the update is offered first (current version 0.0.0); declined, the first
            // install is offered.
            val run = runLauncher(home, server.url, display = display.display, answers = "no,yes")
            assertEquals(0, run.exit, run.out)
            // Keeping only the DIALOG lines lets other output vary, while the list equality still
            // checks both the order and the count of dialogs.
            assertEquals(listOf("DIALOG: Aktualizace k dispozici", "DIALOG: První instalace"), run.outLines.filter { it.startsWith("DIALOG") })
        }
        assertEquals("1.5.0", jarVersion(appJar(home)))
        // assertAppOutput matches by contains, so this line is found even though the full line
        // ends with "args: " and nothing after it.
        assertAppOutput(home, "1.5.0 started")
    }

    @Test
    fun firstInstallFailsWhenTheServerGivesNoVersion() {
        // With no version file, the stub answers 404 for the version request.
        server.serveVersion(null)
        val run = runLauncher(home, server.url)
        assertEquals(1, run.exit)
        assertTrue(run.err.contains("Nelze stáhnout aplikaci"), run.err)
        // A failed first install must leave no jar behind.
        assertFalse(appJar(home).exists())
    }

    @Test
    fun recoveryRestoresTheNewestValidBackup() {
        server.serveVersion(null)
        writeJar(backups(home).resolve("ourdisk-1.3.0-backup.jar"), "1.3.0")
        Files.copy(server.appJarOf("1.4.0"), backups(home).resolve("ourdisk-1.4.0-backup.jar"))
        // Newest version, but not a jar: skipped.
        Files.writeString(backups(home).resolve("ourdisk-1.4.1-backup.jar"), "broken")
        // The installed jar has no Implementation-Version, the case that sends the launcher to its
        // backups.
        writeJar(appJar(home), null)

        val run = runLauncher(home, server.url)
        assertEquals(0, run.exit, run.out)
        // Of 1.3.0, 1.4.0 and 1.4.1, the newest (1.4.1) is skipped because it is not a jar, which
        // leaves 1.4.0. The 1.3.0 backup could not run anyway: writeJar produces only a manifest,
        // while assertAppOutput needs a real app.
        assertEquals("1.4.0", jarVersion(appJar(home)))
        assertAppOutput(home, "1.4.0 started")
    }

    @Test
    fun checkOnlyAnswersUpdateAvailableOrNoUpdate() {
        writeJar(appJar(home), "1.4.0")
        val newer = runLauncher(home, server.url, "--check-only")
        assertEquals(0, newer.exit)
        // lastLine is the last non-blank line, so log lines printed before the answer do not
        // matter.
        assertEquals("UPDATE_AVAILABLE:1.5.0", newer.lastLine)

        server.serveVersion("1.4.0")
        val same = runLauncher(home, server.url, "--check-only")
        assertEquals(1, same.exit)
        assertEquals("NO_UPDATE", same.lastLine)

        // The exit code and the answer for an unreachable server are the same as for no update.
        val unreachable = runLauncher(home, closedServer(), "--check-only")
        assertEquals(1, unreachable.exit)
        assertTrue(unreachable.outLines.contains("NO_UPDATE"))

        // With 1.5.0 served again, only the held lock can explain the NO_UPDATE answer.
        server.serveVersion("1.5.0")
        holdingLock {
            val locked = runLauncher(home, server.url, "--check-only")
            assertEquals(1, locked.exit)
            // Filtering on UPDATE checks that only NO_UPDATE was printed, with no UPDATE_AVAILABLE
            // line before it.
            assertEquals(listOf("NO_UPDATE"), locked.outLines.filter { it.contains("UPDATE") })
        }
    }

    @Test
    fun autoUpdateInstallsAPendingDownloadFirstAndKeepsThreeBackups() {
        install("1.4.0")
        // Three older backups, oldest first by modification time.
        listOf("1.1.0", "1.2.0", "1.3.0").forEachIndexed { i, v ->
            val backup = writeJar(backups(home).resolve("ourdisk-$v-backup.jar"), v)
            // The modification times are 1,000,000, 2,000,000 and 3,000,000 ms, so 1.1.0 is the
            // oldest. The backup of 1.4.0 that this run makes is newer still, and keeping three
            // backups out of four drops 1.1.0.
            Files.setLastModifiedTime(backup, FileTime.fromMillis(1_000_000L * (i + 1)))
        }
        // The pending jar and its marker file holding the version together form a finished
        // download.
        Files.copy(server.appJarOf("1.5.0"), Files.createDirectories(updates(home)).resolve("pending.jar"))
        Files.writeString(updates(home).resolve("pending_update"), "1.5.0")
        val caller = startProcess(app = false)

        // No server is reachable, so 1.5.0 can come only from the pending download.
        val run = runLauncher(home, closedServer(), "--auto-update", "--app-pid", caller.pid().toString(), "--app-version", "1.4.0")
        assertEquals(0, run.exit, run.out)
        // The caller given by --app-pid must have been stopped before the install.
        assertFalse(caller.isAlive)
        assertEquals("1.5.0", jarVersion(appJar(home)))
        assertFalse(updates(home).resolve("pending_update").exists())
        val kept = Files.list(backups(home)).use { s -> s.map { it.fileName.toString() }.sorted().toList() }
        assertEquals(listOf("ourdisk-1.2.0-backup.jar", "ourdisk-1.3.0-backup.jar", "ourdisk-1.4.0-backup.jar"), kept)
        assertAppOutput(home, "1.5.0 started")
    }

    @Test
    fun autoUpdateStopsTheCallerAndRunningAppsThenInstallsAndStartsTheNewVersion() {
        install("1.4.0")
        val caller = startProcess(app = false)
        val runningApp = startProcess(app = true)

        val run = runLauncher(home, server.url, "--auto-update", "--app-pid", caller.pid().toString(), "--app-version", "1.4.0")
        assertEquals(0, run.exit, run.out)
        assertFalse(caller.isAlive)
        // This app's PID was never passed to the launcher, yet it must be stopped as well.
        assertFalse(runningApp.isAlive)
        assertEquals("1.5.0", jarVersion(appJar(home)))
        // The launcher replaced itself with the verified launcher jar of the new version.
        assertArrayEquals(server.launcherJar.readBytes(), launcherDir(home).resolve(".ourdisk-launcher.jar").readBytes())
        assertAppOutput(home, "1.5.0 started")
    }

    @Test
    fun aLauncherJarThatCannotBeDownloadedLeavesTheInstalledLauncherAlone() {
        install("1.4.0")
        // A partial download from an earlier run, and no launcher jar published for 1.5.0.
        Files.writeString(Files.createDirectories(updates(home)).resolve("pending-launcher.jar"), "partial")
        val published = server.folder.resolve("ourdisk-launcher-1.5.0.jar")
        // Moving the published launcher jar aside makes the stub answer 404 for it. It is moved
        // back in finally so that later tests on the shared server still find it.
        val aside = Files.move(published, server.folder.resolveSibling("launcher-aside.jar"))
        try {
            val run = runLauncher(home, server.url, "--auto-update")
            assertEquals(0, run.exit, run.out)
        } finally {
            Files.move(aside, published)
        }
        // The app update still goes through without the launcher jar.
        assertEquals("1.5.0", jarVersion(appJar(home)))
        assertFalse(launcherDir(home).resolve(".ourdisk-launcher.jar").exists())
        // The partial file from the earlier run is removed, not left to be installed later.
        assertFalse(updates(home).resolve("pending-launcher.jar").exists())
    }

    @Test
    fun autoUpdateWithNothingNewerRestartsTheAppOnlyForAnOutdatedOrGoneCaller() {
        install("1.5.0")
        // The caller runs the installed version: it keeps running, nothing is started, exit 1.
        val current = startProcess(app = false)
        val upToDate = runLauncher(home, server.url, "--auto-update", "--app-pid", current.pid().toString(), "--app-version", "1.5.0")
        assertEquals(1, upToDate.exit)
        assertTrue(current.isAlive)
        // launcher.log holds no start line, so no app was launched.
        assertFalse(launcherLog(home).contains("process started"))

        // The caller runs an older version: it is stopped and the installed app started.
        val outdated = runLauncher(home, server.url, "--auto-update", "--app-pid", current.pid().toString(), "--app-version", "1.4.0")
        assertEquals(0, outdated.exit, outdated.out)
        assertFalse(current.isAlive)
        assertAppOutput(home, "1.5.0 started")
        // This stops the app started above. Its PID line stays in the log, which the count below
        // relies on.
        stopStartedApps(home)

        // The caller is gone: the installed app is started again.
        val gone = ProcessBuilder("true").start().apply { waitFor() }.pid()
        val restarted = runLauncher(home, server.url, "--auto-update", "--app-pid", gone.toString(), "--app-version", "1.5.0")
        assertEquals(0, restarted.exit, restarted.out)
        // All three runs share one launcher.log. The first run adds no start line and the other
        // two add one each, for a total of 2.
        assertEquals(2, Regex("process started with PID").findAll(launcherLog(home)).count())
    }

    @Test
    fun aChecksumThatDoesNotMatchRejectsTheDownload() {
        install("1.4.0")
        val published = server.appJarOf("1.5.0")
        val checksum = published.resolveSibling("${published.fileName}.sha256")
        // Once a .sha256 file exists next to the jar, the stub serves its text in place of the
        // computed hash, so the check cannot match.
        Files.writeString(checksum, "0".repeat(64))
        try {
            // The caller comes from startProcess, so stopApps ends it.
            val run = runLauncher(home, server.url, "--auto-update", "--app-pid", startProcess(app = false).pid().toString(), "--app-version", "1.4.0")
            assertEquals(1, run.exit, run.out)
        } finally {
            // The file is deleted in finally so that later tests get the computed checksum again.
            Files.delete(checksum)
        }
        assertTrue(launcherLog(home).contains("verifyChecksum: MISMATCH"))
        assertFalse(updates(home).resolve("pending_update").exists())
        // A rejected download leaves neither the marker nor the jar behind for a later run.
        assertFalse(updates(home).resolve("pending.jar").exists())
        assertEquals("1.4.0", jarVersion(appJar(home)))
    }

    @Test
    fun anInstalledJarWithoutVersionIsRolledBackToTheNewestValidBackup() {
        install("1.4.0")
        writeJar(updates(home).resolve("pending.jar"), null)
        Files.writeString(updates(home).resolve("pending_update"), "1.5.0")
        // Serving 1.4.0 means nothing newer is online, so only the pending jar is installed.
        server.serveVersion("1.4.0")

        // The exit code is not checked here, only the state left behind.
        runLauncher(home, server.url, "--auto-update")
        // The backups start empty in this test, so the 1.4.0 that is restored must be the backup
        // this run made before installing the pending jar.
        assertEquals("1.4.0", jarVersion(appJar(home)))
        assertTrue(launcherLog(home).contains("rolled back to"))
        assertFalse(updates(home).resolve("pending.jar").exists())
        assertFalse(updates(home).resolve("pending_update").exists())
    }

    @Test
    fun aSecondLauncherExitsAtOnceWhileTheLockIsHeld() {
        install("1.5.0")
        holdingLock {
            val run = runLauncher(home, server.url)
            assertEquals(0, run.exit)
            assertTrue(launcherLog(home).contains("Another launcher instance is running"))
            // The absence of "Step 1" in the log shows that the second launcher quit before its
            // first step.
            assertFalse(launcherLog(home).contains("Step 1"))
        }
    }

    @Test
    fun settingsJsonIsTightenedToOwnerReadAndWrite() {
        val settings = Files.createDirectories(home.resolve(".ourdisk")).resolve("settings.json")
        Files.writeString(settings, "{}")
        Files.setPosixFilePermissions(settings, PosixFilePermissions.fromString("rw-r--r--"))
        // With the server unreachable and --check-only, the run is short, which shows that the
        // permissions are tightened without reaching the server.
        runLauncher(home, closedServer(), "--check-only")
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(settings)))
    }

    /** Holds launcher.lock from this process, as another launcher would. */
    private fun holdingLock(block: () -> Unit) {
        val lockFile = Files.createDirectories(launcherDir(home)).resolve("launcher.lock")
        // channel.lock blocks until the lock is taken and is held by this JVM, so the launcher
        // process sees it as taken. The lock, then the channel, is released after block, even if
        // block throws.
        FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
            channel.lock().use { block() }
        }
    }
}
