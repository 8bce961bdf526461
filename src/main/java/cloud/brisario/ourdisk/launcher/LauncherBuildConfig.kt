package cloud.brisario.ourdisk.launcher

/** Konstanty sestavení launcheru. */
object LauncherBuildConfig {
    /** Kořen serveru stahování. */
    const val DOWNLOAD_SERVER_URL = "https://downloads.example"

    /** Verze tohoto launcheru. */
    const val LAUNCHER_VERSION = "1.4.1"
}
