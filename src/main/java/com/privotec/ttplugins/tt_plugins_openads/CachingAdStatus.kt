/*
 * Tracks whether an app-open ad is absent, being loaded, or held ready.
 */
package com.privotec.ttplugins.tt_plugins_openads

enum class CachingAdStatus {
    NotCached,
    Cached,
    Caching
}
