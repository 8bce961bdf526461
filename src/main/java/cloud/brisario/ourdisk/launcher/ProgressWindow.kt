/*
 * Shows an always-on-top Swing progress window for a download: call show, then update with byte
 * counts, then close. Each change is queued on the event thread, so a worker thread may call these
 * methods.
 */
package cloud.brisario.ourdisk.launcher

import javax.swing.JFrame
import javax.swing.JProgressBar
import javax.swing.SwingUtilities

/** Jednoduché okno postupu stahování. */
class ProgressWindow(title: String) {
    private val bar = JProgressBar(0, 100).apply {
        isStringPainted = true
        string = "Připojuji se…"
    }
    private val frame = JFrame(title).apply {
        // Closing the window does nothing, so only close removes it.
        defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE
        isResizable = false
        contentPane.add(bar)
        setSize(420, 90)
        setLocationRelativeTo(null)
        isAlwaysOnTop = true
    }

    fun show() {
        SwingUtilities.invokeLater { frame.isVisible = true }
    }

    fun update(done: Long, total: Long) {
        SwingUtilities.invokeLater {
            if (total > 0) {
                bar.isIndeterminate = false
                // Percent of total: 50 of 200 gives 25. Multiplying first stops integer division
                // from truncating it to zero.
                bar.value = (done * 100 / total).toInt()
                bar.string = "Staženo ${mb(done)} z ${mb(total)}"
            } else {
                // A zero or negative total means the size is unknown.
                bar.isIndeterminate = true
                bar.string = "Staženo ${mb(done)}"
            }
        }
    }

    fun close() {
        SwingUtilities.invokeLater { frame.dispose() }
    }
}
