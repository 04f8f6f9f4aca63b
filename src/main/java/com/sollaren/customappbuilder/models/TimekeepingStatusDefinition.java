/*
 * Holds the configuration of one timekeeping status: caption, status id, start and end labels, the
 * paid and root flags, and the start and end forms. TimekeepingEvent.fromTimekeepingState reads
 * the paid flag, labels and forms from it. The label getters fall back to localized strings for
 * the three built-in statuses, and equals compares every field.
 */
package com.sollaren.customappbuilder.models;

import android.content.Context;
import android.text.TextUtils;

import com.sollaren.federal.R;

import java.io.Serializable;

public class TimekeepingStatusDefinition extends BaseModel implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private String Caption;
	private int StatusId;
	private String StartLabel;
	private String EndLabel;
	private boolean IsRoot;
	private boolean IsPaid;
	private Form StartForm;
	private Form EndForm;
	
	@Override
	public boolean equals(Object other)
	{
		// The argument must be a non-null TimekeepingStatusDefinition, because the unchecked cast
		// or the field reads below throw for anything else.
		TimekeepingStatusDefinition statusDefinition = (TimekeepingStatusDefinition)other;

		if (StatusId != statusDefinition.StatusId)
		{
			return false;
		}
		
		// Each nullable pair counts as equal when both values are null or both are non-null and
		// equal. For example, Caption "A" against null passes the first test but fails the second.
		if (Caption != null && statusDefinition.Caption != null && !Caption.equals(statusDefinition.Caption))
		{
			return false;
		}
		else if ((Caption != null && statusDefinition.Caption == null) || (Caption == null && statusDefinition.Caption != null))
		{
			return false;
		}

		if (StartLabel != null && statusDefinition.StartLabel != null && !StartLabel.equals(statusDefinition.StartLabel))
		{
			return false;
		}
		else if ((StartLabel != null && statusDefinition.StartLabel == null) || (StartLabel == null && statusDefinition.StartLabel != null))
		{
			return false;
		}
		
		if (EndLabel != null && statusDefinition.EndLabel != null && !EndLabel.equals(statusDefinition.EndLabel))
		{
			return false;
		}
		else if ((EndLabel != null && statusDefinition.EndLabel == null) || (EndLabel == null && statusDefinition.EndLabel != null))
		{
			return false;
		}
		
		// The boolean flags are compared directly, so two definitions that differ only in paid
		// status are not equal.
		if (IsRoot != statusDefinition.IsRoot || IsPaid != statusDefinition.IsPaid)
		{
			return false;
		}
		
		// Forms are compared through Form.equals, so a form that does not override it is compared
		// by identity.
		if (StartForm != null && statusDefinition.StartForm != null && !StartForm.equals(statusDefinition.StartForm))
		{
			return false;
		}
		else if ((StartForm != null && statusDefinition.StartForm == null) || (StartForm == null && statusDefinition.StartForm != null))
		{
			return false;
		}
		
		if (EndForm != null && statusDefinition.EndForm != null && !EndForm.equals(statusDefinition.EndForm))
		{
			return false;
		}
		else if ((EndForm != null && statusDefinition.EndForm == null) || (EndForm == null && statusDefinition.EndForm != null))
		{
			return false;
		}
		
		return true;
	}
	
	public Form getEndForm()
	{
		return EndForm;
	}
	
	public String getEndLabel(Context context)
	{
		//	Fall back to a default label for the built-in statuses (1 clocked in, 2 break,
		//	3 lunch) when no label is set.
		if (TextUtils.isEmpty(EndLabel))
		{
			// Only status ids 1, 2 and 3 get a fallback. For example, status id 4 with an empty
			// EndLabel returns EndLabel unchanged, which may be null or "".
			if (StatusId == 1)
			{
				return context.getString(R.string.clock_out);
			}
			else if (StatusId == 2)
			{
				return context.getString(R.string.end_break);
			}
			else if (StatusId == 3)
			{
				return context.getString(R.string.end_lunch);
			}
		}
		
		return EndLabel;
	}
	
	public Form getStartForm()
	{
		return StartForm;
	}
	
	public String getStartLabel(Context context)
	{
		//	See getEndLabel for notes.
		if (TextUtils.isEmpty(StartLabel))
		{
			// The fallbacks are the clock-in, start-break and start-lunch strings, matched to ids
			// 1, 2 and 3 in that order.
			if (StatusId == 1)
			{
				return context.getString(R.string.clock_in);
			}
			else if (StatusId == 2)
			{
				return context.getString(R.string.start_break);
			}
			else if (StatusId == 3)
			{
				return context.getString(R.string.start_lunch);
			}
		}
		
		return StartLabel;
	}
	
	public int getStatusId()
	{
		return StatusId;
	}
	
	public boolean isPaid()
	{
		return IsPaid;
	}
	
	public boolean isRoot()
	{
		return IsRoot;
	}
	
	/**
	 * IsRoot takes part in equals, so changing it can make two definitions that were equal
	 * unequal.
	 */
	public void setRoot(boolean root)
	{
		IsRoot = root;
	}
}
