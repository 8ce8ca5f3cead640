/*
 * Formats a byte count in steps of 1024, stopping at TB.
 */
import java.util.Locale

/**
 * Human-readable size: bytes, then KB, MB and GB with one decimal. Unknown sizes (negative) show
 * as "?".
 */
fun formatBytes(bytes: Long): String {
    if (bytes < 0) return "?"
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes / 1024.0
    var unit = 0
    // Example: 1_572_864 gives 1536.0 KB, then one more division gives 1.5 MB.
    while (value >= 1024 && unit < units.size - 1) {
        value /= 1024
        unit++
    }
    return String.format(Locale.US, "%.1f %s", value, units[unit])
}
