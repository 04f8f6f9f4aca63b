package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.SharedPreferences;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.Setup;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingExtraInfo;
import com.sollaren.customappbuilder.models.TimekeepingModule;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TimekeepingState;
import com.sollaren.customappbuilder.models.TimekeepingStateData;
import com.sollaren.customappbuilder.models.TimekeepingStateStatus;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;
import com.sollaren.customappbuilder.utilities.Utilities;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataAccess implements IDataAccess {
    private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);
    private Database userDatabase;
    private CustomListsTable customListsTable;
    private SectionFormValuesTable sectionFormValuesTable;
    private SectionFormHeadersTable sectionFormHeadersTable;
    private SubmissionHistoryTable submissionHistoryTable;
    private ModulesTable modulesTable;
    private TimekeepingTable timekeepingTable;
    private SettingsTable settingsTable;
    private ModuleTimekeepingTable moduleTimekeepingTable;

    private TimekeepingSession timekeepingSession;


    @Override
    public void saveRefreshToken(String token, long sessionId){
        // The token and session id go into one edit, so they are committed together.
        SharedPreferences.Editor preferencesEditor = getSharedPreferences().edit();
        preferencesEditor.putString("refreshTokenKey", token);
        preferencesEditor.putLong("sessionIdKey", sessionId);
        //synchronous
        preferencesEditor.commit();
    }

    @Override
    public void saveSectionFormItem(long entityId, int pageId, int formId, int itemIndex, FormData data){
        Log.debug("Saving section form item: entityId: {} pageIndex: {} fieldIndex: {} instanceNum: {}", entityId, pageId, formId, itemIndex);
        boolean deletedEmptyNewItem = false;
        // An itemIndex of -1 means a new instance, so empty data with no existing instance has
        // nothing to store and returns before a transaction is opened.
        if((itemIndex == -1) && data.isEmpty())
            return;
        // The header, its item count and the values change together. If any step throws,
        // endTransaction runs without setTransactionSuccessful and all of them roll back.
        userDatabase.get().beginTransaction();
        try {
            long sectionFormHeaderId = sectionFormHeadersTable.getHeaderId(entityId, pageId, formId);
            if (sectionFormHeaderId == -1)
                sectionFormHeaderId = sectionFormHeadersTable.saveHeader(entityId, pageId, formId);
            if (itemIndex == -1) {
                //new instance
                // increment the count
                sectionFormHeadersTable.updateItemsCount(sectionFormHeaderId, 0);
                // The new instance takes the count after the increment as its index. For example,
                // a header holding 2 items goes to 3 and the new values are saved under index 3.
                itemIndex = sectionFormHeadersTable.getItemsCount(sectionFormHeaderId);
            } else {
                // Old values are removed first so that the save below replaces the instance rather
                // than adding to it, and so that an emptied instance leaves no rows behind.
                sectionFormValuesTable.deleteInstanceValues(sectionFormHeaderId, itemIndex);

                if (data.isEmpty()) {
                    deletedEmptyNewItem = true;
                    // decrement the count
                    sectionFormHeadersTable.updateItemsCount(sectionFormHeaderId, 1);
                    if (sectionFormHeadersTable.getItemsCount(sectionFormHeaderId) == 0) {
                        // the last item was cleared - delete the header
                        sectionFormHeadersTable.deleteHeader(sectionFormHeaderId);
                    } else {
                        // an item was cleared - the following section values must be re-sequenced
                        sectionFormValuesTable.resequenceInstanceValues(sectionFormHeaderId, itemIndex);
                    }
                }
            }
            // An emptied existing instance has already been removed, so no values are written for
            // it.
            if(!deletedEmptyNewItem){
                // save instance values
                sectionFormValuesTable.saveValues(sectionFormHeaderId, itemIndex, data);
            }
            userDatabase.get().setTransactionSuccessful();
        }finally {
            userDatabase.get().endTransaction();
        }
    }


    @Override
    public void saveSelectedCulture(String culture) {
      settingsTable.set("selected_culture", culture);
    }

    @Override
    public void saveSetup(Setup setup) {
        // The user's database is opened before saving, so the settings are written to that user's
        // database.
        openUserDatabase(setup.getUserId());
        settingsTable.saveSetup(setup);
    }

    @Override
    public void saveTimekeepingModule(TimekeepingModule module) {
        Log.debug("saveTimekeepingModule(): companyModuleId: {} version: {} name: {} ", module.getCompanyModuleId(), module.getVersion(), module.getName());
        // A missing definition is reported and replaced with an empty one, so the steps below
        // still run and the module is stored.
        if(module.getSettings().getDefinition() == null){
            String errorMessage = "Timekeeping definition null for module "+module.getName()+" "+module.getCompanyModuleId();
            Utilities.showMessage(MainApp.getAppContext(), errorMessage);
            Log.error("DataAccess.saveTimekeepingModule(): {}", errorMessage);
            module.getSettings().setDefinition(new TimekeepingModuleDefinition());
        }
        // The root is flagged before buildCalculations runs.
        module.getSettings().getDefinition().getRoot().setRoot(true);
        module.getSettings().getDefinition().buildCalculations();
        // A set is used so that a list referenced by both the start and end forms is saved once.
        HashSet<Long> customListIds = new HashSet<Long>();
        Form startForm = module.getSettings().getDefinition().getRoot().getStartForm();
        if (startForm != null) {
            startForm.getCustomListIds(module.getName()+" start", customListIds);
        }
        Form endForm = module.getSettings().getDefinition().getRoot().getEndForm();
        if (endForm != null) {
            endForm.getCustomListIds(module.getName()+" stop", customListIds);
        }
        // The module row, its timekeeping definition and its custom list ids are committed
        // together, or none of them are.
        userDatabase.get().beginTransaction();
        try {
            modulesTable.updateModule(module);
            moduleTimekeepingTable.saveTimekeepingDefinition(module.getCompanyModuleId(), module.getVersion(), module.getSettings().getDefinition());
            customListsTable.saveCustomListIds(customListIds);
            userDatabase.get().setTransactionSuccessful();
        }finally {
            userDatabase.get().endTransaction();
        }
      }

    @Override
    public void saveTimekeepingStateData(Context context, TimekeepingStateData timekeepingStateData, boolean forceUpdate) {
        TimekeepingState state = timekeepingStateData != null ? timekeepingStateData.getTimekeepingState() : null;
        TimekeepingModule module = timekeepingStateData != null ? timekeepingStateData.getTimeKeepingModule() : null;
        Log.debug("Saving timekeeping state data - RootSubmittedStatusId: {} statuses: {} state ver: {} module ver: {} force update: {}",
                state != null ? state.getRootSubmittedStatusId() : "", state != null && state.getStatuses() != null ? state.getStatuses().size() : 0, state != null ? state.getModuleVersion() : "", module != null ? module.getVersion() : "", forceUpdate);
        // if timekeeping state is not received or is empty, and the force flag is on, the existing timekeeping session should be removed
        if (timekeepingStateData != null) {
            if (state != null && state.getStatuses() != null && module != null) {
                if (state.getModuleVersion().equals(module.getVersion())) {
                    List<TimekeepingEvent> eventsToInsert = new ArrayList<>();
                    // check for existing events with this root id, so they are not inserted twice
                    TimekeepingSession existingEvents = getTimekeepingSession(state.getRootSubmittedStatusId(), false, false);
                    TimekeepingSession unrelatedActiveTimekeepingSession = null;
                    // With forceUpdate and existing events for this root id, no unrelated session
                    // is searched for, because the existing events are deleted and re-created
                    // below.
                    if(forceUpdate && !existingEvents.isEmpty()){
                        Log.debug("Active timekeeping session exists and forcing update, will delete");
                    }
                    else {
                        // An active session for this module is treated as unrelated only when no
                        // events exist yet for this root id.
                        if (existingEvents.isEmpty()) {
                            // find an active session unrelated to this root id, it will be deleted
                            TimekeepingSession activeTimekeepingSessionForThisModule = getTimekeepingSession(-1L, false, false);
                            if (activeTimekeepingSessionForThisModule.isActive()) {
                                Log.debug("Unrelated active timekeeping session exists, will delete - sessionId: {}", activeTimekeepingSessionForThisModule.getSessionId());
                                unrelatedActiveTimekeepingSession = activeTimekeepingSessionForThisModule;
                            }
                        }
                    }
                    // Statuses are sorted before events are built, because the insert order below
                    // follows the list order.
                    state.sortStatuses();
                    TimekeepingStatusDefinition stateMostNestedStatusDefinition = null;
                    TimekeepingStateStatus mostNestedStatus = null;
                    for (TimekeepingStateStatus status : state.getStatuses()) {
                        TimekeepingStatusDefinition statusDefinition = module.getSettings().getDefinition().findStatusDefinitionByStatusId(status.getStatusId());
                        if (status.getStatusId() == 1) {
                            //root event
                            if (status.getStart() != null
                                    && (!existingEvents.hasEvent(status.getSubmittedStatusId(), true) || forceUpdate)) {
                                Log.debug("Saving timekeeping root start event - SubmittedStatusId: {}", status.getSubmittedStatusId());
                                long entityId = getNewEntityId();
                                TimekeepingEvent timekeepingEvent = TimekeepingEvent.fromTimekeepingState(context, state, status, statusDefinition, true, entityId, this);
                                eventsToInsert.add(timekeepingEvent);
                            }
                            // If several statuses have id 1, the last one is kept for the root end
                            // event.
                            mostNestedStatus = status;
                            stateMostNestedStatusDefinition = statusDefinition;
                        } else {
                            if (status.getStart() != null
                                    && (!existingEvents.hasEvent(status.getSubmittedStatusId(), true) || forceUpdate)) {
                                Log.debug("Saving timekeeping start event - SubmittedStatusId: {}", status.getSubmittedStatusId());
                                long entityId = getNewEntityId();
                                TimekeepingEvent timekeepingEvent = TimekeepingEvent.fromTimekeepingState(context, state, status, statusDefinition, true, entityId, this);
                                eventsToInsert.add(timekeepingEvent);
                            }
                            if (status.getEnd() != null
                                    && (!existingEvents.hasEvent(status.getSubmittedStatusId(), false) || forceUpdate)) {
                                Log.debug("Saving timekeeping end event - SubmittedStatusId: {}", status.getSubmittedStatusId());
                                long entityId = getNewEntityId();
                                TimekeepingEvent timekeepingEvent = TimekeepingEvent.fromTimekeepingState(context, state, status, statusDefinition, false, entityId, this);
                                eventsToInsert.add(timekeepingEvent);
                            }
                        }
                    }



                    // the root end event is saved after all nested events
                    if (mostNestedStatus != null) {
                        if (mostNestedStatus.getEnd() != null) {
                            if (!existingEvents.hasEvent(mostNestedStatus.getSubmittedStatusId(), false) || forceUpdate) {
                                Log.debug("Saving timekeeping root end event - SubmittedStatusId: {}", mostNestedStatus.getSubmittedStatusId());
                                long entityId = getNewEntityId();
                                TimekeepingEvent timekeepingEvent = TimekeepingEvent.fromTimekeepingState(context, state, mostNestedStatus, stateMostNestedStatusDefinition, false, entityId, this);
                                eventsToInsert.add(timekeepingEvent);
                            }
                        }
                    }
                    // The definition is looked up by the module's version, which the check above
                    // has matched to the state's version.
                    TimekeepingModuleDefinition definition = getModuleTimekeeingDefinition(module.getCompanyModuleId(), module.getVersion());
                    Set<Long> customListIds = null;
                    if (definition == null) {
                        Log.debug("Timekeeping module def does not exist - will save");
                        // pull custom list ids to save here as well
                        module.getSettings().getDefinition().getRoot().setRoot(true);
                        module.getSettings().getDefinition().buildCalculations();
                        Form startForm = module.getSettings().getDefinition().getRoot().getStartForm();
                        if (startForm != null) {
                            customListIds = startForm.getCustomListIds("Timekeeping state start", customListIds);
                        }
                        Form endForm = module.getSettings().getDefinition().getRoot().getEndForm();
                        if (endForm != null) {
                            customListIds = endForm.getCustomListIds("Timekeeping state stop", customListIds);
                        }
                    }
                    else{
                        Log.debug("Timekeeping module def already exist - won't save");
                    }
                    // Deletion of the unrelated or existing session happens only when there is at
                    // least one event to insert. Otherwise the stored data is left unchanged.
                    if (eventsToInsert.size() > 0) {
                        userDatabase.get().beginTransaction();
                        try {
                            // The unrelated session is deleted in the same transaction as the
                            // inserts, so a failed insert keeps the old session.
                            if (unrelatedActiveTimekeepingSession != null) {
                                for (TimekeepingEvent timekeepingEvent : unrelatedActiveTimekeepingSession.getTimekeepingEvents()) {
                                    timekeepingTable.deleteRecord(timekeepingEvent.getId());
                                    // also delete related history
                                    submissionHistoryTable.deleteRecord(timekeepingEvent.getTransportEntityId());
                                }
                            }
                            // whenever force update is on, delete data related to this root ID and re-insert them
                            if(forceUpdate && !existingEvents.isEmpty()){
                                for (TimekeepingEvent timekeepingEvent : existingEvents.getTimekeepingEvents()) {
                                    timekeepingTable.deleteRecord(timekeepingEvent.getId());
                                    submissionHistoryTable.deleteRecord(timekeepingEvent.getTransportEntityId());
                                }
                            }
                            for (TimekeepingEvent timekeepingEvent : eventsToInsert) {
                                long eventId = timekeepingTable.addEvent(timekeepingEvent);
                                // The id from the insert is set on the event before its history
                                // record is written.
                                timekeepingEvent.setId(eventId);

                                TimekeepingStatusDefinition eventStatusDefinition = module.getSettings().getDefinition().findStatusDefinitionByStatusId(timekeepingEvent.getStatusId());
                                String label = timekeepingEvent.isStart() ? eventStatusDefinition.getStartLabel(context) : eventStatusDefinition.getEndLabel(context);
                                // Each inserted event gets a "Completed" submission history entry
                                // keyed by its transport entity id and timed by the event
                                // timestamp.
                                submissionHistoryTable.saveData(timekeepingEvent.getTransportEntityId(), timekeepingEvent.getCompanyModuleId(), label, null, null, "Completed", timekeepingEvent.getTimestamp().getMillis(), ModuleType.TimeKeeping, TimekeepingExtraInfo.create(timekeepingEvent, 0L));
                            }
                            // save the timekeeping definition if it is not stored yet
                            if (definition == null) {
                                // The definition and its custom list ids are written only when no
                                // definition was stored for this module id and version.
                                moduleTimekeepingTable.saveTimekeepingDefinition(module.getCompanyModuleId(), module.getVersion(), module.getSettings().getDefinition());
                                // customListIds stays null when the root has neither a start nor
                                // an end form, and then nothing is saved.
                                if (customListIds != null) {
                                    customListsTable.saveCustomListIds(customListIds);
                                }
                            }
                            userDatabase.get().setTransactionSuccessful();
                        } finally {
                            userDatabase.get().endTransaction();
                        }
                        // Saved form images are removed only after the transaction ends without an
                        // exception, so a rollback keeps them with their still-stored events.
                        if (unrelatedActiveTimekeepingSession != null) {
                            Log.debug("Deleting saved timekeeping form images - session Id: {}", unrelatedActiveTimekeepingSession.getSessionId());
                            Utilities.deleteFolder(context, String.valueOf(unrelatedActiveTimekeepingSession.getSessionId()));
                        }
                    }
                }
                else{
                    Log.error("Timekeeping state and module versions do not match - aborting save");
                }
            }
            else{
                Log.error("Timekeeping state, statuses or module definition are not present - aborting save");
            }
        }
        else{
            // Without state data, only a forced update removes anything. It deletes the module's
            // session whenever it has events, not only when it is active.
            if(forceUpdate){
                TimekeepingSession activeTimekeepingSessionForThisModule = getTimekeepingSession(-1L, false, false);
                // Unlike the unrelated-session branch above, this checks isEmpty rather than
                // isActive, so an inactive session with events is deleted too.
                if (!activeTimekeepingSessionForThisModule.isEmpty()) {
                    Log.debug("Timekeeping session exists and forcing update, will delete - sessionId: {}", activeTimekeepingSessionForThisModule.getSessionId());
                    userDatabase.get().beginTransaction();
                    try {
                        for (TimekeepingEvent timekeepingEvent : activeTimekeepingSessionForThisModule.getTimekeepingEvents()) {
                            timekeepingTable.deleteRecord(timekeepingEvent.getId());
                            // also delete related history
                            submissionHistoryTable.deleteRecord(timekeepingEvent.getTransportEntityId());
                        }
                        userDatabase.get().setTransactionSuccessful();
                    }
                    finally {
                        userDatabase.get().endTransaction();
                    }
                }
            }
            else
                Log.error("Timekeeping state data not present - aborting save");
        }
    }

}
