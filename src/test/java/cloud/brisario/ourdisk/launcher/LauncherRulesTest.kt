/*
 * Checks the smaller rules the launcher keeps: comparing versions, reading arguments, and not
 * retrying a download that gets 404. argValue runs directly in this JVM, while the other checks
 * run the launcher as a process. cleanUp puts the shared server back to 1.5.0, because checkOnly
 * changes the served version.
 */
package cloud.brisario.ourdisk.launcher

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** The rules that the launcher's jobs rest on. */
class LauncherRulesTest {
    private val server = stubServer

    @TempDir
    lateinit var home: Path

    @AfterEach
    fun cleanUp() {
        stopStartedApps(home)
        server.serveVersion("1.5.0")
    }

    private fun checkOnly(installed: String, served: String): String {
        // Only the manifest version of the installed jar matters to --check-only, so a jar with
        // nothing but a manifest is enough.
        writeJar(appJar(home), installed)
        server.serveVersion(served)
        return runLauncher(home, server.url, "--check-only").lastLine
    }

    @Test
    fun versionsCompareNumericallyPartByPart() {
        // 1.10 counts as newer than 1.9 because the parts are compared as the numbers 10 and 9,
        // not as text.
        assertEquals("UPDATE_AVAILABLE:1.10", checkOnly(installed = "1.9", served = "1.10"))
        // 1.2 served against 1.2.0 installed does not count as an update.
        assertEquals("NO_UPDATE", checkOnly(installed = "1.2.0", served = "1.2"))
    }

    @Test
    fun argValueReadsBothForms() {
        assertEquals("42", argValue(arrayOf("--auto-update", "--app-pid=42"), "--app-pid"))
        assertEquals("1.4.0", argValue(arrayOf("--app-version", "1.4.0", "--tray"), "--app-version"))
        // A flag with no value after it gives null.
        assertNull(argValue(arrayOf("--auto-update", "--app-version"), "--app-version"))
    }

    @Test
    fun aDownloadAnswered404IsNotRetried() {
        writeJar(appJar(home), "1.5.0")
        // 1.6.0 is never published, so the download of its jar gets 404.
        server.serveVersion("1.6.0")
        val caller = startCaller()
        try {
            val run = runLauncher(home, server.url, "--auto-update", "--app-pid", caller.pid().toString(), "--app-version", "1.5.0")
            assertEquals(1, run.exit, run.out)
        } finally {
            stop(caller.toHandle())
        }
        val log = launcherLog(home)
        // Exactly one 404 line shows that the download was tried only once.
        assertEquals(1, Regex("downloadFileWithRetry: HTTP 404").findAll(log).count(), log)
        assertTrue(log.contains("stažení verze 1.6.0 selhalo"), log)
    }
}
