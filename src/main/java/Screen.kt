/**
 * Constant order fixes ordinal and entries order; reordering changes both.
 */
enum class Screen {
    Home,
    Settings,
    Account,
    Notifications
}
