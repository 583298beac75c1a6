/*
 * Declares scheduling a callback for a task owner and removing its callbacks.
 */
package scheduler

import android.view.MenuItem
import tasks.TaskCallback
import tasks.TaskOwner

interface TaskListener {
    fun scheduleCallback(owner: TaskOwner, callback: TaskCallback)

    fun removeCallbacks(owner: TaskOwner, item: MenuItem)
}
