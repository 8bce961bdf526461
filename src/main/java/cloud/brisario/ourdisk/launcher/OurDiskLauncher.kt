package cloud.brisario.ourdisk.launcher

import java.awt.GraphicsEnvironment
import java.awt.Taskbar
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermission
import java.time.Duration
import java.time.LocalDateTime
import java.util.Comparator
import java.util.jar.JarFile
import java.util.logging.Level
import java.util.logging.Logger
import javax.imageio.ImageIO
import javax.swing.JOptionPane

private val LOG = Logger.getLogger("OurDiskLauncher")

// -Dourdisk.server=http://127.0.0.1:8080 nasměruje launcher na jiný server.
private val SERVER_BASE_URL = System.getProperty("ourdisk.server") ?: LauncherBuildConfig.DOWNLOAD_SERVER_URL
private val VERSION_CHECK_URL = "$SERVER_BASE_URL/api/dist/ourdisk/version"
/**
 * %1$s is the version and %2$s the getOsSuffix() value. For version 1.5.0 on linux-x64 the path
 * ends in ourdisk-1.5.0-linux-x64.jar. downloadUpdate builds the same name separately for the
 * checksum lookup, so the two must stay in step.
 */
private val APP_JAR_URL = "$SERVER_BASE_URL/download/ourdisk/ourdisk-%1\$s-%2\$s.jar"
/**
 * Only the version is substituted; the launcher jar has no OS suffix.
 */
private val LAUNCHER_JAR_URL = "$SERVER_BASE_URL/download/ourdisk/ourdisk-launcher-%s.jar"

private val userHome: String = System.getProperty("user.home")
private val diskDir: Path = Paths.get(userHome, ".ourdisk")
private val appDir: Path = diskDir.resolve("launcher")
private val updatesDir: Path = appDir.resolve(".updates")
private val backupsDir: Path = appDir.resolve(".backups")
/**
 * The dot before "ourdisk.jar" is what the process searches match on, which tells the app apart
 * from .ourdisk-launcher.jar.
 */
private val mainJarPath: Path = appDir.resolve(".ourdisk.jar")
private val credentialsPath: Path = diskDir.resolve("settings.json")
private val logFile: Path = appDir.resolve("launcher.log")
/**
 * Used only through a native file lock; its contents are never written.
 */
private val lockFilePath: Path = appDir.resolve("launcher.lock")

/**
 * The number of newest backups, by modification time, kept after each install.
 */
private const val BACKUP_RETENTION_COUNT = 3

private const val USER_AGENT = "ourdisk-launcher/${LauncherBuildConfig.LAUNCHER_VERSION}"

// --tray se předává spouštěné aplikaci.
private const val TRAY_ARG = "--tray"

/**
 * Filled in main. Only --tray is forwarded; every other launcher argument is dropped.
 */
private var mainAppArgs: List<String> = emptyList()

// Volající aplikace (--app-pid pid --app-version verze), předaná při --auto-update.
private var callerPid: Long? = null
private var callerVersion: String? = null

// Regex pro dohledání běžících instancí aplikace (.ourdisk.jar, ne .ourdisk-launcher.jar).
private const val APP_PROCESS_PATTERN = "\\.ourdisk\\.jar( |\$)"

/**
 * Builds the OS part of the app jar name. Anything unrecognised becomes "unknown", which is still
 * put into the download URL.
 */
private fun getOsSuffix(): String {
    val os = System.getProperty("os.name").lowercase()
    val arch = System.getProperty("os.arch").lowercase()
    return when {
        os.contains("mac") || os.contains("darwin") -> {
            if (arch.contains("aarch64") || arch.contains("arm64")) "macos-arm64"
            else "macos-x64"
        }
        // Windows always gets x64, whatever os.arch says.
        os.contains("win") -> "windows-x64"
        os.contains("linux") -> {
            if (arch.contains("aarch64") || arch.contains("arm64")) "linux-arm64"
            else "linux-x64"
        }
        else -> "unknown"
    }
}

/**
 * Never throws. Directory and file errors are swallowed so that logging cannot break the update
 * flow, even when appDir could not be created.
 */
private fun log(message: String) {
    val timestamp = LocalDateTime.now().toString()
    val logMessage = "[$timestamp] $message\n"
    try {
        Files.createDirectories(appDir)
        Files.writeString(logFile, logMessage, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    } catch (_: Exception) {}
    LOG.info(message)
    println(message)
}

/**
 * Nativní file lock proti souběžnému běhu dvou launcherů. OS zámek uvolní
 * i při pádu procesu. InfraFailure = zámek nejde zřídit (NFS, read-only home).
 */
private fun acquireLauncherLock(): LockResult {
    return try {
        Files.createDirectories(appDir)
        val channel = FileChannel.open(lockFilePath, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        // tryLock does not block. It returns null when another process holds the lock, and the
        // channel is then closed here.
        val lock = channel.tryLock()
        if (lock == null) {
            channel.close()
            LockResult.AnotherInstance
        } else {
            // The channel must stay open for the lock to stay held. It is closed only by
            // releaseLauncherLock.
            LockResult.Acquired(channel, lock)
        }
    } catch (e: Exception) {
        log("acquireLauncherLock: infrastructure error - ${e.message}")
        LockResult.InfraFailure
    }
}

private fun releaseLauncherLock(state: LockResult.Acquired) {
    try {
        state.lock.release()
        state.channel.close()
    } catch (_: Exception) {
        // Best-effort: proces i tak končí, zámek uvolní OS.
    }
}

/**
 * Every outcome ends in System.exit, directly or through launchMainApp. Any exception escaping the
 * steps shows an error dialog and exits with 1.
 */
fun main(args: Array<String>) {
    // Launcher nemá vlastní ikonu v Docku; zapíná ji až enableDockForDialog() před dialogem.
    System.setProperty("apple.awt.UIElement", "true")

    val autoUpdateMode = args.contains("--auto-update")
    val checkOnlyMode = args.contains("--check-only")
    mainAppArgs = if (args.contains(TRAY_ARG)) listOf(TRAY_ARG) else emptyList()
    // An unparsable PID becomes null, which is handled the same as no PID.
    callerPid = argValue(args, "--app-pid")?.toLongOrNull()
    callerVersion = argValue(args, "--app-version")

    try {
        // Vytvoř složky pro logování
        Files.createDirectories(appDir)
        Files.createDirectories(updatesDir)
        Files.createDirectories(backupsDir)

        log("=== Launcher started ===")
        log("OS: ${System.getProperty("os.name")}")
        log("Java: ${System.getProperty("java.version")}")
        log("AppDir: $appDir")
        log("Mode: ${when { autoUpdateMode -> "auto-update"; checkOnlyMode -> "check-only"; else -> "interactive" }}")
        log("Caller: ${callerVersion ?: "?"} (pid ${callerPid ?: "?"})")

        // Co nejdřív utáhni oprávnění souboru s nastavením.
        ensureCredentialsPermissions()

        // The lock is taken before any download or install, so two launchers cannot replace
        // .ourdisk.jar at the same time.
        when (val lockResult = acquireLauncherLock()) {
            is LockResult.Acquired -> {
                // Uvolní zámek při ukončení procesu.
                Runtime.getRuntime().addShutdownHook(Thread { releaseLauncherLock(lockResult) })
            }
            is LockResult.AnotherInstance -> {
                log("Another launcher instance is running — exiting")
                if (checkOnlyMode) println("NO_UPDATE")
                // A concurrent check-only call gets the same NO_UPDATE and exit 1 as "no newer
                // version", so it never reports an update. Other modes exit quietly with 0.
                System.exit(if (checkOnlyMode) 1 else 0)
                return
            }
            is LockResult.InfraFailure -> {
                // Zámek nejde zřídit (NFS, read-only home): pokračuje se bez ochrany proti souběhu.
                log("Lock infrastructure unavailable — continuing without lock (NFS / read-only home?)")
            }
        }

        // Check-only režim: jen zjisti jestli je update a vrať výsledek
        if (checkOnlyMode) {
            // Check-only contract: UPDATE_AVAILABLE:<version> on stdout with exit 0, otherwise
            // NO_UPDATE with exit 1. A server failure (null) also gives NO_UPDATE. Both branches
            // exit, so nothing below runs in this mode.
            val currentVersion = getCurrentVersion()
            val latestVersion = getLatestVersionPublic()

            if (latestVersion != null && isVersionGreater(latestVersion, currentVersion)) {
                println("UPDATE_AVAILABLE:$latestVersion")
                System.exit(0)
            } else {
                println("NO_UPDATE")
                System.exit(1)
            }
        }

        // Auto-update mode: stáhni a nainstaluj automaticky
        if (autoUpdateMode) {
            log("Auto-update mode: checking for updates...")

            // Nejdřív zkontroluj jestli už není připravený update z předchozího stahování.
            val pendingMarker = updatesDir.resolve("pending_update")
            // A verified download from an earlier run is installed first, without asking the
            // server. If that install fails, the flow falls through to a fresh check and download.
            if (Files.exists(pendingMarker)) {
                log("Found pending update, installing...")
                // Stejně jako u čerstvého stažení: běžící aplikace musí skončit před přepsáním jaru.
                killOldProcesses()
                Thread.sleep(1000)
                if (installPendingUpdate()) {
                    log("Pending update installed, launching app...")
                    launchMainApp()
                    return
                }
            }

            // abortAutoUpdate returns Nothing, so latestVersion is a non-null String below.
            val currentVersion = getCurrentVersion()
            val latestVersion = getLatestVersionPublic()
                ?: abortAutoUpdate("server neřekl verzi")

            // An equal or older server version ends the run through abortAutoUpdate, which may
            // relaunch the app and exits with code 1.
            if (!isVersionGreater(latestVersion, currentVersion)) {
                abortAutoUpdate("nainstalovaná verze $currentVersion je aktuální")
            }

            log("New version available: $latestVersion (current: $currentVersion)")

            // Stáhni update bez progress dialogu
            if (!downloadUpdate(latestVersion, showProgress = false)) {
                abortAutoUpdate("stažení verze $latestVersion selhalo")
            }

            // Ukonči běžící aplikaci a chvíli počkej, než přepíšeš jar
            log("Stopping running application...")
            // The running app must be gone before the jar is overwritten. The extra second gives
            // the OS time to release file handles.
            killOldProcesses()
            Thread.sleep(1000)

            // Nainstaluj stažený update a spusť novou verzi
            log("Installing update...")
            if (!installPendingUpdate()) {
                abortAutoUpdate("instalace verze $latestVersion selhala")
            }

            log("Launching updated application...")
            launchMainApp()
            return
        }

        // Normal mode: interaktivní kontrola aktualizací
        log("Step 1: Checking pending updates...")
        // Returns true when there is no marker, so the warning appears only when an install was
        // attempted and failed.
        if (!installPendingUpdate()) {
            log("WARNING: Pending update installation failed")
        }

        val currentVersion = getCurrentVersion()
        log("Step 2: Current version: $currentVersion")

        // Zkus zkontrolovat verzi na serveru při každém spuštění
        try {
            log("Step 3: Checking for updates...")
            val latestVersion = getLatestVersionPublic()
            log("Latest version from server: $latestVersion")

            if (latestVersion != null && isVersionGreater(latestVersion, currentVersion)) {
                log("New version available: $latestVersion")
                enableDockForDialog()

                // In a headless environment this throws; the surrounding catch logs it and startup
                // continues with the installed jar.
                val choice = JOptionPane.showConfirmDialog(
                    null,
                    "Nová verze ourDisk $latestVersion je dostupná.\nAktuální verze: $currentVersion\n\nChcete provést aktualizaci?",
                    "Aktualizace k dispozici",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE
                )

                if (choice == JOptionPane.YES_OPTION) {
                    if (downloadUpdate(latestVersion, showProgress = true)) {
                        LOG.info("Aktualizace stažena, restartuji...")
                        // restartLauncher ends the process in every branch.
                        restartLauncher()
                        return
                    }
                }
            }
        } catch (e: Exception) {
            log("ERROR checking updates: ${e.message}")
        }

        // Pokud máme JAR a verze není 0.0.0, spusť ho
        // Jinak zkus obnovu ze zálohy nebo první instalaci
        val needsInstall = !Files.exists(mainJarPath) || currentVersion == "0.0.0"
        log("Step 4: needsInstall=$needsInstall (exists=${Files.exists(mainJarPath)}, version=$currentVersion)")

        if (needsInstall) {
            log("Trying to recover from backups...")
            if (!recoverFromBackups()) {
                log("No backups found - first installation")

                // Zeptej se serveru na verzi pro první stažení
                val latestVersion = try {
                    log("Fetching latest version from server...")
                    getLatestVersionPublic()
                } catch (e: Exception) {
                    log("ERROR: Cannot get version from server: ${e.message}")
                    null
                }

                log("Latest version: $latestVersion")

                if (latestVersion != null) {
                    log("Showing first install dialog...")
                    // Zapni Dock ikonu aby se okno zviditelnilo
                    enableDockForDialog()

                    // Zeptej se uživatele jestli chce stáhnout
                    val choice = JOptionPane.showConfirmDialog(
                        null,
                        "Vítejte v ourDisk!\n\nPro první spuštění je potřeba stáhnout aplikaci (verze $latestVersion).\nChcete pokračovat?",
                        "První instalace",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE
                    )

                    log("User choice: $choice (YES=${JOptionPane.YES_OPTION}, NO=${JOptionPane.NO_OPTION})")

                    if (choice == JOptionPane.YES_OPTION) {
                        log("Downloading update...")
                        // Stáhni update (bez progress dialogu)
                        if (downloadUpdate(latestVersion, showProgress = false)) {
                            log("Download complete, installing...")
                            // The result is not checked here. launchMainApp exits with an error if
                            // no jar ended up in place.
                            installPendingUpdate()
                        } else {
                            log("ERROR: Download failed")
                            showError("Stahování aplikace selhalo.\nZkuste to prosím později.")
                            System.exit(1)
                        }
                    } else {
                        log("User cancelled installation")
                        System.exit(0)
                    }
                } else {
                    log("ERROR: Cannot get version from server")
                    showError("Nelze stáhnout aplikaci.\nZkontrolujte připojení k internetu.")
                    System.exit(1)
                }
            }
        }

        // Spusť hlavní aplikaci
        log("Step 5: Launching main app: $mainJarPath")
        launchMainApp()

    } catch (e: Exception) {
        log("FATAL ERROR: ${e.message}")
        e.printStackTrace()
        showError("Chyba při spuštění aplikace:\n${e.message}")
        System.exit(1)
    }
}

/**
 * Installs pending.jar as .ourdisk.jar. Returns true after a successful install and also when
 * there is no marker at all, and false on any failed step. Only IOException is caught at this
 * level; other exceptions reach the caller.
 */
private fun installPendingUpdate(): Boolean {
    val pendingMarker = updatesDir.resolve("pending_update")
    log("installPendingUpdate: checking marker at $pendingMarker")

    if (!Files.exists(pendingMarker)) {
        log("installPendingUpdate: no pending update marker")
        return true
    }

    log("installPendingUpdate: found pending update, installing...")

    try {
        // The marker text is used only for logging; what gets installed is always pending.jar.
        val version = Files.readString(pendingMarker).trim()
        log("installPendingUpdate: version = $version")

        val pendingJar = updatesDir.resolve("pending.jar")

        if (!Files.exists(pendingJar)) {
            log("installPendingUpdate: ERROR - pending.jar not found at $pendingJar")
            // The marker is dropped so that a missing jar is not retried on every start.
            Files.deleteIfExists(pendingMarker)
            return false
        }

        log("installPendingUpdate: pending.jar size = ${Files.size(pendingJar)} bytes")

        // Na Windows je třeba zabít starý proces PŘED backupem/kopírováním,
        // jinak je .ourdisk.jar zamčený a kopírování selže (file in use).
        val osName = System.getProperty("os.name").lowercase()
        // On Windows the running app keeps .ourdisk.jar locked, so it is stopped before the backup
        // copy as well as before the replace.
        if (osName.contains("win")) {
            killOldProcesses()
        }

        // Backup aktuální verze (best effort — selhání zálohy nesmí blokovat update, prostě z ní pak nebude rollback)
        if (Files.exists(mainJarPath)) {
            val currentVersion = getCurrentVersion()
            // The backup name carries the version being replaced, so reinstalling the same version
            // overwrites that backup. A jar with no readable version yields ...-0.0.0-backup.jar,
            // which findLatestValidBackup skips.
            val backupJar = backupsDir.resolve("ourdisk-$currentVersion-backup.jar")
            try {
                Files.copy(mainJarPath, backupJar, StandardCopyOption.REPLACE_EXISTING)
                log("installPendingUpdate: backed up to $backupJar")
                // Pruning runs only after a successful backup copy.
                pruneOldBackups(BACKUP_RETENTION_COUNT)
            } catch (e: Exception) {
                log("installPendingUpdate: backup failed (continuing): ${e.message}")
            }
        }

        // Nainstaluj nový JAR s retry logikou (na Windows může být soubor zamčený)
        log("installPendingUpdate: copying pending.jar to $mainJarPath")
        var success = false
        // Up to 5 attempts with 2 s pauses, so at most 8 s of waiting plus the kill calls. The
        // copy has no REPLACE_EXISTING, so if the delete did not take effect it fails with
        // FileAlreadyExistsException and is retried.
        for (attempt in 1..5) {
            try {
                Files.deleteIfExists(mainJarPath)
                Files.copy(pendingJar, mainJarPath)
                success = true
                log("installPendingUpdate: copy successful on attempt $attempt")
                break
            } catch (e: Exception) {
                log("installPendingUpdate: copy attempt $attempt failed: ${e.message}")
                if (attempt < 5) {
                    log("installPendingUpdate: waiting 2 seconds before retry...")
                    Thread.sleep(2000)
                    // Zkus znovu zabít proces
                    if (osName.contains("win")) {
                        killOldProcesses()
                    }
                }
            }
        }

        if (!success) {
            log("installPendingUpdate: ERROR - could not copy after 5 attempts, file may be locked")
            return false
        }

        log("installPendingUpdate: new mainJar size = ${Files.size(mainJarPath)} bytes")

        // Ověř, že nainstalovaný JAR je čitelný a má v manifestu verzi.
        // Pokud ne, pokus se o rollback ze zálohy dříve než vyhlásíme chybu.
        if (!isValidJar(mainJarPath)) {
            log("installPendingUpdate: ERROR - installed JAR is invalid, attempting rollback")
            val backup = findLatestValidBackup()
            if (backup != null) {
                Files.copy(backup, mainJarPath, StandardCopyOption.REPLACE_EXISTING)
                log("installPendingUpdate: rolled back to $backup")
            } else {
                // With no backup the broken jar is removed, so the next start reads version 0.0.0
                // and goes through recovery or first install.
                Files.deleteIfExists(mainJarPath)
            }
            // Pending files are removed in both outcomes, so the same bad download is not
            // installed again.
            Files.deleteIfExists(pendingJar)
            Files.deleteIfExists(pendingMarker)
            return false
        }

        // Aktualizuj i launcher pokud je dostupný
        val pendingLauncher = updatesDir.resolve("pending-launcher.jar")
        // The launcher jar is replaced only after the app jar passed validation. A copy failure
        // here returns false with the marker still present, so the next run repeats the whole
        // install.
        if (Files.exists(pendingLauncher)) {
            val launcherJar = appDir.resolve(".ourdisk-launcher.jar")
            Files.copy(pendingLauncher, launcherJar, StandardCopyOption.REPLACE_EXISTING)
            log("installPendingUpdate: launcher updated")
            Files.deleteIfExists(pendingLauncher)
        }

        // Vyčisti
        Files.deleteIfExists(pendingJar)
        Files.deleteIfExists(pendingMarker)

        log("installPendingUpdate: SUCCESS - updated to version $version")
        return true

    } catch (e: IOException) {
        log("installPendingUpdate: ERROR - ${e.message}")
        e.printStackTrace()
        return false
    }
}

/**
 * True pokud JAR existuje a je čitelný jako archiv s deklarovanou verzí.
 * Používá se po instalaci a při výběru zálohy.
 */
private fun isValidJar(path: Path): Boolean {
    return try {
        // Empty or unreadable files fail before JarFile is opened. Any open or parse error counts
        // as invalid instead of propagating.
        if (!Files.isReadable(path) || Files.size(path) <= 0) return false
        JarFile(path.toFile()).use { jar ->
            val version = jar.manifest?.mainAttributes?.getValue("Implementation-Version")
            !version.isNullOrBlank()
        }
    } catch (e: Exception) {
        log("isValidJar: $path INVALID - ${e.message}")
        false
    }
}

/**
 * Never throws. Returns "0.0.0" for a missing jar, a missing manifest or attribute, or any read
 * error.
 */
private fun getCurrentVersion(): String {
    if (!Files.exists(mainJarPath)) return "0.0.0"
    return try {
        JarFile(mainJarPath.toFile()).use { jarFile ->
            jarFile.manifest?.mainAttributes?.getValue("Implementation-Version")?.trim() ?: "0.0.0"
        }
    } catch (e: Exception) {
        LOG.log(Level.WARNING, "Nelze načíst verzi z manifestu", e)
        "0.0.0"
    }
}

/**
 * Na POSIX systémech utáhne oprávnění settings.json na `0600`, aby ho nemohl
 * číst jiný uživatel na stroji. Na Windows se nic nedělá.
 */
private fun ensureCredentialsPermissions() {
    if (!Files.exists(credentialsPath)) return
    val osName = System.getProperty("os.name").lowercase()
    val isWindows = osName.contains("win")
    if (isWindows) return

    try {
        val perms = setOf(
            PosixFilePermission.OWNER_READ,
            PosixFilePermission.OWNER_WRITE
        )
        val current = Files.getPosixFilePermissions(credentialsPath)
        // Compared as a set, so any extra bit, such as group read, resets the file to exactly
        // owner read and write. A filesystem without POSIX attributes throws, and that is only
        // logged.
        if (current != perms) {
            Files.setPosixFilePermissions(credentialsPath, perms)
            log("ensureCredentialsPermissions: tightened $credentialsPath to 0600 (was $current)")
        }
    } catch (e: Exception) {
        log("ensureCredentialsPermissions: failed: ${e.message}")
    }
}

/**
 * A new client is built for each operation. The 10 s covers connecting only; each request carries
 * its own timeout from httpRequest.
 */
private fun newHttpClient(): HttpClient =
    HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

/**
 * Returns the builder, so callers finish it with build(). The 30 s default suits the small version
 * and checksum replies, while downloads pass minutes.
 */
private fun httpRequest(url: String, timeout: Duration = Duration.ofSeconds(30)) =
    HttpRequest.newBuilder()
        .uri(URI.create(url))
        .header("User-Agent", USER_AGENT)
        .timeout(timeout)
        .GET()

/**
 * Returns the trimmed body of a 200 reply as the version, or null for any other status or error.
 * It never throws.
 */
private fun getLatestVersionPublic(): String? {
    return try {
        val client = newHttpClient()
        val response = client.send(
            httpRequest(VERSION_CHECK_URL).build(),
            HttpResponse.BodyHandlers.ofString()
        )
        if (response.statusCode() == 200) response.body().trim()
        else { LOG.warning("Version check failed with status: ${response.statusCode()}"); null }
    } catch (e: Exception) {
        log("getLatestVersionPublic: ERROR - ${e.message}")
        null
    }
}

/**
 * True only when v1 is strictly newer. Parts compare numerically, and missing or non-numeric parts
 * count as 0: 1.10 beats 1.9, 1.2 against 1.2.0 gives false, and 1.2-beta reads as 1.0.
 */
private fun isVersionGreater(v1: String, v2: String): Boolean {
    val parts1 = v1.split(".")
    val parts2 = v2.split(".")
    val maxLen = maxOf(parts1.size, parts2.size)
    for (i in 0 until maxLen) {
        val a = parts1.getOrNull(i)?.toIntOrNull() ?: 0
        val b = parts2.getOrNull(i)?.toIntOrNull() ?: 0
        if (a != b) return a > b
    }
    return false
}

/**
 * Stáhne update a připraví ho k instalaci.
 *
 * Postup:
 * 1. Stáhne a ověří SHA-256 app JARu. Pokud checksum nesedí, soubor se zahodí
 *    a pending_update se nevytvoří.
 * 2. Stejně stáhne a ověří launcher JAR. Selhání launcher JARu je non-fatal
 *    a instalaci app JARu neblokuje.
 * 3. Zapíše pending_update marker s verzí.
 *
 * Vrací true, pokud je app JAR stažený, ověřený a marker zapsaný.
 */
private fun downloadUpdate(version: String, showProgress: Boolean = false): Boolean {
    val osSuffix = getOsSuffix()
    log("downloadUpdate: version=$version, os=$osSuffix")

    // The progress window is shown only when a display is available; headless runs download
    // silently.
    val progressWindow = if (showProgress && !GraphicsEnvironment.isHeadless()) {
        enableDockForDialog()
        ProgressWindow("Stahuji ourDisk $version").also { it.show() }
    } else null

    try {
        // 1) App JAR
        val newJar = updatesDir.resolve("pending.jar")
        // Must equal the last path segment of downloadUrl, because the checksum is looked up by
        // this name.
        val appJarFilename = "ourdisk-$version-$osSuffix.jar"
        val downloadUrl = APP_JAR_URL.format(version, osSuffix)

        log("downloadUpdate: URL = $downloadUrl")

        val client = newHttpClient()
        val appDownloaded = downloadFileWithRetry(
            client, downloadUrl, newJar,
            timeout = Duration.ofMinutes(10),
            progress = if (progressWindow != null) { doneBytes, totalBytes -> progressWindow.update(doneBytes, totalBytes) } else null
        )
        if (!appDownloaded) {
            log("downloadUpdate: app JAR download failed after retries")
            return false
        }
        log("downloadUpdate: downloaded ${Files.size(newJar)} bytes to $newJar")

        // Only checksum-verified bytes may stay as pending.jar. On a mismatch it is deleted and no
        // marker is written.
        if (!verifyChecksum(newJar, appJarFilename, client)) {
            log("downloadUpdate: ERROR - app JAR checksum verification failed, deleting pending")
            Files.deleteIfExists(newJar)
            return false
        }

        // 2) Launcher JAR — non-fatal; launcher s nesedícím checksumem se zahodí.
        val launcherJar = updatesDir.resolve("pending-launcher.jar")
        val launcherFilename = "ourdisk-launcher-$version.jar"
        val launcherUrl = LAUNCHER_JAR_URL.format(version)
        // The same client is reused. Any launcher failure leaves pending-launcher.jar absent or
        // deleted, and the app update goes on.
        val launcherDownloaded = downloadFileWithRetry(
            client, launcherUrl, launcherJar,
            timeout = Duration.ofMinutes(5)
        )
        if (launcherDownloaded) {
            if (verifyChecksum(launcherJar, launcherFilename, client)) {
                log("downloadUpdate: launcher downloaded and verified")
            } else {
                log("downloadUpdate: launcher checksum mismatch, discarding (continuing with app update)")
                Files.deleteIfExists(launcherJar)
            }
        } else {
            log("downloadUpdate: launcher download skipped (not critical)")
            // Částečně stažený nebo starý pending-launcher.jar se nesmí nainstalovat.
            Files.deleteIfExists(launcherJar)
        }

        // 3) Marker se zapíše až po ověření app JARu; bez markeru se nic neinstaluje.
        return try {
            val pendingMarker = updatesDir.resolve("pending_update")
            // The marker is written last, which makes it the commit point: installPendingUpdate
            // does nothing without it, so only checksum-verified downloads get installed.
            Files.writeString(pendingMarker, version)
            log("downloadUpdate: marker created")
            true
        } catch (e: Exception) {
            log("downloadUpdate: ERROR creating marker - ${e.message}")
            false
        }
    } finally {
        // Closed on every return path, including the early false returns.
        progressWindow?.close()
    }
}

/**
 * Formats with one decimal in the default locale; 1572864 bytes gives 1.5 MB. A negative count
 * means the size was not reported.
 */
internal fun mb(bytes: Long): String =
    if (bytes < 0) "neznámou velikost"
    else "%.1f MB".format(bytes / 1024.0 / 1024.0)

/**
 * Kopíruje [input] do [target], při zadaném [progress] průběžně hlásí
 * (staženo, celkem). O postupu zapisuje do logu po desetiprocentech.
 */
private fun copyWithProgress(
    input: InputStream,
    target: Path,
    total: Long,
    progress: ((Long, Long) -> Unit)?
) {
    input.use {
        Files.newOutputStream(
            target,
            StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE
        ).use { out ->
            val buffer = ByteArray(64 * 1024)
            var done = 0L
            // The next percentage threshold to log. It starts at 10, so 0 % is never logged.
            var lastLoggedPercent = 10

            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                out.write(buffer, 0, n)
                done += n
                // Called after every chunk. total is -1 when no content-length was sent.
                progress?.invoke(done, total)

                // Procenta jen při známé velikosti (content-length).
                if (total > 0) {
                    val percent = ((done * 100) / total).toInt()
                    if (percent >= lastLoggedPercent) {
                        log("downloadFileWithRetry: staženo $percent % (${mb(done)})")
                        // Moves the threshold to the next multiple of ten above the current
                        // percent: at 37 % the next log is at 40 %, and a jump from 5 % to 57 %
                        // logs once and then waits for 60 %.
                        lastLoggedPercent = (percent / 10) * 10 + 10
                    }
                }
            }
            log("downloadFileWithRetry: staženo ${mb(done)} — hotovo")
        }
    }
}

/**
 * Stáhne soubor do [target] s exponential backoffem. 3 pokusy, 1 s a 2 s mezi pokusy.
 */
private fun downloadFileWithRetry(
    client: HttpClient,
    url: String,
    target: Path,
    timeout: Duration,
    progress: ((Long, Long) -> Unit)? = null
): Boolean {
    // Waits 1 s after the first failure and 2 s after the second, with no wait after the last.
    // Each attempt rewrites target from the start, because copyWithProgress truncates it.
    val maxAttempts = 3
    var backoffMs = 1000L
    for (attempt in 1..maxAttempts) {
        try {
            val response = client.send(
                httpRequest(url, timeout).build(),
                HttpResponse.BodyHandlers.ofInputStream()
            )

            // HttpClient does not follow redirects by default, so a 3xx reply is treated like a
            // server error and retried.
            if (response.statusCode() == 200) {
                val total = response.headers().firstValueAsLong("content-length").orElse(-1L)
                log("downloadFileWithRetry: začínám stahovat ${mb(total)} (pokus $attempt/$maxAttempts)")
                copyWithProgress(
                    response.body(),
                    target,
                    total,
                    progress
                )
                return true
            }
            // Neuzavřené tělo by drželo HTTP spojení.
            response.body().close()

            // A 4xx status stops at once. A 5xx or any other status falls through to the backoff.
            log("downloadFileWithRetry: HTTP ${response.statusCode()} attempt $attempt/$maxAttempts ($url)")
            // 4xx je fatální — není to síťový problém, retry nepomůže
            if (response.statusCode() in 400..499) return false
        } catch (e: Exception) {
            // Failures during the body copy also land here, leaving a partial file that the next
            // attempt overwrites.
            log("downloadFileWithRetry: attempt $attempt/$maxAttempts failed - ${e.message}")
        }

        if (attempt < maxAttempts) {
            try {
                Thread.sleep(backoffMs)
                backoffMs *= 2
            } catch (ie: InterruptedException) {
                // Restores the interrupt flag so callers can still see it.
                Thread.currentThread().interrupt()
                return false
            }
        }
    }
    return false
}

/**
 * Stáhne SHA-256 sumu z `/api/dist/ourdisk/checksum/<filename>` a porovná ji
 * s reálným hashem staženého souboru. Když suma chybí nebo nesedí, vrací false.
 */
private fun verifyChecksum(file: Path, filename: String, client: HttpClient): Boolean {
    val expected = fetchExpectedChecksum(filename, client)
    // A missing checksum counts as a failed check, so a file that cannot be verified is rejected.
    if (expected == null) {
        log("verifyChecksum: server checksum unavailable for $filename")
        return false
    }
    val actual = sha256(file)
    // sha256 yields lowercase hex and the server value may use either case. The server must send
    // the bare 64-character digest, since the whole trimmed body is compared.
    val ok = expected.equals(actual, ignoreCase = true)
    if (!ok) {
        log("verifyChecksum: MISMATCH for $filename — expected=$expected actual=$actual")
    } else {
        log("verifyChecksum: OK $filename")
    }
    return ok
}

private fun fetchExpectedChecksum(filename: String, client: HttpClient): String? {
    return try {
        val url = "$SERVER_BASE_URL/api/dist/ourdisk/checksum/$filename"
        val response = client.send(
            httpRequest(url).build(),
            HttpResponse.BodyHandlers.ofString()
        )
        // Any status other than 200 gives null, which verifyChecksum treats as a failed check.
        if (response.statusCode() == 200) response.body().trim() else null
    } catch (e: Exception) {
        log("fetchExpectedChecksum: ERROR - ${e.message}")
        null
    }
}

private fun sha256(file: Path): String {
    val digest = java.security.MessageDigest.getInstance("SHA-256")
    Files.newInputStream(file).use { input ->
        val buf = ByteArray(8192)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            digest.update(buf, 0, n)
        }
    }
    // Two lowercase hex digits per byte, 64 characters in all. A byte of 0x0A becomes "0a" and -1
    // becomes "ff".
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/**
 * Smaže zálohy nad [keep] nejnovějších. Řazeno od nejnovějšího podle času změny.
 */
private fun pruneOldBackups(keep: Int) {
    try {
        if (!Files.exists(backupsDir)) return
        val backups = Files.list(backupsDir).use { stream ->
            stream
                .filter { it.fileName.toString().endsWith("-backup.jar") }
                .sorted(Comparator.comparing<Path, java.nio.file.attribute.FileTime> { Files.getLastModifiedTime(it) }.reversed())
                .toList()
        }
        // With keep 3 and five backups, the two oldest by modification time are deleted. A failed
        // delete is logged and the rest still proceed.
        if (backups.size <= keep) return
        backups.drop(keep).forEach { old ->
            try {
                Files.deleteIfExists(old)
                log("pruneOldBackups: deleted $old")
            } catch (e: Exception) {
                log("pruneOldBackups: failed to delete $old: ${e.message}")
            }
        }
    } catch (e: Exception) {
        log("pruneOldBackups: ERROR - ${e.message}")
    }
}

/**
 * Vrátí cestu k nejnovější validní záloze (sestupně podle verze ve jménu, 1.10.0 před 1.9.0),
 * nebo null. Používá se jak pro recovery, tak pro rollback po neplatném install.
 */
private fun findLatestValidBackup(): Path? {
    return try {
        if (!Files.exists(backupsDir)) return null
        val candidates = Files.list(backupsDir).use { stream ->
            stream
                .filter { it.fileName.toString().endsWith("-backup.jar") }
                .filter { !it.fileName.toString().contains("0.0.0") }
                .sorted { a, b ->
                    val (va, vb) = listOf(a, b).map { it.fileName.toString().removePrefix("ourdisk-").removeSuffix("-backup.jar") }
                    if (isVersionGreater(va, vb)) -1 else if (isVersionGreater(vb, va)) 1 else 0
                }
                .toList()
        }
        // Candidates are opened one by one until the first valid jar, so an unreadable newest
        // backup falls back to the next one.
        candidates.firstOrNull { isValidJar(it) }
    } catch (e: Exception) {
        log("findLatestValidBackup: ERROR - ${e.message}")
        null
    }
}

/**
 * Copies the newest valid backup over .ourdisk.jar. Returns false when there is none or the copy
 * fails.
 */
private fun recoverFromBackups(): Boolean {
    log("Checking backups in: $backupsDir")
    val backup = findLatestValidBackup()
    if (backup == null) {
        log("No valid backups found")
        return false
    }
    log("Recovering from backup: ${backup.fileName}")
    return try {
        Files.copy(backup, mainJarPath, StandardCopyOption.REPLACE_EXISTING)
        true
    } catch (e: IOException) {
        log("Error recovering from backup: ${e.message}")
        false
    }
}

/**
 * Spustí hlavní aplikaci jako nezávislý proces. stdout/stderr spuštěného procesu
 * jdou do `ourdisk-main.log` / `ourdisk-main-error.log` v appDir.
 */
private fun launchMainApp() {
    log("launchMainApp: starting...")

    // Every path out of this function ends the process: exit 1 here or on error, exit 0 after a
    // successful start.
    if (!Files.exists(mainJarPath)) {
        log("launchMainApp: ERROR - mainJarPath does not exist: $mainJarPath")
        showError("Aplikace nebyla nalezena: $mainJarPath")
        System.exit(1)
        return
    }

    val javaHome = System.getProperty("java.home")
    val osName = System.getProperty("os.name").lowercase()
    val isWindows = osName.contains("win")
    val isMac = osName.contains("mac")

    // On Windows, javaw.exe starts the app without a console window.
    val javaBin = if (isWindows) "$javaHome\\bin\\javaw.exe" else "$javaHome/bin/java"
    log("launchMainApp: javaBin=$javaBin")
    log("launchMainApp: mainJarPath=$mainJarPath")

    try {
        val logFile = appDir.resolve("ourdisk-main.log").toFile()
        val errorFile = appDir.resolve("ourdisk-main-error.log").toFile()

        // Rotace logů větších než 20 MB
        for (f in listOf(logFile, errorFile)) {
            // Keeps one .old file per log and deletes anything older. Runs before the start, since
            // the app's output is appended to these files.
            if (f.exists() && f.length() > 20 * 1024 * 1024) {
                val sizeBytes = f.length()
                val old = java.io.File(f.parentFile, "${f.name}.old")
                if (old.exists()) old.delete()

                f.renameTo(old)
                log("launchMainApp: rotated ${f.name} ($sizeBytes B) -> ${old.name}")
            }
        }

        // Each argument is shell-quoted for the macOS command; for example, it's becomes
        // 'it'\''s'. The other platforms pass mainAppArgs as separate list items instead.
        val appArgsSuffix = mainAppArgs.joinToString("") { " ${sq(it)}" }

        // On macOS the app is started through osascript and a shell, and the shell redirects its
        // output instead of ProcessBuilder.
        if (isMac) {
            val appDirPath = sq(appDir.toFile().absolutePath)
            val javaBinPath = sq(javaBin)
            val jarPath = sq(mainJarPath.toString())
            val outPath = sq(logFile.absolutePath)
            val errPath = sq(errorFile.absolutePath)

            // Používá `do shell script \"...&...\"`: `&` spouští aplikaci na pozadí a
            // osascript hned vrací kontrolu, aplikace běží dál.
            val shellCommand = "cd $appDirPath && $javaBinPath -Dapple.awt.UIElement=false -jar $jarPath$appArgsSuffix >> $outPath 2>> $errPath &"

            // Escapování zpětných lomítek a uvozovek pro řetězec v AppleScriptu.
            val escapedShellCommand = shellCommand.replace("\\", "\\\\").replace("\"", "\\\"")

            // Two layers of quoting: sq protects each path for the shell, then backslashes and
            // double quotes are escaped for the AppleScript string. Backslashes must be escaped
            // first, or the backslashes added before quotes would be doubled.
            val osascriptCommand = listOf(
                "/usr/bin/osascript",
                "-e",
                "do shell script \"$escapedShellCommand\""
            )

            log("launchMainApp: running via osascript: ${osascriptCommand.joinToString(" ")}")

            val pb = ProcessBuilder(osascriptCommand)
            pb.directory(appDir.toFile())
            pb.inheritIO()
            val process = pb.start()
            // Returns as soon as the shell has put the app in the background. A non-zero code
            // means the start failed and is reported as an error.
            val exitCode = process.waitFor()
            log("launchMainApp: osascript finished with exit code: $exitCode")
            if (exitCode != 0) {
                throw Exception("osascript failed with exit code $exitCode")
            }
        } else {
            // Běžné spuštění pro Windows / Linux
            val pb = ProcessBuilder(listOf(javaBin, "-jar", mainJarPath.toString()) + mainAppArgs)
            // Output is appended to files, not piped, so the child does not depend on this process
            // reading it after exit.
            pb.directory(appDir.toFile())
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile))
            pb.redirectError(ProcessBuilder.Redirect.appendTo(errorFile))

            val process = pb.start()

            log("launchMainApp: process started with PID ${process.pid()}")
        }

        log("launchMainApp: stdout -> ${logFile.absolutePath}")
        log("launchMainApp: stderr -> ${errorFile.absolutePath}")

        // The launcher exits right after the start; the app keeps running on its own.
        System.exit(0)
    } catch (e: Exception) {
        log("launchMainApp: ERROR - ${e.message}")
        e.printStackTrace()
        showError("Nepodařilo se spustit aplikaci:\n${e.message}")
        System.exit(1)
    }
}

/**
 * Obalí řetězec do jednoduchých uvozovek pro shell (vnitřní `'` escapuje jako `'\''`).
 */
private fun sq(s: String): String = "'" + s.replace("'", "'\\''") + "'"

/**
 * Po stažení aktualizace ji nainstaluje a spustí aplikaci.
 */
private fun restartLauncher() {
    // No new launcher process is started. This installs the download and launches the app, and
    // ends the process either way.
    log("restartLauncher: starting...")

    // Nainstaluj pending update
    log("restartLauncher: installing pending update...")
    if (installPendingUpdate()) {
        log("restartLauncher: update installed successfully, launching app...")
        launchMainApp()
        // launchMainApp volá System.exit
    } else {
        log("restartLauncher: ERROR - installation failed")
        showError("Instalace aktualizace selhala.")
        System.exit(1)
    }
}

/** Hodnota pojmenovaného argumentu `--klíč=hodnota` nebo `--klíč hodnota`, nebo null (nikdy nespadne). */
fun argValue(args: Array<String>, key: String): String? {
    // The key=value form wins when both forms appear. Only the first '=' splits, so --k=a=b gives
    // a=b. A blank value, or a key given as the last argument, gives null.
    val withEquals = args.firstOrNull { it.startsWith("$key=") }
    if (withEquals != null) {
        return withEquals.substringAfter('=').trim().takeIf { it.isNotEmpty() }
    }
    val index = args.indexOf(key)
    return if (index >= 0 && index + 1 < args.size) args[index + 1].trim().takeIf { it.isNotEmpty() } else null
}

/**
 * Je volající aplikace stále naživu? null = PID nezadán (ruční spuštění).
 */
private fun callerAlive(): Boolean? =
    callerPid?.let { pid -> ProcessHandle.of(pid).map { it.isAlive }.orElse(false) }

/**
 * Ukončí volající aplikaci (podle --app-pid) a počká, až skončí; po [timeoutMs]
 * ji ukončí násilně. Vrací true, pokud už neběží; false, pokud PID není znám.
 */
private fun zabijVolajiciho(timeoutMs: Long = 15_000): Boolean {
    // Returns false without a PID or when no process with that PID exists any more. Returns true
    // only when the process is confirmed gone.
    val pid = callerPid ?: return false
    val handle = ProcessHandle.of(pid).orElse(null) ?: return false
    if (!handle.isAlive) return true
    log("zabijVolajiciho: ukončuji aplikaci (pid ${handle.pid()})")
    // destroy asks the process to end normally. Polling every 200 ms for up to 15 s gives it time
    // to shut down before destroyForcibly.
    handle.destroy()
    val deadline = System.currentTimeMillis() + timeoutMs
    while (handle.isAlive && System.currentTimeMillis() < deadline) Thread.sleep(200)
    if (handle.isAlive) {
        log("zabijVolajiciho: neukončila se do ${timeoutMs / 1000} s — tvrdě")
        handle.destroyForcibly()
        Thread.sleep(1_000)
    }
    return !handle.isAlive
}

/**
 * Běží ještě někde hlavní aplikace této instalace?
 */
private fun isAppRunning(): Boolean {
    // Je-li znám PID volajícího, rozhoduje jen on.
    callerAlive()?.let { return it }

    val myPid = ProcessHandle.current().pid()

    return try {
        // Without a caller PID, any process matching the jar name other than this one counts. No
        // match on Unix gives empty pgrep output, and a failed Windows lookup (null) also counts
        // as not running.
        val pids = if (System.getProperty("os.name").lowercase().contains("win")) {
            listWindowsOurDiskPids() ?: emptyList()
        } else {
            val process = ProcessBuilder("pgrep", "-f", APP_PROCESS_PATTERN)
                .redirectErrorStream(true)
                .start()
            val out = process.inputStream.bufferedReader().readText()
            process.waitFor()
            out.lines().mapNotNull { it.trim().toLongOrNull() }
        }
        pids.any { it != myPid }
    } catch (e: Exception) {
        log("isAppRunning: ERROR - ${e.message}")
        // Errors count as not running, so callers go on instead of waiting.
        false
    }
}

/**
 * Ukončí auto-update: podle situace vrátí aplikaci do chodu a skončí s kódem 1.
 */
private fun abortAutoUpdate(reason: String): Nothing {
    // Exits with code 1 in every case, unless launchMainApp is reached and ends the process
    // itself.
    log("Auto-update: $reason")
    if (Files.exists(mainJarPath)) {
        val nainstalovana = getCurrentVersion()
        // Versions are compared as plain strings, so a caller reporting 1.2 against an installed
        // 1.2.0 counts as outdated and is replaced. Without --app-version this is never true.
        val zastaralyVolajici = callerVersion != null && callerVersion != nainstalovana
        when {
            // Běží jiná verze, než je nainstalovaná — ukonči ji a spusť nainstalovanou.
            zastaralyVolajici -> {
                log("Auto-update: běží $callerVersion, nainstalovaná je $nainstalovana — vyměňuji aplikaci")
                zabijVolajiciho()
                waitForAppToExit()
                launchMainApp()
            }
            // Aplikace běží dál, není co spouštět.
            isAppRunning() -> log("Auto-update: aplikace běží dál, není co spouštět")
            // Aplikace neběží — spusť ji zpět.
            else -> {
                waitForAppToExit()
                log("Auto-update: spouštím aplikaci zpět")
                launchMainApp()
            }
        }
    }
    System.exit(1)
    // Only there to satisfy the Nothing return type; System.exit does not return.
    error("nedosažitelné — launchMainApp/exit končí proces")
}

/**
 * Čeká, než se hlavní aplikace ukončí; po uplynutí lhůty pokračuje.
 */
private fun waitForAppToExit(timeoutMs: Long = 20_000) {
    // Polls every 500 ms for up to 20 s, then continues regardless. Each poll may start pgrep or
    // PowerShell.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        if (!isAppRunning()) return
        Thread.sleep(500)
    }
    log("waitForAppToExit: aplikace se do ${timeoutMs / 1000} s neukončila — pokračuji")
}

/**
 * Ukončí běžící procesy hlavní aplikace (.ourdisk.jar) kromě vlastního procesu.
 * 1. Nejdřív volající aplikaci podle --app-pid.
 * 2. Windows: PIDy z listWindowsOurDiskPids(), ukončení přes taskkill /F.
 * 3. macOS/Linux: PIDy přes "pgrep -f", ukončení přes kill -9.
 */
private fun killOldProcesses() {
    val osName = System.getProperty("os.name").lowercase()
    val currentPid = ProcessHandle.current().pid()

    // Volající aplikace (po --app-pid)
    if (zabijVolajiciho()) log("killOldProcesses: volající aplikace ukončena")

    try {
        if (osName.contains("win")) {
            // Windows — vyhledej procesy java s jarem .ourdisk.jar
            log("killOldProcesses: looking for java processes using .ourdisk.jar (Windows)")

            val pids = listWindowsOurDiskPids() ?: emptyList()

            log("killOldProcesses: found PIDs: $pids")

            // taskkill /F ends the process without a clean shutdown. A failure for one PID is
            // logged and the loop continues.
            pids.filter { it != currentPid }.forEach { pid ->
                log("killOldProcesses: killing process $pid")
                try {
                    ProcessBuilder("taskkill", "/F", "/PID", pid.toString()).start().waitFor()
                } catch (e: Exception) {
                    log("killOldProcesses: failed to kill $pid: ${e.message}")
                }
            }

            // Poskytni procesům čas na úplné uvolnění souborů
            if (pids.isNotEmpty()) {
                Thread.sleep(1000)
            }
        } else {
            // macOS/Linux - použij pgrep pro nalezení procesů
            // Používáme \\.ourdisk\\.jar aby se lišily od .ourdisk-launcher.jar
            log("killOldProcesses: looking for java processes using .ourdisk.jar (Unix)")
            // The ( |$) tail of APP_PROCESS_PATTERN requires the jar name to end the word, so
            // names like .ourdisk.jar.old are not matched.
            val pgrepProcess = ProcessBuilder("pgrep", "-f", APP_PROCESS_PATTERN)
                .redirectErrorStream(true)
                .start()
            val pgrepOutput = pgrepProcess.inputStream.bufferedReader().readText()
            pgrepProcess.waitFor()

            log("killOldProcesses: pgrep output: ${pgrepOutput.replace("\n", " ")}")

            // Non-numeric lines, such as error text merged in from stderr, are dropped before
            // parsing.
            val pids = pgrepOutput.lines()
                .filter { it.trim().matches("\\d+".toRegex()) }
                .map { it.trim().toLong() }
                .filter { it != currentPid }

            pids.forEach { pid ->
                log("killOldProcesses: killing process $pid")
                try {
                    // kill -9 gives the app no chance to clean up. The caller was already asked to
                    // exit normally first.
                    ProcessBuilder("kill", "-9", pid.toString()).start().waitFor()
                } catch (e: Exception) {
                    log("killOldProcesses: failed to kill $pid: ${e.message}")
                }
            }

            // Poskytni procesům čas na úplné uvolnění souborů
            if (pids.isNotEmpty()) {
                Thread.sleep(1000)
            }
        }
    } catch (e: Exception) {
        log("killOldProcesses: ERROR - ${e.message}")
    }
}

/**
 * Vrátí PIDy Windows procesů s jarem .ourdisk.jar. Primárně přes PowerShell,
 * při jeho selhání přes wmic. null = vyhledání selhalo.
 */
private fun listWindowsOurDiskPids(): List<Long>? {
    // The LIKE filter matches any command line containing .ourdisk.jar; the launcher's own
    // .ourdisk-launcher.jar does not contain it.
    val psScript =
        "Get-CimInstance Win32_Process -Filter \"CommandLine LIKE '%.ourdisk.jar%'\" | Select-Object -ExpandProperty ProcessId"

    // PowerShell path
    val psResult = try {
        val pb = ProcessBuilder(
            "powershell.exe", "-NoProfile", "-NonInteractive",
            "-Command", psScript
        ).redirectErrorStream(true)
        val process = pb.start()
        val output = process.inputStream.bufferedReader().readText()
        val psExit = process.waitFor()
        log("listWindowsOurDiskPids: powershell exit=$psExit, output=${output.replace("\n", " ").take(200)}")
        // Only a non-zero exit triggers the wmic fallback. Exit 0 with no matches returns an empty
        // list.
        if (psExit == 0) {
            output.lines()
                .map { it.trim() }
                .filter { it.matches("\\d+".toRegex()) }
                .map { it.toLong() }
        } else null
    } catch (e: Throwable) {
        log("listWindowsOurDiskPids: powershell failed: ${e.message}, falling back to wmic")
        null
    }

    if (psResult != null) {
        return psResult
    }

    // wmic fallback
    return try {
        // wmic's exit code is ignored. The ProcessId header and blank lines are removed by the
        // digits-only filter.
        val wmicCmd = "wmic process where \"commandline like '%.ourdisk.jar%'\" get processid"
        val pb = ProcessBuilder("cmd", "/c", wmicCmd)
            .redirectErrorStream(true)
        val process = pb.start()
        val output = process.inputStream.bufferedReader().readText()
        process.waitFor()
        log("listWindowsOurDiskPids: wmic output: ${output.replace("\n", " ").take(200)}")
        output.lines()
            .map { it.trim() }
            .filter { it.matches("\\d+".toRegex()) }
            .map { it.toLong() }
    } catch (e: Throwable) {
        log("listWindowsOurDiskPids: wmic failed: ${e.message}")
        null
    }
}

/**
 * Reverses the apple.awt.UIElement setting from main, so the next dialog or window gets a Dock
 * icon.
 */
private fun enableDockForDialog() {
    // Zapne ikonu v Docku (macOS), aby byl dialog vidět.
    System.setProperty("apple.awt.UIElement", "false")
    System.setProperty("apple.awt.application.name", "ourDisk")
    setDockIcon()
}

private fun setDockIcon() {
    // Any failure, Errors included, is only logged and never stops the dialog that follows.
    try {
        if (GraphicsEnvironment.isHeadless()) return
        if (!Taskbar.isTaskbarSupported()) return
        val taskbar = Taskbar.getTaskbar()
        if (!taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) return
        // object {}.javaClass supplies a class for resource lookup from a top-level function. A
        // missing resource, or an image ImageIO cannot read, leaves the default icon.
        val stream = object {}.javaClass.getResourceAsStream("/appicon.png")
            ?: run {
                log("setDockIcon: rastr /appicon.png v JARu není")
                return
            }
        val icon = stream.use { ImageIO.read(it) } ?: return
        taskbar.iconImage = icon
    } catch (t: Throwable) {
        log("setDockIcon: ikonu se nepodařilo nastavit — ${t.message}")
    }
}

// Zobrazí chybu v dialogu, v headless prostředí ji vypíše na stderr.
private fun showError(message: String) {
    LOG.severe(message)
    enableDockForDialog()
    if (!GraphicsEnvironment.isHeadless()) {
        JOptionPane.showMessageDialog(null, message, "Chyba", JOptionPane.ERROR_MESSAGE)
    } else {
        System.err.println(message)
    }
}
