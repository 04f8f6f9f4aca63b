package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.BinaryUrlItem;
import com.sollaren.customappbuilder.models.DebugUrlItem;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.GcmPushRegTemplate;
import com.sollaren.customappbuilder.models.MessageSubmitResponse;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.PushRegRequest;
import com.sollaren.customappbuilder.models.PushRegTemplate;
import com.sollaren.customappbuilder.models.TimekeepingBinaryUrlRequest;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingEventData;
import com.sollaren.customappbuilder.models.TimekeepingExtraInfo;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;
import com.sollaren.customappbuilder.models.TrackingSchedule;
import com.sollaren.customappbuilder.models.TrackingScheduleMode;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.transport.push.PushRegJob;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivity;
import com.sollaren.customappbuilder.ui.activity.TransferActivity;
import com.sollaren.customappbuilder.ui.fragment.TransferListFragment;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.utilities.HTMLGenerator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central data access for the user database. Writes that touch several tables run inside one
 * transaction on userDatabase, so they either all commit or none do.
 */
public class DataAccess
  implements IDataAccess
{
  private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);
  private final Object trackingScheduleSyncObj = new Object();
  private MessagesTable messagesTable;
  private ModuleTimekeepingTable moduleTimekeepingTable;
  private ModulesTable modulesTable;
  private PushRegTable pushRegTable;
  private SectionFormHeadersTable sectionFormHeadersTable;
  private SectionFormValuesTable sectionFormValuesTable;
  private SettingsTable settingsTable;
  private SubmissionHistoryTable submissionHistoryTable;
  private TimekeepingSession timekeepingSession;
  private TimekeepingTable timekeepingTable;
  private boolean trackingEnabled;
  private TrackingSchedule trackingSchedule;
  private TransportTable transportTable;
  private Database userDatabase;
  private UtilTable utilTable;
  
  @Override
  public void submitTimekeepingEvent(Context context, TimekeepingEvent event, Form form, FormData data)
  {
    FormData submittedData = data;
    Log.debug("Submit timekeeping event: {} time: {} isRoot: {} isPaid: {} isStart: {} isLegacy: {}", new Object[] { Long.valueOf(event.getSessionId()), event.getTimestamp().toString(), Boolean.valueOf(event.isRoot()), Boolean.valueOf(event.isPaid()), Boolean.valueOf(event.isStart()), Boolean.valueOf(event.isLegacyEvent()) });
    copySectionFormItems(form, data);
    com.sollaren.customappbuilder.models.Module module = this.modulesTable.getModule(event.getCompanyModuleId());
    TimekeepingStatusDefinition definition = getModuleTimekeeingDefinition(event.getCompanyModuleId(), event.getModuleVersion()).findStatusDefinitionByStatusId(event.getStatusId());
    String label;
    if (event.isStart())
      label = definition.getStartLabel(context);
    else
      label = definition.getEndLabel(context);
    String preview = null;
    if (data != null)
      preview = HTMLGenerator.generateHTML(context, label, event.getTimestamp().getMillis(), form, data, null, data.getFormHeaderId());
    event.setFormData(data);
    boolean hasPreview = false;
    event.setHasFormData(data != null);
    event.setFormPreview(preview);
    if (!TextUtils.isEmpty(preview))
      hasPreview = true;
    event.setHasFormPreview(hasPreview);
    if (event.getLocation() == null)
      event.setLocation(LocationMgr.INSTANCE.getLastKnownModelPosition(context));
    // This session is read before the new event is stored, so lastEvent is looked up without it;
    // the event's own id is excluded as well.
    TimekeepingSession session = getTimekeepingSession(event.getSessionId(), false, false);
    TimekeepingEvent lastEvent = session.getLastEvent(event.getStatusId(), event.getId());
    event.setStatus("Pending");
    if ((event.isLegacyEvent()) && (event.getFormData() != null))
      submittedData = event.getFormData();
    // Everything from here to the commit is atomic: the event row, the session durations, the
    // transport items, the history row and the section form cleanup.
    this.userDatabase.get().beginTransaction();
    TimekeepingSession updatedSession;
    try
    {
      long formHeaderId;
      if (submittedData != null)
        formHeaderId = submittedData.getFormHeaderId();
      else
        formHeaderId = getNewEntityId();
      event.setTransportEntityId(formHeaderId);
      // A root event uses the session id, a start event gets a fresh id, and an end event reuses
      // its start's id, so a start/end pair shares one submitted status id.
      if (event.isRoot())
      {
        event.setSubmittedStatusId(session.getSessionId());
      }
      else if (event.isStart())
      {
        event.setSubmittedStatusId(getNewEntityId());
      }
      else
      {
        // For an end event, lastEvent must exist; a null here fails before anything is committed.
        event.setSubmittedStatusId(lastEvent.getSubmittedStatusId());
      }
      if (!event.isLegacyEvent())
      {
        event.setId(this.timekeepingTable.addEvent(event));
      }
      else
      {
        this.timekeepingTable.updateIds(event);
      }
      // The session is read again after the insert or update so the durations include this event.
      updatedSession = getTimekeepingSession(event.getSessionId(), false, false);
      long rootDuration = updatedSession.getRootDuration();
      boolean active = updatedSession.isActive();
      TimekeepingEvent rootEvent = updatedSession.getRootEvent(true);
      TimekeepingTable rootTable = this.timekeepingTable;
      long rootEventId = rootEvent.getId();
      boolean rootEnded;
      // The root is marked ended exactly when the session is no longer active after this event.
      if (!active)
        rootEnded = true;
      else
        rootEnded = false;
      rootTable.updateDuration(rootEventId, rootDuration, rootEnded);
      TimekeepingEvent otherRootEvent = updatedSession.getRootEvent(false);
      if (otherRootEvent != null)
      {
        TimekeepingTable otherRootTable = this.timekeepingTable;
        long otherRootEventId = otherRootEvent.getId();
        boolean otherRootEnded;
        if (!active)
          otherRootEnded = true;
        else
          otherRootEnded = false;
        // The second root event gets the same duration and ended flag as the first one.
        otherRootTable.updateDuration(otherRootEventId, rootDuration, otherRootEnded);
      }
      long now = System.currentTimeMillis();
      List<String> audioIds = event.getBinaryIds(1);
      List<String> imageIds = event.getBinaryIds(0);
      // Each attachment kind sets its own bit: image is 1 and audio is 2, so an event with both
      // waits on mask 3.
      long waitMask = 0L;
      if (audioIds.size() > 0)
      {
        for (String audioId : audioIds)
          this.transportTable.submitFile("Timekeeping Form Audio", 0L, formHeaderId, audioId, event.isStart() ? 18 : 21, 0, now, null, 1);
        TimekeepingBinaryUrlRequest audioRequest = new TimekeepingBinaryUrlRequest();
        audioRequest.setRootSubmittedStatusId(updatedSession.getSessionId());
        audioRequest.setSubmittedStatusId(event.getSubmittedStatusId());
        if (event.isStart())
        {
          audioRequest.setSubmittedStartUTCDateTime(event.getTimestamp().withZone(DateTimeZone.UTC));
        }
        else
        {
          // An end event's URL request carries the start time of the matching earlier event, not
          // its own time.
          audioRequest.setSubmittedStartUTCDateTime(lastEvent.getTimestamp().withZone(DateTimeZone.UTC));
        }
        audioRequest.setIds(audioIds);
        this.transportTable.submitData("Timekeeping Audio URL Req", 0L, formHeaderId, audioRequest.toJson(), event.isStart() ? 19 : 22, 2, now, null, 1, 0L);
        // ORing with 0 leaves the audio bit alone, so waitMask is 2 here.
        waitMask = binaryDataTypeToWaitMask(1) | 0L;
      }
      if (imageIds.size() > 0)
      {
        for (String imageId : imageIds)
          this.transportTable.submitFile("Timekeeping Form Image", 0L, formHeaderId, imageId, event.isStart() ? 18 : 21, 0, now, null, 0);
        TimekeepingBinaryUrlRequest imageRequest = new TimekeepingBinaryUrlRequest();
        imageRequest.setRootSubmittedStatusId(updatedSession.getSessionId());
        imageRequest.setSubmittedStatusId(event.getSubmittedStatusId());
        if (event.isStart())
        {
          imageRequest.setSubmittedStartUTCDateTime(event.getTimestamp().withZone(DateTimeZone.UTC));
        }
        else
        {
          imageRequest.setSubmittedStartUTCDateTime(lastEvent.getTimestamp().withZone(DateTimeZone.UTC));
        }
        imageRequest.setIds(imageIds);
        this.transportTable.submitData("Timekeeping Image URL Req", 0L, formHeaderId, imageRequest.toJson(), event.isStart() ? 19 : 22, 2, now, null, 0, 0L);
        waitMask |= binaryDataTypeToWaitMask(0);
      }
      String eventJson = TimekeepingEventData.fromTimekeepingEvent(event, lastEvent).toJson();
      // The event waits for its binary URL requests when it has attachments
      this.transportTable.submitData("Timekeeping", updatedSession.getCompanyModuleId(), formHeaderId, eventJson, event.isStart() ? 17 : 20, audioIds.size() <= 0 && imageIds.size() <= 0 ? 2 : 0, now, null, -1, waitMask);
      this.submissionHistoryTable.saveData(formHeaderId, updatedSession.getCompanyModuleId(), label, eventJson, preview, "Pending", now, ModuleType.TimeKeeping, TimekeepingExtraInfo.create(event, rootDuration));
      // The timekeeping definition is removed only once the session has ended and at least one
      // other definition is left.
      if ((!updatedSession.isActive()) && (this.moduleTimekeepingTable.getCount() > 1))
        this.moduleTimekeepingTable.deleteTimekeepingDefinition(module.getCompanyModuleId(), module.getVersion(), false);
      if (submittedData != null)
        deleteSectionFormItems(submittedData.getFormHeaderId());
      this.userDatabase.get().setTransactionSuccessful();
    }
    finally
    {
      this.userDatabase.get().endTransaction();
    }
    // The transport job starts only after the commit, so it sees the new rows.
    JobMgr.getInstance().startTransportJob();
    // shouldBeTracking reads this cached session under the same lock.
    synchronized (this.trackingScheduleSyncObj)
    {
      this.timekeepingSession = updatedSession;
    }
    // The tracking decision can change with clock-in or clock-out, so it is checked again here.
    checkTrackingSchedule();
  }
  @Override
  public void unregisterPush()
  {
    String userId = getUserId();
    Log.debug("Unregister push: userId: {}", userId);
    this.pushRegTable.updateRegState(userId, System.currentTimeMillis(), 3);
    PushRegJob.startJob();
  }
  @Override
  public void updateLastSettingsRefreshAt()
  {
    long now = System.currentTimeMillis();
    Log.debug("Setting last setttings refresh at: {}", Long.valueOf(now));
    this.settingsTable.set("last_settings_refresh_at", now);
  }
  @Override
  public void updateMessageStatus(Context context, TransportItem item, MessageSubmitResponse[] responses)
  {
    this.userDatabase.get().beginTransaction();
    try
    {
      // State 5 deletes the transport record; that happens in the same transaction as the message
      // status updates.
      updateTransportState(context, item, 5, null, false);
      int count = responses.length;
      for (int index = 0; index < count; ++index)
      {
        MessageSubmitResponse response = responses[index];
        this.messagesTable.updateStatus(response.getMessageId(), response.getStatus(), response.getErrorDetails());
      }
      this.userDatabase.get().setTransactionSuccessful();
    }
    finally
    {
      this.userDatabase.get().endTransaction();
    }
  }
  @Override
  public void updatePushRegId(PushRegItem item, String pushRegId)
  {
    Log.debug("Update push reg Id: id: {} userId: {} pushRegId: {}", Long.valueOf(item.getId()), item.getUserId(), pushRegId);
    PushRegTemplate template = new PushRegTemplate();
    // These "$(...)" tokens are stored literally in the template. The collapse key is built from
    // the same tokens, giving "$(Type)+$(DeviceSN)+$(ModuleAction)+$(CompanyModuleId)".
    template.setPushType("$(Type)");
    template.setDeviceSN("$(DeviceSN)");
    template.setModuleAction("$(ModuleAction)");
    template.setModuleType("$(ModuleType)");
    template.setCompanyModuleId("$(CompanyModuleId)");
    GcmPushRegTemplate gcmTemplate = new GcmPushRegTemplate();
    gcmTemplate.setData(template);
    StringBuilder collapseKey = new StringBuilder();
    collapseKey.append(template.getPushType());
    collapseKey.append("+");
    collapseKey.append(template.getDeviceSN());
    collapseKey.append("+");
    collapseKey.append(template.getModuleAction());
    collapseKey.append("+");
    collapseKey.append(template.getCompanyModuleId());
    gcmTemplate.setCollapse_key(collapseKey.toString());
    // High priority is set only on API level 23 and above.
    if (Build.VERSION.SDK_INT >= 23)
      gcmTemplate.setPriority("high");
    PushRegRequest request = new PushRegRequest();
    request.setPnsHandle(this.utilTable.getString("gcm_reg_id"));
    request.setTemplate(gcmTemplate.toJson());
    this.pushRegTable.updateRegId(item.getId(), pushRegId, System.currentTimeMillis(), 2, request);
  }
  @Override
  public void updatePushRegIfAppWasUpdated()
  {
    int appVersionCode = getAppVersionCode();
    // This runs only after an app update and only from version code 552 onward. An existing
    // registration is expired, otherwise a new one is started.
    if ((appWasUpdated()) && (appVersionCode >= 552))
    {
      PushRegItem pushRegItem = this.pushRegTable.getByUserId(getUserId(), 4, false);
      if (pushRegItem != null)
      {
        Log.debug("updatePushRegIfAppWasUpdated(): App was updated({}), push reg exists - updating", Integer.valueOf(appVersionCode));
        expirePushRegId(pushRegItem);
      }
      else
      {
        Log.debug("updatePushRegIfAppWasUpdated(): App was updated({}), no push reg exists - registering", Integer.valueOf(appVersionCode));
        registerPush();
      }
    }
  }
  @Override
  public void updateTransportBinUrls(TransportItem item, BinaryUrlItem[] urlItems)
  {
    this.userDatabase.get().beginTransaction();
    try
    {
      long now = System.currentTimeMillis();
      for (BinaryUrlItem urlItem : urlItems)
      {
        // Expired URLs are only logged; they are still stored below.
        if (urlItem.checkExpirationDate())
          Log.error("URL is already expired - new expiration: {} URL: {}", urlItem.getExpiration(), urlItem.getUrl());
      }
      this.transportTable.updatBinaryUrls(urlItems, 2, now);
      // At least one form item must exist for the entity, because get(0) throws on an empty list.
      List formItems = this.transportTable.getByEntityIdAndDataType(item.getEntityId(), item.getFormDataType(), false);
      TransportItem formItem = (TransportItem)formItems.get(0);
      long waitMask = binaryDataTypeToWaitMask(item.getBinaryDataType());
      // This check sees the mask as stored before the call below clears this item's bits.
      if (formItem.isWaitMaskClear(waitMask))
        this.transportTable.updateState(formItem.getId(), 2, now);
      this.transportTable.updateWaitMaskBits(formItem.getId(), waitMask, false);
      // State 4 is written for the URL request item itself once its URLs are stored.
      this.transportTable.updateState(item.getId(), 4, now);
      this.userDatabase.get().setTransactionSuccessful();
    }
    finally
    {
      this.userDatabase.get().endTransaction();
    }
  }
  @Override
  public void updateTransportDebugUrl(TransportItem item, DebugUrlItem urlItem)
  {
    this.userDatabase.get().beginTransaction();
    try
    {
      if (urlItem.checkExpirationDate())
        Log.error("URL is already expired - new expiration: {} URL: {}", urlItem.getExpiration(), urlItem.getUrlForUploading());
      // The debug URL is written and the item's state updated in one transaction.
      this.transportTable.updatDebugUrl(item.getEntityId(), 8, urlItem, 2, System.currentTimeMillis());
      this.transportTable.updateState(item.getId(), 4, System.currentTimeMillis());
      this.userDatabase.get().setTransactionSuccessful();
    }
    finally
    {
      this.userDatabase.get().endTransaction();
    }
  }
  @Override
  public void updateTransportState(Context context, TransportItem item, int state, String statusCheckUrl, boolean notify)
  {
    updateTransportState(context, item, state, statusCheckUrl, notify, System.currentTimeMillis());
  }
  @Override
  public void updateTransportStatus(Context context, TransportItem item, String status, String errorDetails)
  {
    int dataType = item.getDataType();
    boolean transferFailed = false;
    boolean timekeepingFailed = false;
    long formHeaderId = -1L;
    FormData formData;
    // Only a failed item of data type 0 with this error counts as a failed transfer. If its data
    // is missing or does not parse, formHeaderId stays -1, so no form is marked deleted, but the
    // failure notification is still raised.
    if ((dataType == 0) && (status.equals("Failed")) && (errorDetails != null) && (errorDetails.contains("InvalidStatusSubmissionTimeTag")))
      if ((item.getData() != null) && (formData = BaseModel.fromJson(item.getData().toString(), FormData.class)) != null)
      {
        formHeaderId = formData.getFormHeaderId();
        transferFailed = true;
      }
      else
      {
        transferFailed = true;
      }
    this.userDatabase.get().beginTransaction();
    int newState;
    try
    {
      long now = System.currentTimeMillis();
      if (item.needsSubmissionHistoryUpdate())
      {
        this.submissionHistoryTable.updateStatus(item.getEntityId(), status, errorDetails, now);
        if (item.isTimekeepingDataType())
        {
          this.timekeepingTable.updateStatus(item.getEntityId(), status, errorDetails, now);
          if (status.equals("Failed"))
            timekeepingFailed = true;
        }
        else if ((transferFailed) && (formHeaderId != -1L))
        {
          markTransferFormDeleted(formHeaderId, false);
        }
      }
      // A null or intermediate status keeps the item at state 3. Only Completed or Failed finish
      // it with state 5, which removes the record.
      if ((status != null) && ((status.equals("Completed")) || (status.equals("Failed"))))
      {
        newState = 5;
      }
      else
      {
        newState = 3;
      }
      updateTransportState(context, item, newState, null, false, now);

      this.userDatabase.get().setTransactionSuccessful();
    }
    finally
    {
      this.userDatabase.get().endTransaction();
    }
    // The broadcast and the file cleanup happen after the commit.
    sendUpdateBroadcast(item.getDataType());
    if ((newState == 4) || (newState == 5))
      deleteBinaryFiles(context, item);
    // A timekeeping failure notification takes precedence over a transfer failure notification.
    if (timekeepingFailed)
    {
      TimekeepingActivity.createTimekeepingSubmissionFailedNotification(context, item.getCompanyModuleId());
    }
    else if (transferFailed)
    {
      // When the transfer list is on screen, it is refreshed through a broadcast instead of a
      // notification.
      if (!AppVisibilityMonitor.getInstance().isFragmentVisible(TransferListFragment.class))
      {
        TransferActivity.createTransferSubmissionFailedNotification(context, item.getCompanyModuleId());
      }
      else
      {
        Intent intent = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS");
        intent.putExtra("submission_failure", true);
        Broadcast.send(intent);
      }
    }
  }
  /**
   * Returns 0 to track. 1 means clocked out or on unpaid break, 2 means the schedule is inactive,
   * 3 means there is no usable logged-in session, and 4 means tracking is disabled.
   */
  private int shouldBeTracking(DateTime time)
  {
    String reason = "";
    int result = 0;
    if (!isUserDatabaseOpen())
    {
      reason = "User database not open";
      result = 3;
    }
    else if (!isLoggedIn())
    {
      reason = "User not logged in";
      result = 3;
    }
    else if (isLoggingOut())
    {
      reason = "User is logging out";
      result = 3;
    }
    else if (getLoginError() != null)
    {
      reason = "Login error detected";
      result = 3;
    }
    else
    {
      synchronized (this.trackingScheduleSyncObj)
      {
        // The settings are loaded once, on first use, and then kept in memory under the lock.
        if (this.trackingSchedule == null)
        {
          this.trackingEnabled = (this.settingsTable.getInt("tracking_enabled") == 1);
          this.trackingSchedule = this.settingsTable.getTrackingSchedule();
        }
        if (!this.trackingEnabled)
        {
          reason = "Tracking not enabled";
          result = 4;
        }
        else if (this.trackingSchedule.getScheduleMode() == TrackingScheduleMode.Always)
        {
          reason = "scheduleMode=Always";
          result = 0;
        }
        else if (this.trackingSchedule.getScheduleMode() == TrackingScheduleMode.WhenClockedIn)
        {
          // The cached session is loaded lazily with id -1 the first time it is needed.
          if (this.timekeepingSession == null)
            this.timekeepingSession = getTimekeepingSession(-1L, false, false);
          if (this.timekeepingSession.isActive())
          {
            if (this.timekeepingSession.isUnpaidBreakActive())
            {
              reason = "scheduleMode=WhenClockedIn, tkStatus=Unpaid break";
              result = 1;
            }
            else
            {
              reason = "scheduleMode=WhenClockedIn, tkStatus=Clocked in";
              result = 0;
            }
          }
          else
          {
            reason = "scheduleMode=WhenClockedIn, tkStatus=Clocked out";
            result = 1;
          }
        }
        else if (!this.trackingSchedule.isTrackingScheduleActive(time))
        {
          reason = "scheduleMode=DaysOfWeek, schedule=not active";
          result = 2;
        }
        else
        {
          reason = "scheduleMode=DaysOfWeek, schedule=active";
          result = 0;
        }
      }
    }
    Log.debug("shouldBeTracking(): result={}, reason={}", Integer.valueOf(result), reason);
    return result;
  }
  @Override
  public com.sollaren.customappbuilder.models.Module getModule(ModuleType type)
  {
    return this.modulesTable.getModule(type);
  }
  public void updateTransportState(Context context, TransportItem item, int state, String statusCheckUrl, boolean notify, long timestamp)
  {
    // State 5 removes the item. Multipart items remove every row that shares the entity id.
    if (state == 5)
    {
      if (item.isMultipartDataType())
      {
        this.transportTable.deleteByEntityId(item.getEntityId());
      }
      else
      {
        this.transportTable.deleteRecord(item.getId());
      }
      // The broadcast and binary file deletion happen only when the caller asks for them.
      if (notify)
      {
        sendUpdateBroadcast(item.getDataType());
        deleteBinaryFiles(context, item);
      }
    }
    else if (statusCheckUrl == null)
    {
      TransportTable table = this.transportTable;
      long itemId = item.getId();
      int stateCount;
      // The count goes up when the same state repeats and resets on a change. For example, state 3
      // with a count of 2 set to 3 again gives 3, and set to 2 gives 0.
      if (item.getState() == state)
        stateCount = item.getStateCount() + 1;
      else
        stateCount = 0;
      table.updateState(itemId, state, timestamp, stateCount);
    }
    else
    {
      // With a status check URL, the transport state and the history URL are written together.
      this.userDatabase.get().beginTransaction();
      try
      {
        this.transportTable.updateState(item.getId(), state, timestamp, statusCheckUrl);
        this.submissionHistoryTable.updateStatusCheckUrl(item.getEntityId(), statusCheckUrl);
        this.userDatabase.get().setTransactionSuccessful();
      }
      finally
      {
        this.userDatabase.get().endTransaction();
      }
    }
  }
  @Override
  public void deleteSectionFormItems(long formHeaderId)
  {
    String headerIdsCsv = this.sectionFormHeadersTable.getHeaderIdsAsCsv(formHeaderId, false);
    // If there are no section headers for the form, nothing is deleted and no transaction is
    // opened.
    if (!TextUtils.isEmpty(headerIdsCsv))
    {
      this.userDatabase.get().beginTransaction();
      try
      {
        // Values are deleted before their headers, both from the same CSV id list.
        this.sectionFormValuesTable.deleteHeaderValuesByCsv(headerIdsCsv);
        this.sectionFormHeadersTable.deleteHeaderByCsv(headerIdsCsv);
        this.userDatabase.get().setTransactionSuccessful();
      }
      finally
      {
        this.userDatabase.get().endTransaction();
      }
    }
  }
  @Override
  public long binaryDataTypeToWaitMask(int binaryDataType)
  {
    // Binary type 0 maps to bit 1 and type 1 maps to bit 2, so the results can be ORed together.
    // Any other type gives 0, which waits on nothing.
    long mask = 0L;
    if (binaryDataType == 0)
    {
      mask = 1L;
    }
    else if (binaryDataType == 1)
    {
      mask = 2L;
    }
    return mask;
  }
}
