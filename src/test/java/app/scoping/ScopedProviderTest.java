/*
 * Checks that ScopedProvider.wrap calls the wrapped supplier once, keeps returning that first
 * result even when it is null, and hands back an already wrapped provider as the same object.
 */
package app.scoping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

public class ScopedProviderTest {

    @Test
    public void cachesTheFirstResultEvenWhenNull() {
        AtomicInteger calls = new AtomicInteger();
        Provider<Object> provider = ScopedProvider.wrap(() -> {
            calls.incrementAndGet();
            return null;
        });
        assertNull(provider.get());
        assertNull(provider.get());
        assertEquals(1, calls.get());
        assertSame(provider, ScopedProvider.wrap(provider));
    }
}
