package cloud.brisario.ourdisk.launcher

import java.nio.channels.FileChannel
import java.nio.channels.FileLock

/**
 * Výsledek pokusu o zámek jedné běžící instance. Rozlišujeme „druhá instance" od poruchy.
 */
sealed class LockResult {
    /**
     * The channel must stay open, because closing it releases the lock.
     */
    data class Acquired(val channel: FileChannel, val lock: FileLock) : LockResult()
    object AnotherInstance : LockResult()
    object InfraFailure : LockResult()
}
