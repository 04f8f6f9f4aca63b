/*
 * Shows stored location history as markers on a map. A view model built with DataAccess publishes
 * the history as observable data, but reading it starts only from onMapReady, so the observer
 * normally runs once the map can take markers. Each published list adds one marker per item and
 * then zooms the map to fit them.
 */
package com.sollaren.customappbuilder.ui.activity

import android.os.Bundle
import android.view.MenuItem

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.models.LocationHistoryItem
import com.sollaren.customappbuilder.ui.viewmodel.LocationHistoryViewModel
import com.sollaren.customappbuilder.ui.viewmodel.LocationHistoryViewModelFactory
import com.sollaren.customappbuilder.utilities.Utilities
import com.sollaren.federal.R

import org.joda.time.DateTime

class LocationHistoryActivity: BaseActionBarActivity(), MapManager.Listener {

    private lateinit var mapManager: MapManager
    private lateinit var locationHistoryViewModel: LocationHistoryViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_location_history)

        Utilities.setTheme(this)
        Utilities.setTitle(this, getString(R.string.location_history))

        // The view model comes from ViewModelProvider, so it outlives configuration changes of
        // this activity.
        val viewModelFactory = LocationHistoryViewModelFactory(applicationContext, DataAccess.getInstance())
        locationHistoryViewModel = ViewModelProvider(this, viewModelFactory).get(LocationHistoryViewModel::class.java)
        locationHistoryViewModel.history.observe(this, Observer { locationHistory ->
            populateMapWithLocationMarkers(locationHistory)
        })
        mapManager =
            MapManager(
                this,
                R.id.locationHistoryMap,
                this
            )

    }

    /**
     * Starts reading the history only now, so the mapReady check in the observer normally passes.
     */
    override fun onMapReady() {
        locationHistoryViewModel.launchReadLocationHistory()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun populateMapWithLocationMarkers(locationHistory: List<LocationHistoryItem>) {
        // A list that arrives before the map is ready, or an empty one, adds nothing and is not
        // kept for later.
        if (mapManager.mapReady && locationHistory.isNotEmpty()) {
            locationHistory.forEach { historyItem ->
                mapManager.addMarker(historyItem.latitude, historyItem.longitude)
            }
            mapManager.zoomToMarkers()
            val count = locationHistory.size
            // Logs the count and the timestamps of the first and last items in list order.
            Log.debug("populateMapWithLocationMarkers(): Count={}, Min Ts={}, Max Ts={}", count, if (count > 0) DateTime(locationHistory[0].timestamp) else "", if (count > 0) DateTime(locationHistory[count - 1].timestamp) else "")
        }
    }
}
