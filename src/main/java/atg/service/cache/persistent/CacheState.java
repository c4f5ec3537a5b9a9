package atg.service.cache.persistent;

/**
 * The states a cache reports through {@link Cache#getState()}.
 */
public enum CacheState {
    /**
     * Only ALIVE caches get periodic maintenance; caches in the other states are passed over.
     */
    ALIVE, UNINITIALISED, SHUT_DOWN, AWAITING_DELETION
}
