/*
 * Defines closable task owners, ordered entries on a handler, and a runnable that runs a callback
 * for one owner.
 */
package tasks

import android.os.Handler
import scheduler.TaskListener

class SchedulerHost(val handler: Handler, val entries: List<TaskEntry>)

class TaskEntry(val owner: TaskOwner)

class TaskOwner {
    var isOpen = true

    fun close() {
        isOpen = false
    }
}

fun interface TaskCallback {
    fun run(owner: TaskOwner)
}

class ScheduledTask(
    private val listener: TaskListener,
    private val next: TaskEntry?,
    private val callback: TaskCallback,
    private val owner: TaskOwner,
) : Runnable {
    override fun run() {
        // Closes the next entry's owner first, if there is one, then runs the callback.
        next?.owner?.close()
        callback.run(owner)
    }
}
