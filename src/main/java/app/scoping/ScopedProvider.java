/*
 * Wraps a Provider so that the first value its delegate returns is cached, and every later get()
 * returns that same object. wrap() rejects a null delegate and returns an existing ScopedProvider
 * unchanged, so wrapping twice adds no extra layer. A private sentinel marks the empty state, so a
 * delegate that returns null still has its null cached.
 */
package app.scoping;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ScopedProvider implements Provider {

    /**
     * Sentinel that no delegate can return, null included, so "nothing cached yet" is never
     * mistaken for a real value.
     */
    private static final Object UNINITIALIZED = new Object();
    private volatile Provider provider;
    private volatile Object instance = UNINITIALIZED;

    private ScopedProvider(Provider delegate) {
        provider = delegate;
    }

    public static <P extends Provider<T>, T> Provider<T> wrap(P delegate) {
        Preconditions.checkNotNull(delegate);
        if ((delegate instanceof ScopedProvider)) {
            return delegate;
        }
        return new ScopedProvider(delegate);
    }

    public static Object checkSameResult(Object currentInstance, Object newInstance) {
        if ((currentInstance != UNINITIALIZED) && (currentInstance != newInstance)) {
            throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + currentInstance + " & " + newInstance + ". This is likely due to a circular dependency.");
        }
        return newInstance;
    }

    @Override
    public Object get() {
        Object result = this.instance;
        // Double-checked locking: the delegate is queried only once, then released.
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = this.instance;
                if (result == UNINITIALIZED) {
                    result = this.provider.get();
                    checkSameResult(this.instance, result);
                    this.instance = result;
                    // Once its value is cached the delegate is no longer needed, so dropping the
                    // reference lets it be garbage collected if nothing else holds it.
                    this.provider = null;
                }
            }
        }
        return result;
    }
}
