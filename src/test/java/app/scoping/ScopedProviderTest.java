package app.scoping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sollaren.federal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

@RunWith(RobolectricTestRunner.class)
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

    @Test
    public void appResourcesLoad() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("App", context.getString(R.string.app_name));
    }
}
