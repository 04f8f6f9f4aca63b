/*
 * Loads one order job and turns it into a flat list of items for a read-only order screen. The
 * list holds a top summary, then optional service-details and client-details groups, each led by a
 * header. loadOrderDetails starts a coroutine that reads the accent color, order job, order form
 * and client custom-field definitions on the IO dispatcher and builds items on the Default
 * dispatcher. It then publishes orderItems and formDataAvailable from the main thread. setListener
 * must be called before continueForm or pressStatusButton, and a load must finish before those and
 * setOrderStatusLabel, since they read lateinit fields.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import android.annotation.SuppressLint
import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.FieldControlType
import com.sollaren.customappbuilder.models.Form
import com.sollaren.customappbuilder.models.FormData
import com.sollaren.customappbuilder.models.FormField
import com.sollaren.customappbuilder.models.FormFieldData
import com.sollaren.customappbuilder.models.FormPage
import com.sollaren.customappbuilder.models.OrderJob
import com.sollaren.customappbuilder.models.OrderReadItem
import com.sollaren.customappbuilder.models.OrderReadTopSectionValues
import com.sollaren.customappbuilder.ui.activity.OrderActivityListener
import com.sollaren.customappbuilder.ui.view.FormFieldDataFormatter
import com.sollaren.federal.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.joda.time.format.DateTimeFormatter
import org.slf4j.LoggerFactory

/**
 * The held Context is only used to read string resources for the date range and the header labels.
 */
@SuppressLint("StaticFieldLeak")
class OrderReadViewModel(
        private val context: Context,
        val dataAccess: IDataAccess,
        private val fieldDataFormatter: FormFieldDataFormatter,
        private val dateTimeFormatter: DateTimeFormatter
) : ViewModel() {

    companion object {
        private val logger = LoggerFactory.getLogger(OrderReadViewModel::class.java)
    }

    /**
     * Assigned only by readOrderDetails, so reading it before the first load finishes throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var orderJob: OrderJob
    private lateinit var listener: OrderActivityListener

    private val mutableOrderItems = MutableLiveData<List<OrderReadItem>>()
    val orderItems = mutableOrderItems as LiveData<List<OrderReadItem>>

    private val mutableFormDataAvailable = MutableLiveData<Boolean>()
    val formDataAvailable = mutableFormDataAvailable as LiveData<Boolean>

    /**
     * Reads only the first page's fields and returns an empty list when there are no pages or no
     * values. With buildSections true, it first prepares the form against the new FormData: it
     * sets the data, creates missing entries and initializes calculated and conditional values.
     * calcFields is passed through unchanged to the formatter.
     */
    private fun buildFormItems(form: Form, formData: List<FormFieldData>, buildSections: Boolean, calcFields: Boolean): List<OrderReadItem> {
        val newItems = mutableListOf<OrderReadItem>()
        if (form.pages.isNullOrEmpty() || formData.isEmpty()) {
            return newItems
        }
        val newFormData = FormData()
        newFormData.fieldValues.addAll(formData)

        if (buildSections) {
            form.buildCalculations()
            form.setFormData(newFormData)
            form.createFormFieldDataIfNotExists()
            form.initCalcCondFieldValues()
        }

        for (field in form.getFirstPageFields()) {
            // The lookup always uses page 1, which matches the page index buildFieldItems assigns.
            // Fields with no stored value are dropped.
            val firstFieldData = newFormData.findFieldValue(1, field.index) ?: continue

            if (firstFieldData.isHidden) {
                continue
            }

            // Labels carry no value, so they appear with empty text, and they are not subject to
            // the emptiness check below.
            if (field.controlType == FieldControlType.Label) {
                newItems.add(OrderReadItem.Field(field.getCaption(), ""))
                continue
            }

            if (!firstFieldData.isEmpty()) {
                newItems.add(OrderReadItem.Field(field.getCaption(), fieldDataFormatter.getFormattedValue(field, firstFieldData, null, calcFields)))
            }
        }
        return newItems
    }

    /**
     * Wraps a bare field list in a one-page Form numbered 1, so client custom fields go through
     * the same path as order form fields.
     */
    private fun buildFieldItems(fields: List<FormField>, fieldValues: List<FormFieldData>, buildSections: Boolean, calcFields: Boolean): List<OrderReadItem> {
        val newFormPage = FormPage()
        newFormPage.index = 1
        newFormPage.fields = arrayListOf()
        newFormPage.fields.addAll(fields)

        val form = Form()
        form.pages = listOf(newFormPage)

        return buildFormItems(form, fieldValues, buildSections, calcFields)
    }

    /**
     * Without a startTime, the time text is the printed orderDate and the flag is true. With one,
     * it reads as the printed start, the to2 string, then the printed end, and the flag is false.
     */
    private fun buildTopSection(colorValue: String, orderJob: OrderJob): OrderReadTopSectionValues {
        return OrderReadTopSectionValues(
                colorValue,
                orderJob.client.name,
                orderJob.num,
                orderJob.externalId,
                orderJob.statusLabel,
                orderJob.client.address,
                orderJob.client.contactName,
                orderJob.client.phone,
                if (orderJob.startTime == null)
                    dateTimeFormatter.print(orderJob.orderDate)
                else
                    dateTimeFormatter.print(orderJob.startTime) + " " + context.resources.getString(R.string.to2) + " " + dateTimeFormatter.print(orderJob.endTime),
                orderJob.startTime == null,
                orderJob.type,
                orderJob.client.latitude,
                orderJob.client.longitude
        )
    }

    fun continueForm() {
        listener.onContinueFormButtonPressed(orderJob.orderJobId, orderJob.formDataStatusIndex)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun loadOrderDetails(orderJobId: Long) {
        viewModelScope.launch {
            readOrderDetails(orderJobId)
        }
    }

    /**
     * The steps run in sequence because orderJob must be loaded before its orderDefinitionId
     * selects the form and custom-field definitions.
     */
    private suspend fun readOrderDetails(orderJobId: Long) {
        val colorValue = withContext(Dispatchers.IO) { dataAccess.getAccentColor() }
        orderJob = withContext(Dispatchers.IO) {
            dataAccess.getOrderJob(orderJobId)
        }

        val orderForm = withContext(Dispatchers.IO) { dataAccess.getOrderForm(orderJob.orderDefinitionId) }
        val orderClientCustomFields = withContext(Dispatchers.IO) { dataAccess.getClientCustomFieldsDefinition(orderJob.orderDefinitionId) }

        // This runs back on the viewModelScope dispatcher after the IO call returns, which is why
        // setting value here is allowed.
        mutableFormDataAvailable.value = orderJob.hasFormData()

        val newTopSectionValue = withContext(Dispatchers.Default) { buildTopSection(colorValue, orderJob) }

        val newItems = mutableListOf<OrderReadItem>()
        newItems.add(OrderReadItem.TopSection(newTopSectionValue))

        if (orderForm != null) {
            val newFormFieldValues = orderJob.fieldValues
            if (newFormFieldValues != null) {
                // Order form values are built with form preparation and without calculation
                // formatting. The client fields below use the reverse settings.
                val formItems = withContext(Dispatchers.Default) { buildFormItems(orderForm, newFormFieldValues, true, false) }
                if (formItems.isNotEmpty()) {
                    // A group's header is added only when at least one item survived filtering.
                    // Its count is the number of items that follow it.
                    newItems.add(OrderReadItem.Header(context.getString(R.string.service_details), true, formItems.size))
                    newItems.addAll(formItems)
                }
            }
        }

        if (orderClientCustomFields != null) {
            val newCustomFields = orderJob.client.customFieldValues
            if (newCustomFields != null) {
                val customFieldItems = withContext(Dispatchers.Default) { buildFieldItems(orderClientCustomFields.fields, newCustomFields, false, true) }
                if (customFieldItems.isNotEmpty()) {
                    newItems.add(OrderReadItem.Header(context.getString(R.string.client_details), true, customFieldItems.size))
                    newItems.addAll(customFieldItems)
                }
            }
        }

        // Positions are assigned after every group is added, so each one equals the item's final
        // list index. For example, the top section is 0, a header is 1 and its first field is 2.
        for ((index, item) in newItems.withIndex()) {
            item.position = index
        }

        mutableOrderItems.value = newItems
    }

    fun setListener(listener: OrderActivityListener) {
        this.listener = listener
    }

    fun pressStatusButton() {
        listener.onStatusButtonPressed(orderJob.orderJobId)
    }

    /**
     * Only changes the in-memory job. orderItems is not rebuilt, so the shown top section keeps
     * the old label until the next load.
     */
    fun setOrderStatusLabel(orderStatusLabel: String) {
        orderJob.statusLabel = orderStatusLabel
    }
}
