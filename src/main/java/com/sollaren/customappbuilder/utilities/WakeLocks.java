/*
 * Manages five named partial wake locks, one per background task. Each lock is created on first
 * use from a PowerManager and kept in a static field for the rest of the process. Callers pair
 * each acquire with a release of the same lock. Every public method is static synchronized, so
 * calls serialize on the class and the lazy getters never run concurrently. The locks are
 * reference counted, so the CPU stays awake until every acquire has been matched. The location
 * service lock also keeps its own counter, which is used only for warnings.
 */
package com.sollaren.customappbuilder.utilities;

import android.content.Context;
import android.os.PowerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WakeLocks {

    /**
     * Tags passed to newWakeLock to name each lock.
     */
    private static final String ENTITY_ID_REFRESH_WAKELOCK_NAME =
            "com.sollaren.federal.entityid.refresh.wakelock";
    private static final String GCMHANDLER_WAKELOCK_NAME =
            "com.sollaren.federal.gcmhandler.wakelock";
    private static final String LOCATION_SERVICE_WAKELOCK_NAME =
            "com.sollaren.federal.locationservice.wakelock";
    private static final String PUSH_THREAD_WAKELOCK_NAME =
            "com.sollaren.federal.push.wakelock";
    private static final String TRANSPORT_THREAD_WAKELOCK_NAME =
            "com.sollaren.federal.transport.wakelock";

    private static final Logger Log = LoggerFactory.getLogger(WakeLocks.class);

    /**
     * Each field is created lazily by its matching private getter; volatile makes a lock created
     * on one thread visible to others.
     */
    private static volatile PowerManager.WakeLock transportThreadWakeLock = null;
    private static volatile PowerManager.WakeLock pushThreadWakeLock = null;
    private static volatile PowerManager.WakeLock gcmHandlerWakeLock = null;
    private static volatile PowerManager.WakeLock locationServiceWakeLock = null;
    private static volatile PowerManager.WakeLock entityIdRefreshWakeLock = null;

    /**
     * Count of outstanding location service acquires, kept beside the lock's own reference count.
     * It logs a warning when it climbs above 5 or drops below 0.
     */
    private static volatile int locationServiceRefCount = 0;

    private WakeLocks() {
    }

    /**
     * Acquiring a lock that is already held is allowed and only logged; because the lock is
     * reference counted, the second acquire needs its own release.
     */
    synchronized public static void acquireEntityIdRefreshWakeLock(Context context) {
        PowerManager.WakeLock wakeLock = getEntityIdRefreshWakeLock(context);
        if (wakeLock.isHeld()) {
            Log.warn("**** Entity ID wakelock already held");
        }
        wakeLock.acquire();
    }

    synchronized public static void acquireGCMHandlerWakeLock(Context context) {
        PowerManager.WakeLock wakeLock = getGCMHandlerWakeLock(context);
        if (wakeLock.isHeld()) {
            Log.warn("**** GCM handler wakelock already held");
        }
        wakeLock.acquire();
    }

    /**
     * This method has no held check. Instead the separate counter warns once more than five
     * acquires are outstanding, so the sixth unmatched acquire logs a count of 6.
     */
    synchronized public static void acquireLocationServiceWakeLock(Context context) {
        PowerManager.WakeLock wakeLock = getLocationServiceWakeLock(context);
        wakeLock.acquire();
        locationServiceRefCount++;
        if (locationServiceRefCount > 5) {
            Log.warn("**** Location service wakelock ref cnt > 5: {}", locationServiceRefCount);
        }
    }

    synchronized public static void acquirePushThreadWakeLock(Context context) {
        PowerManager.WakeLock wakeLock = getPushThreadWakeLock(context);
        if (wakeLock.isHeld()) {
            Log.warn("**** Push reg thread wakelock already held");
        }
        wakeLock.acquire();
    }

    synchronized public static void acquireTransportThreadWakeLock(Context context) {
        PowerManager.WakeLock wakeLock = getTransportThreadWakeLock(context);
        if (wakeLock.isHeld()) {
            Log.warn("**** Transport thread wakelock already held");
        }
        wakeLock.acquire();
    }

    /**
     * The Context is used only the first time, to create the lock; later calls return the same
     * object whatever Context is passed.
     */
    private static PowerManager.WakeLock getEntityIdRefreshWakeLock(Context context) {
        if (entityIdRefreshWakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            entityIdRefreshWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    ENTITY_ID_REFRESH_WAKELOCK_NAME);
            // With reference counting, two acquires followed by one release leave the lock held,
            // and the second release frees it.
            entityIdRefreshWakeLock.setReferenceCounted(true);
        }

        return entityIdRefreshWakeLock;
    }

    private static PowerManager.WakeLock getGCMHandlerWakeLock(Context context) {
        if (gcmHandlerWakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            gcmHandlerWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    GCMHANDLER_WAKELOCK_NAME);
            gcmHandlerWakeLock.setReferenceCounted(true);
        }

        return gcmHandlerWakeLock;
    }

    private static PowerManager.WakeLock getLocationServiceWakeLock(Context context) {
        if (locationServiceWakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            locationServiceWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    LOCATION_SERVICE_WAKELOCK_NAME);
            locationServiceWakeLock.setReferenceCounted(true);
        }

        return locationServiceWakeLock;
    }

    private static PowerManager.WakeLock getPushThreadWakeLock(Context context) {
        if (pushThreadWakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            pushThreadWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    PUSH_THREAD_WAKELOCK_NAME);
            pushThreadWakeLock.setReferenceCounted(true);
        }

        return pushThreadWakeLock;
    }

    private static PowerManager.WakeLock getTransportThreadWakeLock(Context context) {
        if (transportThreadWakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            transportThreadWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    TRANSPORT_THREAD_WAKELOCK_NAME);
            transportThreadWakeLock.setReferenceCounted(true);
        }

        return transportThreadWakeLock;
    }

    /**
     * Release is skipped when the lock is not held, so an extra release does nothing and does not
     * under-lock the reference count.
     */
    synchronized public static void releaseEntityIdRefreshWakeLock(Context context) {
        PowerManager.WakeLock wakeLock = getEntityIdRefreshWakeLock(context);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    synchronized public static void releaseGCMHandlerWakeLock(Context context) {
        PowerManager.WakeLock wakeLock = getGCMHandlerWakeLock(context);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * The counter is decremented even when the lock is not held. It is clamped back to 0 with a
     * warning when a release has no matching acquire.
     */
    synchronized public static void releaseLocationServiceWakeLock(Context context) {
        PowerManager.WakeLock wakeLock = getLocationServiceWakeLock(context);
        locationServiceRefCount--;
        if (locationServiceRefCount < 0) {
            Log.warn("**** Location service wakelock ref cnt < 0: {}", locationServiceRefCount);
            locationServiceRefCount = 0;
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    synchronized public static void releasePushThreadWakeLock(Context context) {
        PowerManager.WakeLock wakeLock = getPushThreadWakeLock(context);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    synchronized public static void releaseTransportThreadWakeLock(Context context) {
        PowerManager.WakeLock wakeLock = getTransportThreadWakeLock(context);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
