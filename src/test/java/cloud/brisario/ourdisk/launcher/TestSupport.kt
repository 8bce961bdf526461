package cloud.brisario.ourdisk.launcher

import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Assumptions.assumeTrue
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import java.util.jar.Attributes
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import kotlin.io.path.exists
import kotlin.io.path.readText

// Spouští launcher jako samostatný proces (končí System.exit) s vlastním user.home.

val javaBin = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
private val testClassPath = System.getProperty("java.class.path")

class Run(val exit: Int, val out: String, val err: String) {
    val outLines get() = out.lines()
    /** The last line printed: the answer of --check-only. */
    val lastLine get() = outLines.last { it.isNotBlank() }
}

/** A stand-in for the calling app, for --app-pid: a process that runs until stopped. */
fun startCaller(): Process = ProcessBuilder("sleep", "300").start()

/** Složky launcheru v domově [home]. */
fun launcherDir(home: Path): Path = home.resolve(".ourdisk").resolve("launcher")
fun appJar(home: Path): Path = launcherDir(home).resolve(".ourdisk.jar")
fun backups(home: Path): Path = launcherDir(home).resolve(".backups")
fun updates(home: Path): Path = launcherDir(home).resolve(".updates")
fun launcherLog(home: Path): String = launcherDir(home).resolve("launcher.log").let { if (it.exists()) it.readText() else "" }

/**
 * Runs the launcher's main with [args]. [display] null means headless; otherwise the launcher runs
 * on that X display through DialogAnswerer, which gives [answers] to its dialogs in turn.
 */
fun runLauncher(home: Path, server: String, vararg args: String, display: String? = null, answers: String = "yes"): Run {
    val mainClass = if (display == null) "cloud.brisario.ourdisk.launcher.OurDiskLauncherKt"
    else "cloud.brisario.ourdisk.launcher.DialogAnswerer"
    val command = listOf(javaBin, "-Duser.home=$home", "-Dourdisk.server=$server", "-Djava.awt.headless=${display == null}",
        "-Ddialog.answers=$answers",
        "-cp", testClassPath, mainClass) + args
    val outFile = Files.createTempFile("launcher-stdout", ".txt")
    val errFile = Files.createTempFile("launcher-stderr", ".txt")
    val pb = ProcessBuilder(command).redirectOutput(outFile.toFile()).redirectError(errFile.toFile())
    if (display != null) pb.environment()["DISPLAY"] = display
    val process = pb.start()
    val finished = process.waitFor(120, TimeUnit.SECONDS)
    if (!finished) process.destroyForcibly().waitFor()
    val out = outFile.readText().also { Files.delete(outFile) }
    val err = errFile.readText().also { Files.delete(errFile) }
    if (!finished) error("launcher did not finish: $out")
    return Run(process.exitValue(), out, err)
}

/** Ends every app that the launcher started in [home], by the PIDs that launcher.log gives. */
fun stopStartedApps(home: Path) {
    Regex("process started with PID (\\d+)").findAll(launcherLog(home)).forEach { m ->
        ProcessHandle.of(m.groupValues[1].toLong()).ifPresent { stop(it) }
    }
}

fun stop(handle: ProcessHandle) {
    handle.destroyForcibly()
    handle.onExit().get(10, TimeUnit.SECONDS)
}

/** Asserts that the started app's line appears in ourdisk-main.log within 15 s. */
fun assertAppOutput(home: Path, expected: String) {
    val log = launcherDir(home).resolve("ourdisk-main.log")
    val deadline = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < deadline) {
        if (log.exists() && log.readText().contains(expected)) return
        Thread.sleep(100)
    }
    fail<Unit>("no \"$expected\" in ourdisk-main.log: ${if (log.exists()) log.readText() else "(none)"}")
}

/** A jar with only a manifest; [version] null leaves Implementation-Version out. */
fun writeJar(path: Path, version: String?): Path {
    Files.createDirectories(path.parent)
    val manifest = Manifest().apply {
        mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
        if (version != null) mainAttributes[Attributes.Name.IMPLEMENTATION_VERSION] = version
    }
    JarOutputStream(Files.newOutputStream(path), manifest).close()
    return path
}

fun jarVersion(path: Path): String? =
    JarFile(path.toFile()).use { it.manifest?.mainAttributes?.getValue("Implementation-Version") }

/** A port on 127.0.0.1 that nothing listens on. */
fun closedServer(): String = java.net.ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }

/**
 * The stand-in download server from stubs/, serving [folder], with versions 1.4.0 and 1.5.0
 * published into it by stubs/publish.sh (the launcher jar published is [launcherJar]).
 */
class StubServer(val folder: Path) : AutoCloseable {
    val launcherJar: Path = writeJar(folder.resolveSibling("published-launcher.jar"), "launcher")
    private val process: Process
    val url: String

    init {
        for (version in listOf("1.4.0", "1.5.0")) {
            val publish = ProcessBuilder("bash", "stubs/publish.sh", version, folder.toString())
                .redirectErrorStream(true).apply { environment()["LAUNCHER_JAR"] = launcherJar.toString() }.start()
            val output = publish.inputStream.bufferedReader().readText()
            check(publish.waitFor() == 0) { "publish.sh failed: $output" }
        }
        process = ProcessBuilder(javaBin, "stubs/UpdateServer.java", "0", folder.toString())
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val first = process.inputStream.bufferedReader().readLine() ?: error("UpdateServer did not start")
        url = Regex("http://127\\.0\\.0\\.1:\\d+").find(first)!!.value
        // The rest of its output is not read, so it goes to a thread that drains it.
        Thread { process.inputStream.transferTo(java.io.OutputStream.nullOutputStream()) }.apply { isDaemon = true }.start()
    }

    /** The published app jar of [version]. */
    fun appJarOf(version: String): Path =
        Files.list(folder).use { s -> s.filter { it.fileName.toString().matches(Regex("ourdisk-$version-.*\\.jar")) }.findFirst().get() }

    fun serveVersion(version: String?) {
        val file = folder.resolve("version")
        if (version == null) Files.deleteIfExists(file) else Files.writeString(file, version)
    }

    override fun close() {
        process.destroyForcibly().waitFor()
        folder.parent.toFile().deleteRecursively()
    }
}

/** One stand-in server for all the tests, stopped when the test JVM ends. */
val stubServer: StubServer by lazy {
    StubServer(Files.createTempDirectory("stub").resolve("served")).also { Runtime.getRuntime().addShutdownHook(Thread(it::close)) }
}

/** Xvfb on a free display, for the dialog jobs; the test is skipped where Xvfb is not installed. */
class VirtualDisplay : AutoCloseable {
    private val process: Process
    val display: String

    init {
        val found = System.getenv("PATH").split(File.pathSeparator).any { Files.isExecutable(Paths.get(it, "Xvfb")) }
        assumeTrue(found, "Xvfb is not installed")
        process = ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp", "-screen", "0", "1024x768x24")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        display = ":" + (process.inputStream.bufferedReader().readLine()?.trim() ?: error("Xvfb did not start"))
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
