/**
 * No-op action.
 */
object NoOpAction : () -> Unit {
    /**
     * Empty on purpose; fills a () -> Unit slot needing no behaviour.
     */
    override fun invoke() {
    }
}
