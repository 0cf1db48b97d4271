/*
 * When run, queues a task on exec that copies the call state with bluetooth taken from
 * AudioRouting.
 */
package ir.zentelin.app.call

import ir.zentelin.app.call.CallManager.exec
import ir.zentelin.app.call.CallManager.set
import ir.zentelin.app.call.CallManager.state

// While a call is busy, keeps its Bluetooth flag in step with [AudioRouting].
internal object SyncBluetoothState : () -> Unit {
    override fun invoke() =
        exec.execute {
            // The check runs on exec, so a call that ended meanwhile is left untouched.
            if (state.busy) {
                set(state.copy(bluetooth = AudioRouting.bluetooth))
            }
        }
}
