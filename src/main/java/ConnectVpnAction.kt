import io.vless.client.ui.viewmodel.SharedHomeViewModel

/**
 * Function object for "Connect VPN".
 */
class ConnectVpnAction(
    private val viewModel: SharedHomeViewModel,
) : () -> Unit {
    /**
     * Hands connection to the view model; holds no state of its own.
     */
    override fun invoke() {
        viewModel.connect()
    }
}
