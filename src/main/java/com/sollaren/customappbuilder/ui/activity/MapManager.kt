/*
 * Wraps a SupportMapFragment looked up by id in the activity, requesting its GoogleMap
 * asynchronously as soon as it is constructed. Once the map arrives, markers added in sequence are
 * joined by polyline segments, and zoomToMarkers fits the camera around every stored marker. Calls
 * made before onMapReady are silently ignored, so callers should wait for the Listener callback.
 */
package com.sollaren.customappbuilder.ui.activity

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.sollaren.customappbuilder.utilities.Utilities
import com.sollaren.federal.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

class MapManager(private val fragmentActivity: FragmentActivity, private val mapFragmentId: Int, private val listener: Listener) :
    OnMapReadyCallback {

    interface Listener {
        fun onMapReady()
    }

    private var lastLatLng: LatLng? = null

    private val markers: MutableList<Marker> = mutableListOf()
    private lateinit var googleMap: GoogleMap

    var mapReady: Boolean = false

    init {
        createMap(fragmentActivity)
    }

    private fun createMap(activity: FragmentActivity) {
        // A missing fragment gives null, so getMapAsync is skipped, mapReady stays false and the
        // listener is never called.
        val supportMapFragment: SupportMapFragment? = activity.supportFragmentManager.findFragmentById(mapFragmentId) as SupportMapFragment?
        supportMapFragment?.getMapAsync(this)
    }

    fun addMarker(lat: Double, lng: Double) {
        // googleMap is lateinit, so this guard prevents reading it before onMapReady has assigned
        // it.
        if (mapReady) {
            val latLng = LatLng(lat, lng)
            val markerOptions = MarkerOptions()
            markerOptions.position(latLng)
            markers.add(googleMap.addMarker(markerOptions)!!)

            // Segments start from the second point: adding A, B and C draws A–B and B–C.
            if (lastLatLng != null) {
                val polylineOptions = PolylineOptions()
                polylineOptions.add(lastLatLng!!, latLng)
                polylineOptions.color(fragmentActivity.getColor(R.color.map_line_color))
                polylineOptions.width(POLYLINE_STROKE_WIDTH_PX)
                googleMap.addPolyline(polylineOptions)
            }

            lastLatLng = latLng
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap

        val uiSettings = googleMap.uiSettings
        uiSettings.isCompassEnabled = true
        uiSettings.isZoomControlsEnabled = true
        uiSettings.isMapToolbarEnabled = false

        // Set after googleMap is assigned, so code that checks mapReady always finds an
        // initialised map.
        mapReady = true

        // The listener is held back until the activity is at least resumed.
        fragmentActivity.lifecycleScope.launchWhenResumed {
            listener.onMapReady()
        }
    }

    fun zoomToMarkers() {
        if (mapReady && markers.size > 0) {
            val builder = LatLngBounds.builder()
            markers.forEach { builder.include(it.position) }
            // The 50dp padding keeps markers off the map edges.
            val paddingPx = Utilities.convertDpToPixels(50f, fragmentActivity)

            val cu = CameraUpdateFactory.newLatLngBounds(builder.build(), paddingPx)
            googleMap.moveCamera(cu)
        }
    }

    companion object {
        // width of the polyline lines, in pixels
        private const val POLYLINE_STROKE_WIDTH_PX = 10f
    }
}
