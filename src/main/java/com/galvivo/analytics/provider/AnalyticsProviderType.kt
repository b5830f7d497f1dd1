package com.galvivo.analytics.provider

/**
 * Third-party trackers, matched by name against the "@name" of each configured tracker.
 */
enum class AnalyticsProviderType {
    ADJUST
}
