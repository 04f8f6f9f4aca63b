/*
 * Shows one order's read-only details in a RecyclerView. The first row is a summary, followed by
 * collapsible sections, each a header row above its field rows. The input list is flat and never
 * changes. dataHeaders indexes its headers so that adjustPosition can skip the fields of collapsed
 * sections when turning a visible position into a data index, and computeItemCount sizes the
 * visible list from the same expanded flags. Tapping a header flips its flag, recomputes the
 * cached count and notifies the inserted or removed range, so these three must change together.
 * The summary row binds a map, a dialer link and a navigation link, and recycled holders drop
 * their listeners and map.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sollaren.customappbuilder.models.OrderReadItem
import com.sollaren.customappbuilder.models.OrderReadItemRowType
import com.sollaren.customappbuilder.ui.viewmodel.OrderReadViewModel
import com.sollaren.customappbuilder.utilities.ExtAppsManager
import com.sollaren.customappbuilder.utilities.Utilities
import com.sollaren.federal.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The code expects data[0] to be the TopSection and each header's fields to follow it directly,
 * with no field before the first header. A header's position is compared as an index into data.
 */
class CustomOrderReadAdapter(
    val context: Context,
    private val orderReadViewModel: OrderReadViewModel,
    private val data: List<OrderReadItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), RecyclerView.RecyclerListener {

    companion object {
        private val Log: Logger = LoggerFactory.getLogger(CustomOrderReadAdapter::class.java)
    }

    /**
     * Filled once in data order. adjustPosition depends on that order, because each shift it makes
     * is checked against later headers.
     */
    private var dataHeaders = mutableListOf<OrderReadItem.Header>()

    init {
        for (item in data) {
            if (item.rowType == OrderReadItemRowType.Header) {
                dataHeaders.add(item as OrderReadItem.Header)
            }
        }
    }

    /**
     * Throws ClassCastException if data[0] is not the TopSection. Only row 0 is rebound, which
     * always shows data[0] because adjustPosition leaves 0 unchanged.
     */
    fun updateOrderStatusLabel(orderStatusLabel: String) {
        (data[0] as OrderReadItem.TopSection).data.statusName = orderStatusLabel
        notifyItemChanged(0)
    }

    /**
     * Declared after the init block because Kotlin runs property initializers and init blocks in
     * declaration order. Placed above it, dataHeaders would still be empty and the count would be
     * 1.
     */
    private var itemCount = computeItemCount()

    /**
     * Maps a visible row to a data index by adding the field count of each collapsed header
     * already passed. Example: data is Top, H1 (position 1, 2 fields), F, F, H2 (position 4, 1
     * field), F. With H1 collapsed, visible 2 becomes 2+2=4, which is H2. Visible 3 becomes 5, and
     * since 5 > 4 and H2 is expanded, it stays 5.
     */
    private fun adjustPosition(position: Int): Int {
        var adjustedPosition = position
        for (header in dataHeaders) {
            if (!header.expanded && adjustedPosition > header.position) {
                adjustedPosition += header.fieldCount
            }
        }
        return adjustedPosition
    }

    /**
     * Each expanded header counts itself plus its fields, and each collapsed header counts only
     * itself. Example: one expanded header with 3 fields and one collapsed header with 2 fields
     * give 4 + 1, plus 1 for the top row, which is 6.
     */
    private fun computeItemCount(): Int {
        var total = 0
        for (header in dataHeaders) {
            val count = if (header.expanded) header.fieldCount + 1 else 1
            total += count
        }
        total += 1 // add the one for the Top Section to the count
        return total
    }

    private fun getItem(position: Int): OrderReadItem {
        return data[adjustPosition(position)]
    }

    override fun getItemCount() = itemCount

    /**
     * The enum ordinal serves as the view type, and onCreateViewHolder reverses it with
     * values()[viewType].
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).rowType.ordinal
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        if (item is OrderReadItem.TopSection) {
            (holder as TopSectionViewHolder).bind(item)
        } else if (item is OrderReadItem.Header) {
            (holder as HeaderViewHolder).bind(item)
        } else if (item is OrderReadItem.Field) {
            (holder as FieldViewHolder).bind(item)
        }
    }

    /**
     * The when is exhaustive over the row types, so any new OrderReadItemRowType needs a branch
     * here and a holder cast in onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val rowType = OrderReadItemRowType.values()[viewType]

        return when (rowType) {
            OrderReadItemRowType.TopSection -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.order_read_top_section, parent, false)
                TopSectionViewHolder(view)
            }
            OrderReadItemRowType.Header -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.order_read_header, parent, false)
                HeaderViewHolder(view)
            }
            OrderReadItemRowType.Field -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.order_read_field, parent, false)
                FieldViewHolder(view)
            }
        }
    }

    /**
     * Field holders set no listeners, so only the top-section and header holders need clearing.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is TopSectionViewHolder) {
            (holder as TopSectionViewHolder).clear()
        } else if (holder is HeaderViewHolder) {
            (holder as HeaderViewHolder).clear()
        }
    }

    inner class TopSectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val view: View = view

        private val topDivider: FrameLayout = view.findViewById(R.id.orderReadTopDivider)
        private val clientName: TextView = view.findViewById(R.id.orderReadClientName)
        private val serviceType: TextView = view.findViewById(R.id.orderReadServiceType)

        private val timeLabel: TextView = view.findViewById(R.id.orderReadTimesLabel)
        private val startEndTime: TextView = view.findViewById(R.id.orderReadStartEndTime)

        private val contactLabel: TextView = view.findViewById(R.id.orderReadContactLabel)
        private val contactName: TextView = view.findViewById(R.id.orderReadContactName)
        private val contactPhone: TextView = view.findViewById(R.id.orderReadContactPhone)

        private val address: TextView = view.findViewById(R.id.orderReadAddress)
        private val status: TextView = view.findViewById(R.id.orderReadOrderStatus)

        private val referenceNumberLabel: TextView = view.findViewById(R.id.orderReadReferenceNumberLabel)
        private val referenceNumber: TextView = view.findViewById(R.id.orderReadReferenceNumber)

        private val orderNumber: TextView = view.findViewById(R.id.orderReadOrderNumber)

        private val mapView: MapView = view.findViewById(R.id.orderReadMap)
        /**
         * Assigned only when the async map callback fires, so it stays null until then and after
         * clear().
         */
        var map: GoogleMap? = null

        /**
         * Returns false without touching the MapView when the coordinates are invalid, so bind can
         * hide it. Otherwise the map is created on every bind and configured once it is ready.
         */
        private fun initMap(topSection: OrderReadItem.TopSection): Boolean {
            if (topSection.data.isLatLonValid) {
                mapView.onCreate(null)
                mapView.getMapAsync(object : OnMapReadyCallback {
                    override fun onMapReady(googleMap: GoogleMap) {
                        map = googleMap
                        // Pads the top by 40dp, converted to pixels for this context.
                        googleMap.setPadding(
                            0,
                            Utilities.convertDpToPixels(40f, context),
                            0,
                            0
                        )
                        MapsInitializer.initialize(context)
                        val coordinate = LatLng(topSection.data.latitude, topSection.data.longitude)
                        val cp =
                            CameraPosition.Builder()
                        cp.target(coordinate)
                        // Centers the camera on the order's coordinate at zoom 16, then adds a
                        // default marker titled with the client name.
                        cp.zoom(16f)
                        val cu = CameraUpdateFactory.newCameraPosition(cp.build())
                        googleMap.moveCamera(cu)
                        val markerOptions =
                            MarkerOptions()
                        markerOptions.title(topSection.data.clientName)
                        markerOptions.position(coordinate)
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker())
                        googleMap.addMarker(markerOptions)
                    }
                })
                return true
            }
            return false
        }

        fun launchNavigationMap(topSection: OrderReadItem.TopSection) {
            ExtAppsManager.launchNavigationMap(
                context,
                topSection.data.latitude,
                topSection.data.longitude
            )
        }

        fun launchPhoneDialer(topSection: OrderReadItem.TopSection) {
            // With a null number nothing is launched.
            topSection.data.phoneNumber?.let {
                ExtAppsManager.launchPhoneDialer(context, it)
            }
        }

        fun bind(topSection: OrderReadItem.TopSection) {
            topDivider.setBackgroundColor(Utilities.adjustAccentColor(topSection.data.accentColor))
            clientName.setText(topSection.data.clientName)

            status.setText(topSection.data.statusName)
            orderNumber.setText(topSection.data.orderNumber)

            serviceType.setText(topSection.data.serviceType)

            // A false result means there is no usable location, so the map takes no space in the
            // layout.
            if (!initMap(topSection)) {
                mapView.setVisibility(View.GONE)
            }

            // The label and value are hidden or shown together, so a recycled holder never keeps a
            // label without its value.
            if (topSection.data.referenceNumber.isNullOrEmpty()) {
                referenceNumberLabel.setVisibility(View.GONE)
                referenceNumber.setVisibility(View.GONE)
            } else {
                referenceNumberLabel.setVisibility(View.VISIBLE)
                referenceNumber.setVisibility(View.VISIBLE)
                referenceNumber.setText(topSection.data.referenceNumber)
            }

            // The contact label is hidden only when both the name and the phone are missing.
            if (topSection.data.contactName.isNullOrEmpty() && topSection.data.phoneNumber.isNullOrEmpty()) {
                contactLabel.setVisibility(View.GONE)
            }

            if (topSection.data.contactName.isNullOrEmpty()) {
                contactName.setVisibility(View.GONE)
            } else {
                contactName.setText(topSection.data.contactName)
            }

            if (topSection.data.phoneNumber.isNullOrEmpty()) {
                contactPhone.setVisibility(View.GONE)
            } else {
                contactPhone.setText(topSection.data.phoneNumber)
                // The listener captures this topSection, and clear() removes it when the holder is
                // recycled.
                contactPhone.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        launchPhoneDialer(topSection)
                    }
                })
            }

            // An address is tappable and link-colored only when it is present and the coordinates
            // are valid. In every other case the listener is reset to null, so a recycled view
            // never navigates for an earlier order.
            if (topSection.data.address.isNullOrEmpty()) {
                address.setText(context.getString(R.string.no_address))
                address.setTextColor(context.getColor(R.color.order_read_text))
                address.setOnClickListener(null)
            } else {
                address.setText(topSection.data.address)
                if (topSection.data.isLatLonValid) {
                    address.setTextColor(context.getColor(R.color.order_read_link))
                    address.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            launchNavigationMap(topSection)
                        }
                    })
                } else {
                    address.setTextColor(context.getColor(R.color.order_read_text))
                    address.setOnClickListener(null)
                }
            }

            // legacyTime selects a date label instead of the start-and-end label. The same
            // startEndTime text is shown in both cases.
            if (topSection.data.legacyTime) {
                timeLabel.setText(context.getString(R.string.order_date))
            } else {
                timeLabel.setText(context.getString(R.string.order_start_and_end_time))
            }
            startEndTime.setText(topSection.data.startEndTime)
        }

        /**
         * Clears the map and drops the reference, and removes both click listeners set in bind.
         */
        fun clear() {
            map?.clear()
            map?.setMapType(0)
            map = null
            contactPhone.setOnClickListener(null)
            address.setOnClickListener(null)
        }
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private val view: View = view
        private val headerCaption: TextView = view.findViewById(R.id.orderReadHeaderCaption)
        private val expandIcon: ImageView = view.findViewById(R.id.orderReadExpandIcon)

        fun bind(header: OrderReadItem.Header) {
            headerCaption.setText(header.caption)
            // The bound Header is kept in the caption's tag so onClick can reach the same object
            // and flip its flag in place, which adjustPosition and computeItemCount read.
            headerCaption.setTag(header)
            expandIcon.setImageResource(if (header.expanded) R.drawable.ic_collapse else R.drawable.ic_expand)
            view.setOnClickListener(this)
        }

        fun clear() {
            view.setOnClickListener(null)
        }

        override fun onClick(view: View) {
            val header = headerCaption.tag as OrderReadItem.Header
            // The flag must flip before the count is recomputed and the range notified. Both read
            // expanded, and RecyclerView checks getItemCount against the notified change.
            header.expanded = !header.expanded
            expandIcon.setImageResource(if (header.expanded) R.drawable.ic_collapse else R.drawable.ic_expand)
            itemCount = computeItemCount()
            // The section's fields sit directly below the header. Example: a header at row 2 with
            // 3 fields inserts or removes rows 3 to 5.
            val firstPosition = adapterPosition + 1
            if (header.expanded) {
                notifyItemRangeInserted(firstPosition, header.fieldCount)
            } else {
                notifyItemRangeRemoved(firstPosition, header.fieldCount)
            }
        }
    }

    inner class FieldViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val fieldCaption: TextView = view.findViewById(R.id.orderReadFieldCaption)
        private val fieldValue: TextView = view.findViewById(R.id.orderReadFieldValue)

        /**
         * Fields need no recycling cleanup because bind only sets text.
         */
        fun bind(field: OrderReadItem.Field) {
            fieldCaption.setText(field.caption)
            fieldValue.setText(field.value)
        }
    }
}
