package cloud.brisario.ourdisk.launcher

import java.awt.Component
import java.awt.Container
import java.awt.Window
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.SwingUtilities

/**
 * Runs the launcher's main on a real display and answers its dialogs in turn, as a user would: with
 * the answers in the system property dialog.answers ("no,yes"), and yes past their end. It prints
 * the title of every dialog it answers as "DIALOG: <title>".
 */
object DialogAnswerer {
    @JvmStatic
    fun main(args: Array<String>) {
        val answers = System.getProperty("dialog.answers", "").split(",").filter { it.isNotBlank() }.iterator()
        val launcherThread = Thread.currentThread()
        Thread {
            val answered = mutableSetOf<Window>()
            while (true) {
                Thread.sleep(100)
                // Only once the launcher waits in the dialog's modal loop: an answer that comes
                // before it hides the dialog with nothing to end the loop, and the launcher hangs.
                if (launcherThread.state != Thread.State.WAITING ||
                    launcherThread.stackTrace.none { it.className == "java.awt.WaitDispatchSupport" }) continue
                SwingUtilities.invokeAndWait {
                    for (window in Window.getWindows()) {
                        if (window !is JDialog || !window.isShowing || window in answered) continue
                        val pane = findPane(window.contentPane) ?: continue
                        answered += window
                        println("DIALOG: ${window.title}")
                        val yes = !answers.hasNext() || answers.next() == "yes"
                        pane.value = if (yes) JOptionPane.YES_OPTION else JOptionPane.NO_OPTION
                    }
                }
            }
        }.apply { isDaemon = true }.start()
        cloud.brisario.ourdisk.launcher.main(args)
    }

    private fun findPane(component: Component): JOptionPane? = when (component) {
        is JOptionPane -> component
        is Container -> component.components.firstNotNullOfOrNull { findPane(it) }
        else -> null
    }
}
