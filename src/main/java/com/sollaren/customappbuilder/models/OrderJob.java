/*
 * Holds one job of an order: its ids, client, status data, field values, Joda DateTime timestamps,
 * a start time with a duration, distance, and local state such as form data, sync status and the
 * deleted flag. equals compares most fields by value. getEndTime derives the finish time from
 * start and duration. needsUpdate tells whether a supplied modification time is newer than the
 * stored one.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTime;

public class OrderJob extends BaseModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long OrderId;
	private long OrderJobId;
	private long OrderJobStatusId;
	private Client Client;
	private String StatusLabel;
	private int Status;
	private List<FormFieldData> StatusFieldValues;
	private List<FormFieldData> FieldValues;
	private String Num;
	private DateTime CreatedDate;
	private DateTime OrderDate;
	private String ModifiedByUserId;
	private DateTime ModifiedDate;
	private DateTime StartTime;
	private int DurationInMinutes;
	private long OrderDefinitionId;
	private String Type;
	private String ExternalId;
	private boolean HasFormData;

	private boolean StatusIsFinal;
	private OrderJobStatusUpdate LastStatusUpdate;
	private String Distance;
	private String DistanceUnits;
	private boolean Deleted;

	private FormData FormData;
	private int FormDataStatusIndex;
	/**
	 * New jobs start with sync status Read.
	 */
	private SyncStatusType SyncStatus = SyncStatusType.Read;

	/**
	 * StartTime, DurationInMinutes and ExternalId take no part in this comparison; DateTime values
	 * are compared with Joda equality, which also checks chronology and zone, so the same instant
	 * in two zones counts as different.
	 */
	@Override
	public boolean equals(Object obj)
	{
		OrderJob orderjob = (OrderJob) obj;

		return (OrderId == orderjob.OrderId
				&& OrderJobId == orderjob.OrderJobId
				&& OrderJobStatusId == orderjob.OrderJobStatusId
				&& ((OrderDate != null && orderjob.OrderDate != null && OrderDate.equals(orderjob.OrderDate)) || (OrderDate == null && orderjob.OrderDate == null))
				&& ((CreatedDate != null && orderjob.CreatedDate != null && CreatedDate.equals(orderjob.CreatedDate)) || (CreatedDate == null && orderjob.CreatedDate == null))
				&& ((Num != null && orderjob.Num != null && Num.equals(orderjob.Num)) || (Num == null && orderjob.Num == null))
				&& ((Client != null && orderjob.Client != null && Client.equals(orderjob.Client)) || (Client == null && orderjob.Client == null))
				&& (Status == orderjob.Status)
				&& ((StatusFieldValues != null && orderjob.StatusFieldValues != null && StatusFieldValues.equals(orderjob.StatusFieldValues)) || (StatusFieldValues == null && orderjob.StatusFieldValues == null))
				&& ((FieldValues != null && orderjob.FieldValues != null && FieldValues.equals(orderjob.FieldValues)) || (FieldValues == null && orderjob.FieldValues == null))
				&& ((ModifiedDate != null && orderjob.ModifiedDate != null && ModifiedDate.equals(orderjob.ModifiedDate)) || (ModifiedDate == null && orderjob.ModifiedDate == null))
				&& ((Distance != null && orderjob.Distance != null && Distance.equals(orderjob.Distance)) || (Distance == null && orderjob.Distance == null))
				&& ((DistanceUnits != null && orderjob.DistanceUnits != null && DistanceUnits.equals(orderjob.DistanceUnits)) || (DistanceUnits == null && orderjob.DistanceUnits == null))
				&& OrderDefinitionId == orderjob.OrderDefinitionId
				&& ((Type != null && orderjob.Type != null && Type.equals(orderjob.Type)) || (Type == null && orderjob.Type == null))
				&& ((StatusLabel != null && orderjob.StatusLabel != null && StatusLabel.equals(orderjob.StatusLabel)) || (StatusLabel == null && orderjob.StatusLabel == null))
				&& StatusIsFinal == orderjob.StatusIsFinal
				&& ((LastStatusUpdate != null && orderjob.LastStatusUpdate != null && LastStatusUpdate.equals(orderjob.LastStatusUpdate)) || (LastStatusUpdate == null && orderjob.LastStatusUpdate == null))
				&& ((SyncStatus != null && orderjob.SyncStatus != null && SyncStatus.equals(orderjob.SyncStatus)) || (SyncStatus == null && orderjob.SyncStatus == null))
				&& (Deleted == orderjob.Deleted)
				&& ((FormData != null && orderjob.FormData != null && FormData.equals(orderjob.FormData)) || (FormData == null && orderjob.FormData == null))
				&& (HasFormData == orderjob.HasFormData)
				&& (FormDataStatusIndex == orderjob.FormDataStatusIndex)
				&& ((ModifiedByUserId != null && orderjob.ModifiedByUserId != null && ModifiedByUserId.equals(orderjob.ModifiedByUserId)) || (ModifiedByUserId == null && orderjob.ModifiedByUserId == null)));
	}

	public Client getClient()
	{
		return Client;
	}

	public DateTime getCreatedDate()
	{
		return CreatedDate;
	}

	public String getDistance()
	{
		return Distance;
	}

	public String getDistanceUnits()
	{
		return DistanceUnits;
	}

	/**
	 * Returns the stored int duration widened to long.
	 */
	public long getDurationInMinutes()
	{
		return DurationInMinutes;
	}

	/**
	 * Adds DurationInMinutes to StartTime, e.g. a start of 09:30 with 90 minutes gives 11:00; with
	 * no start time the result is null rather than an exception.
	 */
	public DateTime getEndTime()
	{
		return StartTime != null ? StartTime.plusMinutes(DurationInMinutes) : null;
	}

	public String getExternalId()
	{
		return ExternalId;
	}

	public List<FormFieldData> getFieldValues()
	{
		return FieldValues;
	}

	public FormData getFormData()
	{
		return FormData;
	}

	public int getFormDataStatusIndex()
	{
		return FormDataStatusIndex;
	}

	public OrderJobStatusUpdate getLastStatusUpdate()
	{
		return LastStatusUpdate;
	}

	public String getModifiedByUserId()
	{
		return ModifiedByUserId;
	}

	public DateTime getModifiedDate()
	{
		return ModifiedDate;
	}

	public String getNum()
	{
		return Num;
	}

	public DateTime getOrderDate()
	{
		return OrderDate;
	}

	public long getOrderDefinitionId()
	{
		return OrderDefinitionId;
	}

	public long getOrderId()
	{
		return OrderId;
	}

	public long getOrderJobId()
	{
		return OrderJobId;
	}

	public long getOrderJobStatusId()
	{
		return OrderJobStatusId;
	}

	public DateTime getStartTime()
	{
		return StartTime;
	}

	public int getStatus()
	{
		return Status;
	}

	public String getStatusLabel()
	{
		return StatusLabel;
	}

	public SyncStatusType getSyncStatus()
	{
		return SyncStatus;
	}

	public String getType()
	{
		return Type;
	}

	public boolean hasFormData()
	{
		return HasFormData;
	}

	public boolean isDeleted()
	{
		return Deleted;
	}

	/**
	 * True only when the argument is strictly later than the stored ModifiedDate, so an equal
	 * instant gives false; Joda treats a null stored date as the current time.
	 */
	public boolean needsUpdate(DateTime modifiedDate)
	{
		return modifiedDate.isAfter(ModifiedDate);
	}

	public void setClient(Client client)
	{
		Client = client;
	}

	public void setDeleted(boolean deleted)
	{
		Deleted = deleted;
	}

	public void setDistance(String distance)
	{
		Distance = distance;
	}

	public void setDistanceUnits(String distanceUnits)
	{
		DistanceUnits = distanceUnits;
	}

	public void setFormData(FormData formData)
	{
		FormData = formData;
	}

	public void setFormDataStatusIndex(int formDataStatusIndex)
	{
		FormDataStatusIndex = formDataStatusIndex;
	}

	public void setHasFormData(boolean hasFormData)
	{
		HasFormData = hasFormData;
	}

	public void setLastStatusUpdate(OrderJobStatusUpdate lastStatusUpdate)
	{
		LastStatusUpdate = lastStatusUpdate;
	}

	public void setModifiedDate(DateTime modifiedDate)
	{
		ModifiedDate = modifiedDate;
	}

	public void setOrderDate(DateTime orderDate)
	{
		OrderDate = orderDate;
	}

	public void setOrderDefinitionId(long orderDefinitionId)
	{
		OrderDefinitionId = orderDefinitionId;
	}

	public void setOrderJobId(long orderJobId)
	{
		OrderJobId = orderJobId;
	}

	public void setStatus(int status)
	{
		Status = status;
	}

	public void setStatusIsFinal(boolean statusIsFinal)
	{
		StatusIsFinal = statusIsFinal;
	}

	public void setStatusLabel(String statusLabel)
	{
		StatusLabel = statusLabel;
	}

	public void setSyncStatus(SyncStatusType syncStatus)
	{
		SyncStatus = syncStatus;
	}

	public void setType(String type)
	{
		Type = type;
	}

	public boolean statusIsFinal()
	{
		return StatusIsFinal;
	}
}
