/*
 * Shows one order's details as a scrolling list with a bottom navigation bar, driven by an
 * OrderReadViewModel that this fragment owns. The host activity is cast to OrderActivityListener
 * in onAttach and handed to the view model in onCreate, which works because attachment always
 * comes before creation in the fragment lifecycle. Once the view exists, the fragment observes the
 * order items and form availability, then asks the view model to load the order whose id came in
 * through newInstance. Menu taps and status updates from the activity are passed back into the
 * view model and the current adapter.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.ui.ids.ViewIds

import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.models.OrderStatus
import com.sollaren.customappbuilder.ui.activity.OrderActivityListener
import com.sollaren.customappbuilder.ui.adapter.CustomOrderReadAdapter
import com.sollaren.customappbuilder.ui.view.FormFieldDataFormatter
import com.sollaren.customappbuilder.ui.viewmodel.OrderReadViewModel
import com.sollaren.customappbuilder.ui.viewmodel.OrderReadViewModelFactory
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper
import com.sollaren.federal.R
import com.google.android.material.bottomnavigation.BottomNavigationView

class NewOrderReadFragment : BaseFragment(),
    BottomNavigationView.OnNavigationItemSelectedListener {

    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.NewOrderReadFragment"

        /**
         * Bundle key for the order job id, written by newInstance and read back in onViewCreated.
         */
        private const val ORDER_JOB_ID = "order_job_id"

        @JvmStatic
        fun newInstance(orderJobId: Long): NewOrderReadFragment {
            val args = bundleOf(ORDER_JOB_ID to orderJobId)
            val fragment = NewOrderReadFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var adapter: CustomOrderReadAdapter

    private lateinit var orderReadViewModel: OrderReadViewModel

    private lateinit var listener: OrderActivityListener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host activity does not implement OrderActivityListener.
        listener = context as OrderActivityListener
    }

    private fun createViewModel(): OrderReadViewModel {
        val context = requireContext()
        val viewModelFactory = OrderReadViewModelFactory(
            context.applicationContext,
            DataAccess.getInstance(),
            FormFieldDataFormatter.getInstance(context),
            DateTimeFormatHelper.getShortDateTimeFormatter(context)
        )
        // The view model is scoped to this fragment, so the factory builds it only when no
        // instance exists yet in this fragment's store, and it survives configuration changes.
        return ViewModelProvider(this, viewModelFactory).get(OrderReadViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orderReadViewModel = createViewModel()
        // listener is already set here because onAttach runs before onCreate.
        orderReadViewModel.setListener(listener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_new_order_read, container, false)
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        return when(menuItem.itemId) {
            // The Continue form and status items are never visible together, because
            // setBottomNavBarButtonVisibility shows exactly one of them.
            R.id.orderReadContinueFormMenuItem -> {
                orderReadViewModel.continueForm()
                true
            }
            R.id.orderReadStatusMenuItem -> {
                orderReadViewModel.pressStatusButton()
                true
            }
            else -> false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerLayoutManager = LinearLayoutManager(requireContext())

        val mainRecycler = requireView().findViewById<RecyclerView>(ViewIds.fragmentNewOrderReadList)

        // False tells RecyclerView that content changes may change the list's size, so it measures
        // again when items change.
        mainRecycler.setHasFixedSize(false)

        mainRecycler.layoutManager = recyclerLayoutManager

        val divider = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)

        // If the divider drawable cannot be loaded, the decoration keeps its default drawable.
        ContextCompat.getDrawable(requireContext(), R.drawable.list_row_divider)?.let {
            divider.setDrawable(it)
        }

        mainRecycler.addItemDecoration(divider)

        // Each emitted list replaces the adapter outright rather than updating the old one. The
        // adapter gets the view model so rows can call back into it, and it is also registered to
        // hear when views are recycled.
        orderReadViewModel.orderItems.observe(viewLifecycleOwner, Observer { list ->
            adapter = CustomOrderReadAdapter(requireContext(), orderReadViewModel, list)
            mainRecycler.adapter = adapter
            mainRecycler.setRecyclerListener(adapter)
        })

        orderReadViewModel.formDataAvailable.observe(viewLifecycleOwner, Observer { formDataAvailable ->
            setBottomNavBarButtonVisibility(formDataAvailable)
        })

        // Loading starts only after both observers are attached. newInstance always stores the id,
        // so getLong finds a real value rather than its 0 default.
        arguments?.let { args ->
            val jobId = args.getLong(ORDER_JOB_ID)
            orderReadViewModel.loadOrderDetails(jobId)
        }
    }

    /**
     * Shows Continue form when form data exists and the status button otherwise, and does nothing
     * once the view is gone. It also attaches this fragment as the item listener each time, so
     * menu taps are handled only after the first formDataAvailable emission.
     */
    fun setBottomNavBarButtonVisibility(formDataAvailable: Boolean) {
        val bottomNavBar = view?.findViewById<BottomNavigationView>(ViewIds.fragmentNewOrderReadBottomNavBar)
        if( bottomNavBar != null ) {
            bottomNavBar.menu.findItem(R.id.orderReadStatusMenuItem).isVisible = !formDataAvailable
            bottomNavBar.menu.findItem(R.id.orderReadContinueFormMenuItem).isVisible = formDataAvailable
            bottomNavBar.setOnNavigationItemSelectedListener(this)
        }
    }

    /**
     * Precondition: orderItems must have emitted at least once, because adapter is lateinit and is
     * assigned only in that observer; otherwise this throws. The label goes to both the view model
     * and the adapter, so the visible row changes without rebuilding the list.
     */
    fun updateOrderStatus(orderStatus: OrderStatus) {
        orderReadViewModel.setOrderStatusLabel(orderStatus.label)
        adapter.updateOrderStatusLabel(orderStatus.label)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
