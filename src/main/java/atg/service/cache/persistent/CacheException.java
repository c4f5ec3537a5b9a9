package atg.service.cache.persistent;

/**
 * Unchecked exception for a failure inside a cache implementation.
 */
public class CacheException extends RuntimeException {
    /**
     * Callers need not declare or catch it, so it can pass through interface methods that declare
     * no exceptions.
     */
    public CacheException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
