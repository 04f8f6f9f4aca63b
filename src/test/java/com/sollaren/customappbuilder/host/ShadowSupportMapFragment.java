/*
 * Replaces SupportMapFragment.getMapAsync with a map built on dynamic proxies: every renderer
 * interface call goes to the handler in renderer, which records marker positions and polyline
 * points in two static lists and returns default values. Tests read markers and paths after the
 * app has drawn, and reset clears both lists between tests. The ready callback is posted to the
 * main looper, so it runs on a later looper drain, not inside getMapAsync.
 */
package com.sollaren.customappbuilder.host;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The map renderer of Play services, which this host lacks: a map fragment's map is ready at once
 * and keeps what the app hands it (marker positions, path segments) instead of drawing it.
 */
@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {

    public static final List<LatLng> markers = new ArrayList<>();
    public static final List<List<LatLng>> paths = new ArrayList<>();

    @Implementation
    public void getMapAsync(OnMapReadyCallback callback) throws Exception {
        // CameraUpdateFactory needs its delegate before any camera update can be built, so each
        // public static method taking just that delegate type is called with a proxy.
        for (Method m : CameraUpdateFactory.class.getMethods()) {
            if (m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == ICameraUpdateFactoryDelegate.class) {
                m.invoke(null, renderer(ICameraUpdateFactoryDelegate.class, null));
            }
        }
        GoogleMap map = new GoogleMap(renderer(IGoogleMapDelegate.class, null));
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Resetter
    public static void reset() {
        markers.clear();
        paths.clear();
    }

    /** A part of the renderer: keeps markers and paths; a marker answers with its position. */
    private static <T> T renderer(Class<T> type, LatLng position) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            LatLng at = position;
            // A call with one MarkerOptions argument counts as adding a marker: its position is
            // recorded and handed to the returned proxy, so that marker's LatLng getters answer
            // with it.
            if (args != null && args.length == 1 && args[0] instanceof MarkerOptions) {
                at = ((MarkerOptions) args[0]).getPosition();
                markers.add(at);
            } else if (args != null && args.length == 1 && args[0] instanceof PolylineOptions) {
                // The points are copied into a new list, so later changes to the PolylineOptions
                // do not alter what was recorded.
                paths.add(new ArrayList<>(((PolylineOptions) args[0]).getPoints()));
            }
            Class<?> result = method.getReturnType();
            // Return values: a LatLng is this proxy's position, any interface is another proxy,
            // primitives are false or zero of their type, and everything else is null.
            if (result == LatLng.class) return position;
            if (result.isInterface()) return renderer(result, at);
            if (result == boolean.class) return false;
            if (result.isPrimitive() && result != void.class) return result == float.class ? 0f : result == long.class ? 0L : result == double.class ? 0d : 0;
            return null;
        }));
    }
}
