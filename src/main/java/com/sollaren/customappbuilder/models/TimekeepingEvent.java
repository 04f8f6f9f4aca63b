/*
 * Builds a serializable record of one timekeeping event, either from a timekeeping state through
 * the static factory or field by field through the setters. The factory takes one side of a status
 * entry, its start or its end, and copies that side's timestamp, field values, label and form.
 * When that side has field values, it wraps them in FormData, creates temporary section form items
 * under the header id, renders an HTML preview from them, and then deletes the items. Preview
 * generation relies on those items, so the create, generate and delete order must stay as it is.
 * Status defaults to "Completed", and Id stays -1 until setId is called.
 */
package com.sollaren.customappbuilder.models;

import android.content.Context;
import android.text.TextUtils;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.utilities.HTMLGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class TimekeepingEvent extends BaseModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	//	Account management.
	private long CompanyModuleId;
	private String ModuleVersion;
	private long TransportEntityId;

	//	Status information.
	private long Duration;
	/**
	 * Only setHasFormData writes this flag, and fromTimekeepingState leaves it false even when it
	 * attaches FormData.
	 */
	private boolean HasFormData;
	/**
	 * -1 marks an event that has not yet been given an id through setId.
	 */
	private long Id = -1;
	private int StatusId;
	private long SubmittedStatusId;
	private String Status;
	private String StatusError;
	private DateTime StatusTimestamp;
	private boolean SessionClosed;
	/**
	 * fromTimekeepingState fills this with the state's root submitted status id, which is the
	 * value getSessionId describes.
	 */
	private long SessionId;
	private DateTime Timestamp;
	private boolean IsPaid;
	private boolean IsRoot;
	private boolean IsStart;

	//	Data.
	private FormData FormData;
	private String FormPreview;
	private boolean HasFormPreview;
	private Position Location;
	
	//	Legacy data.
	private boolean legacyEvent;

	/**
	 * The state, stateStatus and statusDefinition arguments are always dereferenced, but context
	 * and dataAccess are used only when the chosen side has field values. For example, with start
	 * false and status id 2, IsRoot is false, Timestamp is the entry's end, and any preview uses
	 * the end label and end form.
	 */
	public static TimekeepingEvent fromTimekeepingState(Context context, TimekeepingState state, TimekeepingStateStatus stateStatus, TimekeepingStatusDefinition statusDefinition, boolean start, long headerId, IDataAccess dataAccess)
	{
		TimekeepingEvent event = new TimekeepingEvent();
		
		//	Set a default status of completed.
		event.Status = "Completed";
		event.CompanyModuleId = state.getCompanyModuleId();
		event.ModuleVersion = state.getModuleVersion();
		event.StatusId = stateStatus.getStatusId();
		event.SubmittedStatusId = stateStatus.getSubmittedStatusId();
		event.SessionId = state.getRootSubmittedStatusId();
		event.TransportEntityId = headerId;
		//	Status 1 is the clocked-in status.
		event.IsRoot = (stateStatus.getStatusId() == 1);
		event.IsPaid = statusDefinition.isPaid();
		event.IsStart = start;

		if (start)
		{
			// A null start timestamp is stored as is, but it fails at getMillis if start field
			// values are present.
			event.Timestamp = stateStatus.getStart();
			
			// With no field values, FormData and FormPreview stay null, HasFormPreview stays
			// false, and getBinaryIds returns an empty list.
			if (stateStatus.getStartFieldValues() != null)
			{
				event.FormData = new FormData();
				event.FormData.setFormHeaderId(headerId);
				event.FormData.setFieldValues(stateStatus.getStartFieldValues());
				
				//	Generate the temporary form section items used by the HTMLGenerator.
				dataAccess.createSectionFormItemsFromFieldValues(headerId, stateStatus.getStartFieldValues(), false);

				//	Generate the preview.
				event.FormPreview = HTMLGenerator.generateHTML(
					context,
					statusDefinition.getStartLabel(context),
					event.Timestamp.getMillis(),
					statusDefinition.getStartForm(),
					event.FormData,
					null,
					headerId);
				
				//	Remove the temporary form section items.
				dataAccess.deleteSectionFormItems(headerId);
				
				// This is false when the generator returns either null or an empty string.
				event.HasFormPreview = !TextUtils.isEmpty(event.FormPreview);
			}
		}
		else
		{
			// This mirrors the start branch and uses the end timestamp, end field values, end
			// label and end form.
			event.Timestamp = stateStatus.getEnd();
			
			if (stateStatus.getEndFieldValues() != null)
			{
				event.FormData = new FormData();
				event.FormData.setFormHeaderId(headerId);
				event.FormData.setFieldValues(stateStatus.getEndFieldValues());
				
				//	Generate the temporary form section items used by the HTMLGenerator.
				dataAccess.createSectionFormItemsFromFieldValues(headerId, stateStatus.getEndFieldValues(), false);

				//	Generate the preview.
				event.FormPreview = HTMLGenerator.generateHTML(
					context,
					statusDefinition.getEndLabel(context),
					event.Timestamp.getMillis(),
					statusDefinition.getEndForm(),
					event.FormData,
					null,
					headerId);
				
				//	Remove the temporary form section items.
				dataAccess.deleteSectionFormItems(headerId);
				
				event.HasFormPreview = !TextUtils.isEmpty(event.FormPreview);
			}
		}
		
		return event;
	}
	
	/**
	 * Gets the binary IDs of the form data, or an empty list if there is no form data.
	 */
	public List<String> getBinaryIds(int formId)
	{
		// Filtering by formId is left to FormData, and the fresh empty list spares callers a null
		// check.
		if (FormData != null)
		{
			return FormData.getBinaryIds(formId);
		}

		return new ArrayList<String>();
	}

	public long getCompanyModuleId()
	{
		return CompanyModuleId;
	}

	public long getDuration()
	{
		return Duration;
	}

	public FormData getFormData()
	{
		return FormData;
	}

	public String getFormPreview()
	{
		return FormPreview;
	}
	
	public boolean getHasFormPreview()
	{
		return HasFormPreview;
	}

	public long getId()
	{
		return Id;
	}
	
	public boolean isLegacyEvent()
	{
		return legacyEvent;
	}
	
	public Position getLocation()
    {
    	return Location;
    }

	public String getModuleVersion()
	{
		return ModuleVersion;
	}
	
	/**
	 * Gets the session this event belongs to, which is the root submitted status identifier.
	 * 
	 * @return The session identifier.
	 */
	public long getSessionId()
	{
		return SessionId;
	}

	public String getStatus()
	{
		return Status;
	}

	/**
	 * The status identifier (1 for clocked in, 2 for break, and 3 for lunch).
	 * 
	 * @return An integer identifier.
	 */
	public int getStatusId()
	{
		return StatusId;
	}

	public long getSubmittedStatusId()
	{
		return SubmittedStatusId;
	}

	public DateTime getTimestamp()
	{
		return Timestamp;
	}

	public long getTransportEntityId()
	{
		return TransportEntityId;
	}

	public boolean isPaid()
	{
		return IsPaid;
	}

	public boolean isRoot()
	{
		return IsRoot;
	}

	public boolean isSessionClosed()
	{
		return SessionClosed;
	}

	public boolean isStart()
	{
		return IsStart;
	}

	public void setCompanyModuleId(long companyModuleId)
	{
		CompanyModuleId = companyModuleId;
	}

	public void setDuration(long duration)
	{
		Duration = duration;
	}

	public void setFormData(FormData formData)
	{
		FormData = formData;
	}

	public void setFormPreview(String formPreview)
	{
		FormPreview = formPreview;
	}

	public void setHasFormData(boolean hasFormData)
	{
		HasFormData = hasFormData;
	}
	
	public void setHasFormPreview(boolean hasFormPreview)
	{
		HasFormPreview = hasFormPreview;
	}

	public void setId(long id)
	{
		Id = id;
	}

	/**
	 * The flag can only be turned on, because no setter clears it.
	 */
	public void setLegacyEvent()
	{
		legacyEvent = true;
	}

	public void setLocation(Position value)
    {
    	Location = value;
    }

	public void setModuleVersion(String moduleVersion)
	{
		ModuleVersion = moduleVersion;
	}
	
	public void setPaid(boolean value)
	{
		IsPaid = value;
	}

	/**
	 * This overrides the IsRoot value that the factory derives from the status id.
	 */
	public void setRoot(boolean root)
	{
		IsRoot = root;
	}
	
	public void setSessionClosed(boolean sessionClosed)
	{
		SessionClosed = sessionClosed;
	}

	public void setSessionId(long sessionId)
	{
		SessionId = sessionId;
	}

	public void setStart(boolean start)
	{
		IsStart = start;
	}

	public void setStatus(String status)
	{
		Status = status;
	}
	
	public void setStatusError(String statusError)
	{
		StatusError = statusError;
	}

	public void setStatusId(int statusId)
	{
		StatusId = statusId;
	}
	
	public void setStatusTimestamp(DateTime statusTimestamp)
	{
		StatusTimestamp = statusTimestamp;
	}

	public void setSubmittedStatusId(long submittedStatusId)
	{
		SubmittedStatusId = submittedStatusId;
	}

	public void setTimestamp(DateTime timestamp)
	{
		Timestamp = timestamp;
	}

	public void setTransportEntityId(long transportEntityId)
	{
		TransportEntityId = transportEntityId;
	}
}
