// Stand-in for Volley's Cache: only the Entry that parsed responses carry (the queue keeps no cache).
package com.android.volley;

import java.util.Map;

public interface Cache {
    class Entry {
        public byte[] data;
        public Map<String, String> responseHeaders;
    }
}
