/*
 * Masks secrets in free-form log text by applying regex rules in sequence, each to the previous
 * rule's output; null passes through as null.
 */
package io.vless.client.utils

/**
 * Masks secrets in log lines: tokens, passwords and VLESS user ids and links.
 */
object LogSanitizer {
    private const val MASK = "***"
    private const val SECRET_KEYS = "access_?token|refresh_?token|password|token"

    /**
     * Order matters: the JSON and key=value rules keep the key and mask only the value, so
     * password=hunter2 next becomes password=*** next. UUIDs come last, after whole vless links
     * are already masked.
     */
    private val rules = listOf(
        // JSON fields: "accessToken":"..."
        Regex("(?i)(\"(?:$SECRET_KEYS)\"\\s*:\\s*\")[^\"]*\"") to "$1$MASK\"",
        // Query or key=value forms: password=...
        Regex("(?i)\\b((?:$SECRET_KEYS)\\s*[=:]\\s*)[^\\s&,\"]+") to "$1$MASK",
        Regex("(?i)(Bearer\\s+)\\S+") to "$1$MASK",
        Regex("(?i)vless://\\S+") to "vless://$MASK",
        // VLESS user ids are UUIDs
        Regex("\\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\b") to MASK
    )

    fun sanitize(message: String?): String? =
        message?.let { rules.fold(it) { line, (pattern, replacement) -> pattern.replace(line, replacement) } }
}
