/**
 * Centralized manager for handling application exit events.
 */
object ExitManager {
    /**
     * Null until something registers a handler, so callers must handle no exit callback being set.
     */
    var exitCallback: (() -> Unit)? = null
}
