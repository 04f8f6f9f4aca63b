package com.sollaren.customappbuilder.data;

import android.content.Context;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.BinaryUrlRequest;
import com.sollaren.customappbuilder.models.EventData;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormExtraInfo;
import com.sollaren.customappbuilder.models.LocationData;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.OrderBinaryUrlRequest;
import com.sollaren.customappbuilder.models.OrderExtraInfo;
import com.sollaren.customappbuilder.models.OrderFormData;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderJobStatusFormUpdateData;
import com.sollaren.customappbuilder.models.OrderJobStatusUpdate;
import com.sollaren.customappbuilder.models.OrderJobStatusUpdateData;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TransferExtraInfo;
import com.sollaren.customappbuilder.models.TransferForm;
import com.sollaren.customappbuilder.transport.TransportJobThread;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.HTMLGenerator;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queues outgoing events, forms, locations, messages and order updates as rows in the transport
 * table, and starts the transport job to send them. Multi-row submissions are written inside one
 * database transaction, so either all of their rows exist or none do.
 */
public class DataAccess implements IDataAccess {
    private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);
    private MessagesTable messagesTable;

    private List<ModuleUpdateAction> moduleUpdateActions = new ArrayList<ModuleUpdateAction>();

    private TransportTable transportTable;
    private Database userDatabase;
    private OrderDefinitionsTable orderDefinitionsTable;
    private OrderJobsTable orderJobsTable;
    private SubmissionHistoryTable submissionHistoryTable;


    @Override
    public ModuleUpdateAction startModuleUpdateAction() {
        // The head of the list is returned but not removed, so repeated calls return the same
        // action until it is taken off elsewhere. An empty list returns null and leaves the
        // in-progress flag unchanged.
        synchronized (moduleUpdateActions) {
            if (moduleUpdateActions.size() > 0) {
                moduleUpdateActionInProgress = true;
                return moduleUpdateActions.get(0);
            } else {
                return null;
            }
        }
    }




    /**
     * In the code here this flag is only ever set to true, and only while holding the
     * moduleUpdateActions lock.
     */
    private boolean moduleUpdateActionInProgress = false;

    @Override
    public void submitEventData(EventData eventData, boolean execute) {
        // The payload is always serialized as a JSON array, even for a single event.
        EventData[] eventDataSet = {eventData};
        Log.debug("Submit event: {}", eventData.toString());
        String message = BaseModel.getGson().toJson(eventDataSet, EventData[].class);
        transportTable.submitData("Event", 0, 0, message,
                11, 2, System.currentTimeMillis(), null, -1, 0);

        // Kick off the job thread immediately when requested
        if (execute) {
            TransportJobThread.getInstance().runJobThread();
        }
    }

    @Override
    public long submitFormData(Context context, com.sollaren.customappbuilder.models.Module module, Form form, FormData formData) {


        // Transfer forms are keyed by form status id and normal forms by form header id. This
        // value becomes the entity id on every transport row and on the history entry.
        long postDataId;
        // Use form status id from form data to link a transfer form together
        if (formData.isTransfer()) {
            postDataId = formData.getFormStatusId();
        } else {
            // Use form header id from form data to link a normal form together
            postDataId = formData.getFormHeaderId();
        }

        TransferForm transferForm = null;
        String moduleName = module.getName();
        if(formData.isTransfer()){
            // If no transfer form is found, the module name is kept and the page-trimming below is
            // given a null transfer form.
            transferForm = getTransferForm(formData.getFormHeaderId(), true);
            // The transfer form can have a different name than the containing module
            if (transferForm != null) {
                moduleName = transferForm.getName();
            }

            // Remove field values for form fields that are not visible at the next visible transfer point
            if(!formData.isTransferDeclineOrCancel()){
                int lastTransferPointPageNumber = TransferForm.getNextVisibleTransferPointPageNumber(form, formData, transferForm);

                // -1 means no visible transfer point was found, so all field values are kept.
                if(lastTransferPointPageNumber != -1){
                    formData.clearFieldValues(lastTransferPointPageNumber, form.getPages());
                }
            }
        }


        Log.debug("Submit form: name={}, formHeaderId={}, formStatusId={}, isTransfer={}, entityId={}",
                moduleName, formData.getFormHeaderId(), formData.getFormStatusId(), formData.isTransfer(),
                postDataId);

        // This runs before the HTML and JSON are built, so both are produced from formData after
        // the copy.
        copySectionFormItems(form, formData);

        String html = null;
        // Driver punch and driver helper punch modules get no HTML, and their history entry also
        // stores null JSON.
        if (formData != null && !module.usesDriverPunch() && !module.usesDriverHelperPunch()) {
            html = HTMLGenerator.generateHTML(context, moduleName, formData.getSubmitted().getTime(), form, formData, transferForm, postDataId);
        }

        // Remove the field values on decline/cancel
        if (formData.isTransferDeclineOrCancel()) {
            // This runs after the HTML is generated, so the history HTML still shows the values,
            // but the JSON sent does not. The binary id lists below are read after this point.
            formData.removeFieldValues();
            // Remove binary files for a decline/cancel too
            Utilities.deleteFolder(context, String.valueOf(formData.getFormHeaderId()));
        }

        // The code pairs type 1 with audio and type 0 with images, both here and in the wait mask.
        List<String> audioBinaryIds = formData.getBinaryIds(1);
        List<String> imageBinaryIds = formData.getBinaryIds(0);
        Log.debug("Form audio: {} - images: {}", audioBinaryIds.size(), imageBinaryIds.size());

        // One timestamp is shared by every row of this submission.
        long sendTimestamp = System.currentTimeMillis();

        // Only transfers set a task id (the form header id). It tags the file rows and the main
        // form row.
        String taskId = null;
        if (formData.isTransfer()) {
            taskId = String.valueOf(formData.getFormHeaderId());
        }
        long jobId = 0;
        // The transport rows, the history entry and the draft deletion commit together. If
        // anything throws, the draft is kept and nothing is queued.
        userDatabase.get().beginTransaction();
        try {
            long binaryWaitMask = 0;
            if (audioBinaryIds.size() > 0) {
                for (String binaryId : audioBinaryIds) {
                    transportTable.submitFile("Audio", formData.getCompanyModuleId(), postDataId, binaryId, 1, 0, sendTimestamp, taskId, 1);
                }
                BinaryUrlRequest audioUrlRequest = new BinaryUrlRequest();
                audioUrlRequest.setFormHeaderId(formData.getFormHeaderId());
                audioUrlRequest.setCreated(new DateTime(formData.getCreated()));
                audioUrlRequest.setIds(audioBinaryIds);
                transportTable.submitData("Audio URL Req", formData.getCompanyModuleId(), postDataId, audioUrlRequest.toJson(), 2, 2, sendTimestamp, null, 1, 0);
                // Each binary type present adds its bit to the mask carried by the main form row.
                binaryWaitMask |= binaryDataTypeToWaitMask(1);
            }
            if (imageBinaryIds.size() > 0) {
                for (String binaryId : imageBinaryIds) {
                    transportTable.submitFile("Image", formData.getCompanyModuleId(), postDataId, binaryId, 1, 0, sendTimestamp, taskId, 0);
                }
                BinaryUrlRequest imageUrlRequest = new BinaryUrlRequest();
                imageUrlRequest.setFormHeaderId(formData.getFormHeaderId());
                imageUrlRequest.setCreated(new DateTime(formData.getCreated()));
                imageUrlRequest.setIds(imageBinaryIds);
                transportTable.submitData("Image URL Req", formData.getCompanyModuleId(), postDataId, imageUrlRequest.toJson(), 2, 2, sendTimestamp, null, 0, 0);
                binaryWaitMask |= binaryDataTypeToWaitMask(0);
            }
            // A 0,0 position is dropped so it is not serialized with the form.
            if (formData.getCreatedAt() != null && Utilities.isZeroLatLon(formData.getCreatedAt().getLatitude(), formData.getCreatedAt().getLongitude())) {
                formData.setCreatedAt(null);
            }
            if (formData.getSubmittedAt() != null && Utilities.isZeroLatLon(formData.getSubmittedAt().getLatitude(), formData.getSubmittedAt().getLongitude())) {
                formData.setSubmittedAt(null);
            }
            String formValuesJson = formData.toJson(false);
            // The sixth argument depends only on whether the form has any audio or image. The
            // returned id is the main form row's job id.
            jobId = transportTable.submitData(moduleName, formData.getCompanyModuleId(), postDataId, formValuesJson, 0, (audioBinaryIds.size() <= 0 && imageBinaryIds.size() <= 0) ? 2 : 0, sendTimestamp, taskId, -1, binaryWaitMask);

            submissionHistoryTable.saveData(postDataId, formData.getCompanyModuleId(), moduleName, (!module.usesDriverPunch() && !module.usesDriverHelperPunch()) ? formValuesJson : null, html, "Pending", sendTimestamp, formData.isTransfer() ? ModuleType.FormRouting : ModuleType.Form, formData.isTransfer() ? TransferExtraInfo.create(context, transferForm, formData) : FormExtraInfo.fromForm(formData));

            // Deleted inside the transaction, so a failed submit leaves the saved draft in place.
            deleteSavedFormData(context, formData.getFormHeaderId(), false);
            deleteSectionFormItems(formData.getFormHeaderId());
            if (formData.isTransfer()) {
                markTransferFormDeleted(formData.getFormHeaderId(), true);
            }
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }

        // Started only after the commit, so the job never sees a partial submission.
        JobMgr.getInstance().startTransportJob();

        return jobId;
    }

    @Override
    public void submitLegacyTimekeepingEvents(Context context, long sessionId, TimekeepingModuleDefinition moduleDefinition) {
        Log.debug("Submit legacy timekeeping events - sessiond ID: {}", sessionId);
        // Every legacy event of the session is submitted in one outer transaction. Only a root
        // start event carries the start form and its form data.
        TimekeepingSession sessionStored = getTimekeepingSession(sessionId, true, false);

        userDatabase.get().beginTransaction();
        try {
            for (TimekeepingEvent event : sessionStored.getTimekeepingEvents()) {
                if (event.isLegacyEvent()) {
                    if (event.isRoot() && event.isStart()) {
                        submitTimekeepingEvent(context, event, moduleDefinition.findStatusDefinitionByStatusId(event.getStatusId()).getStartForm(), event.getFormData());
                    } else {
                        submitTimekeepingEvent(context, event, null, null);
                    }
                }
            }
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void submitLocationData(ArrayList<LocationData> locationDataArrayList) {
        StringBuilder sb = new StringBuilder();
        // The debug-safe strings are used only in the log. The JSON below is built from the full
        // objects.
        for (LocationData data : locationDataArrayList) {
            sb.append(data.toDebugSafeString());
        }
        Log.debug("String Submit location: {}", sb);
        // Serializes using the list's runtime class.
        String message = BaseModel.getGson().toJson(locationDataArrayList, locationDataArrayList.getClass());
        transportTable.submitData("Location", 0, 0, message,
                10, 2, System.currentTimeMillis(), null, -1, 0);
        // The job thread is run before the location history is updated.
        TransportJobThread.getInstance().runJobThread();
        // Update the location history
        updateLocationHistory(locationDataArrayList);
    }

    @Override
    public void submitMessage(Message message) {
        List<Message> messages = new ArrayList<>();
        messages.add(message);
        submitMessages(messages);
    }

    @Override
    public void submitMessages(List<Message> messages) {
        Log.debug("submitMessages(): {}", messages.size());
        userDatabase.get().beginTransaction();
        try {
            for (Message message : messages) {
                // -1 means the message has no id yet. An existing id is reused.
                if (message.getMessageId() == -1) {
                    message.setMessageId(getNewEntityId());
                }
                message.setMessageType(MessageType.Sent);
                message.setStatus("Pending");
                message.setError(null);
                // The flag passed to toDebugString differs between internal and other builds.
                if (BuildConfigUtils.isCabInternal()) {
                    Log.debug("submitMessages(): messageId: {} to: {}", message.getMessageId(), message.getRecipients().toDebugString(true));
                } else {
                    Log.debug("submitMessages(): messageId: {} to: {}", message.getMessageId(), message.getRecipients().toDebugString(false));
                }
                messagesTable.save(message);
            }
            String message = BaseModel.getGson().toJson(messages);
            // All messages go in one transport row keyed by the first message's id. An empty list
            // throws here, which rolls back the transaction.
            transportTable.submitData("Message", 0, messages.get(0).getMessageId(), message,
                    4, 2, System.currentTimeMillis(), null, -1, 0);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }

        JobMgr.getInstance().startTransportJob();
    }

    @Override
    public OrderJob submitOrderJobStatusFormUpdate(Context context, long orderJobId, int statusIndex, Form form, FormData formData) {
        Log.debug("submitOrderJobStatusFormUpdate(): orderJobId: {} statusIndex: {}", orderJobId, statusIndex);

        OrderJob orderJob = getOrderJob(orderJobId);

        List<OrderStatus> statuses = orderDefinitionsTable.getOrderStatusList(orderJob.getOrderDefinitionId());

        // Statuses are matched by their index value, not by their position in the list.
        OrderStatus status = null;
        for (OrderStatus curStatus : statuses) {
            if (curStatus.getIndex() == statusIndex) {
                status = curStatus;
                break;
            }
        }

        if (status == null) {
            // Thrown before anything is written or queued.
            throw new IllegalArgumentException("Could not find order status for index " + statusIndex);
        }

        // Only the in-memory job is updated here. The returned object carries the new status and
        // label.
        orderJob.setStatus(status.getIndex());
        orderJob.setStatusLabel(status.getLabel());

        OrderJobStatusFormUpdateData orderJobStatusFormData = new OrderJobStatusFormUpdateData();
        orderJobStatusFormData.setOrderId(orderJob.getOrderId());
        orderJobStatusFormData.setOrderJobId(orderJobId);
        // With no previous status update, the status id, index and start time are left unset.
        if (orderJob.getLastStatusUpdate() != null) {
            orderJobStatusFormData.setOrderJobStatusId(orderJob.getLastStatusUpdate().getOrderJobStatusId());
            orderJobStatusFormData.setStatusIndex(orderJob.getLastStatusUpdate().getStatus());
            orderJobStatusFormData.setStatusStartUTC(orderJob.getLastStatusUpdate().getStartTime().withZone(DateTimeZone.UTC));
        }
        orderJobStatusFormData.setStatusFormData(new OrderFormData(formData.getFieldValues()));

        // A fresh entity id keys the file rows, URL requests, update row, HTML and history entry.
        long jobId = getNewEntityId();

        copySectionFormItems(form, formData);

        // For example, the two resource strings are joined with a space to form "<status> <form>".
        String title = context.getResources().getString(R.string.status) + " " + context.getResources().getString(R.string.form);
        long now = System.currentTimeMillis();
        String html = HTMLGenerator.generateHTML(context, title, now, form, formData, null, jobId);

        List<String> audioBinaryIds = formData.getBinaryIds(1);
        List<String> imageBinaryIds = formData.getBinaryIds(0);

        long binaryWaitMask = 0;

        userDatabase.get().beginTransaction();

        try {
            if (audioBinaryIds.size() > 0) {
                for (String binaryId : audioBinaryIds) {
                    transportTable.submitFile("Order Job Audio", 0, jobId, binaryId, 25, 0, now, String.valueOf(orderJobId), 1);
                }
                OrderBinaryUrlRequest audioUrlRequest = new OrderBinaryUrlRequest();
                audioUrlRequest.setOrderId(orderJob.getOrderId());
                audioUrlRequest.setOrderJobId(orderJobId);
                // The order's created date is used for both fields when present. Otherwise the
                // created time is the submit time in UTC.
                if (orderJob.getCreatedDate() != null) {
                    // Use the order's created date when available
                    audioUrlRequest.setOrderCreated(orderJob.getCreatedDate().withZone(DateTimeZone.UTC));
                    audioUrlRequest.setCreated(audioUrlRequest.getOrderCreated());
                } else {
                    audioUrlRequest.setCreated(new DateTime(now).withZone(DateTimeZone.UTC));
                }
                audioUrlRequest.setIds(audioBinaryIds);
                transportTable.submitData("Order Job Audio URL Req", 0, jobId, audioUrlRequest.toJson(), 26, 2, now, null, 1, 0);
                binaryWaitMask |= binaryDataTypeToWaitMask(1);
            }
            if (imageBinaryIds.size() > 0) {
                for (String binaryId : imageBinaryIds) {
                    transportTable.submitFile("Order Job Image", 0, jobId, binaryId, 25, 0, now, String.valueOf(orderJobId), 0);
                }
                OrderBinaryUrlRequest imageUrlRequest = new OrderBinaryUrlRequest();
                imageUrlRequest.setOrderId(orderJob.getOrderId());
                imageUrlRequest.setOrderJobId(orderJobId);
                if (orderJob.getCreatedDate() != null) {
                    // Use the order's created date when available
                    imageUrlRequest.setOrderCreated(orderJob.getCreatedDate().withZone(DateTimeZone.UTC));
                    imageUrlRequest.setCreated(imageUrlRequest.getOrderCreated());
                } else {
                    imageUrlRequest.setCreated(new DateTime(now).withZone(DateTimeZone.UTC));
                }
                imageUrlRequest.setIds(imageBinaryIds);
                transportTable.submitData("Order Job Image URL Req", 0, jobId, imageUrlRequest.toJson(), 26, 2, now, null, 0, 0);
                binaryWaitMask |= binaryDataTypeToWaitMask(0);
            }

            String orderJobStatusFormUpdateDataJson = orderJobStatusFormData.toJson();
            // The order job id is given as the task id only when binaries exist, so it links the
            // update to its file rows.
            transportTable.submitData("Order Job Status Form Update", 0, jobId, orderJobStatusFormUpdateDataJson, 24, (audioBinaryIds.size() <= 0 && imageBinaryIds.size() <= 0) ? 2 : 0, now, (audioBinaryIds.size() > 0 || imageBinaryIds.size() > 0) ? String.valueOf(orderJob.getOrderJobId()) : null, -1, binaryWaitMask);

            submissionHistoryTable.saveData(jobId, 0, title, orderJobStatusFormUpdateDataJson, html, "Pending", now, ModuleType.Dispatching, OrderExtraInfo.fromOrderJob(orderJob, true));

            // Clear the form data in the order job and delete its section fields
            orderJobsTable.clearFormData(orderJobId);
            deleteSectionFormItems(orderJobId);

            // Delete the order job if its status is final
            if (orderJob.statusIsFinal()) {
                orderJobsTable.updateDeleted(orderJobId, true);
            }

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }

        JobMgr.getInstance().startTransportJob();

        return orderJob;
    }

    @Override
    public void submitOrderJobStatusUpdate(Context context, long orderJobId, OrderStatus status) {
        Log.debug("submitOrderJobStatusUpdate(): orderJobId: {} status: {} isFinal: {}", orderJobId, status.getLabel(), status.isFinalStatus());

        OrderJob orderJob = getOrderJob(orderJobId);

        // One instant is used for the status start time, the transport timestamp and the history
        // time.
        DateTime now = new DateTime();

        OrderJobStatusUpdateData statusData = new OrderJobStatusUpdateData();
        statusData.setOrderId(orderJob.getOrderId());
        statusData.setOrderJobId(orderJob.getOrderJobId());
        statusData.setStatus(status.getIndex());
        // This new id serves as the order job status id, the transport entity id and the history
        // key.
        long orderStatusId = getNewEntityId();
        statusData.setOrderJobStatusId(orderStatusId);
        statusData.setStartTime(now);
        statusData.setPosition(LocationMgr.INSTANCE.getLastKnownModelPosition(context));

        // Set before OrderExtraInfo is built, so the history entry shows the new label.
        orderJob.setStatusLabel(status.getLabel());

        OrderJobStatusUpdate statusUpdate = new OrderJobStatusUpdate();
        statusUpdate.setOrderJobStatusId(statusData.getOrderJobStatusId());
        statusUpdate.setStatus(status.getIndex());
        statusUpdate.setStartTime(now);

        String statusDataJson = statusData.toJson();

        userDatabase.get().beginTransaction();
        try {
            transportTable.submitData("Order Job Status Update Data", 0, statusData.getOrderJobStatusId(), statusDataJson, 23, 2, now.getMillis(), null, -1, 0);

            submissionHistoryTable.saveData(statusData.getOrderJobStatusId(), 0, context.getResources().getString(R.string.status), statusDataJson, null, "Pending", now.getMillis(), ModuleType.Dispatching, OrderExtraInfo.fromOrderJob(orderJob, false));

            // Updated in the same transaction as the queued row, so the local status and the
            // queued update commit together.
            orderJobsTable.updateStatus(orderJobId, status, statusUpdate);

            // Delete the order job immediately if it has a final status and there
            // is no status form
            if (status.isFinalStatus() && status.getForm() == null) {
                orderJobsTable.updateDeleted(orderJobId, true);
            }

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }

        JobMgr.getInstance().startTransportJob();
    }
}
