/*
 * Wraps a supplied callback as a function object that simply runs it.
 */
package ir.zentelin.app.call

class CallActivityScreenFailed(private val failed: () -> Unit) : () -> Unit {
    override fun invoke() = failed()
}
