package me.dratavel.klib.data.cache

/**
 * Defines how callers read or mutate a cache entry that has not been loaded yet.
 */
enum class UnloadedPolicy {
    /** Fail immediately. */
    FAIL_FAST,

    /** Load the entry asynchronously. */
    LOAD_ASYNC,

    /** Create a default object. */
    CREATE_DEFAULT
}
