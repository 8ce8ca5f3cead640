import io.vless.client.ui.viewmodel.SharedHomeViewModel

/**
 * Function object for "Disconnect VPN".
 */
class DisconnectVpnAction(
    private val viewModel: SharedHomeViewModel,
) : () -> Unit {
    /**
     * Hands disconnection to the view model; holds no state of its own.
     */
    override fun invoke() {
        viewModel.disconnect()
    }
}
