/*
 * Describes one kind of order: its id, index, caption, version, form, status definitions and the
 * engine version it needs. equals compares all seven of these fields by value. getOrderStatus
 * finds a status by the index stored in it, and the engine checks compare EngineVersion against
 * the highest supported value.
 */
package com.sollaren.customappbuilder.models;

import java.util.List;

public class Order extends BaseModel
{
	/**
	 * Highest engine version this code handles, used by isEngineVersionSupported and
	 * getEngineVersionsStr.
	 */
	private static final int SUPPORTED_ENGINE_VERSION = 1;

	private long OrderDefinitionId;
	private int Index;
	private String Caption;
	private String Version;
	private Form Form;
	private List<OrderStatus> StatusDefinitions;
	private int EngineVersion;

	@Override
	public boolean equals(Object obj)
	{
		Order order = (Order) obj;

		// Form and StatusDefinitions are compared through their own equals, and list equality is
		// order-sensitive.
		return (OrderDefinitionId == order.OrderDefinitionId
				&& Index == order.Index
				&& ((Caption != null && order.Caption != null && Caption.equals(order.Caption)) || (Caption == null && order.Caption == null))
				&& (EngineVersion == order.EngineVersion)
				&& ((Version != null && order.Version != null && Version.equals(order.Version)) || (Version == null && order.Version == null))
				&& ((Form != null && order.Form != null && Form.equals(order.Form)) || (Form == null && order.Form == null))
				&& ((StatusDefinitions != null && order.StatusDefinitions != null && StatusDefinitions.equals(order.StatusDefinitions)) || (StatusDefinitions == null && order.StatusDefinitions == null)));
	}

	public String getCaption()
	{
		return Caption;
	}

	public int getEngineVersion()
	{
		return EngineVersion;
	}

	/**
	 * For example EngineVersion 2 gives "Supported: 1 Actual: 2".
	 */
	public String getEngineVersionsStr()
	{
		return String.format("Supported: %d Actual: %d", SUPPORTED_ENGINE_VERSION, EngineVersion);
	}

	public Form getForm()
	{
		return Form;
	}

	public int getIndex()
	{
		return Index;
	}

	/**
	 * Returns the first status whose own index equals the argument, not the one at that list
	 * position, or null when none matches.
	 */
	public OrderStatus getOrderStatus(int index)
	{
		for (OrderStatus os : StatusDefinitions)
		{
			if (os.getIndex() == index)
				return os;
		}
		return null;
	}

	public List<OrderStatus> getStatusDefinitions()
	{
		return StatusDefinitions;
	}

	public String getVersion()
	{
		return Version;
	}

	public boolean isEngineVersionSupported()
	{
		// Any version up to and including 1 passes, so 0 counts as supported while 2 does not.
		return EngineVersion <= SUPPORTED_ENGINE_VERSION;
	}

	public void setCaption(String caption)
	{
		Caption = caption;
	}

	public void setEngineVersion(int engineVersion)
	{
		EngineVersion = engineVersion;
	}

	public void setForm(Form form)
	{
		Form = form;
	}

	public void setOrderDefinitionId(long id)
	{
		OrderDefinitionId = id;
	}

	public void setStatusDefinitions(List<OrderStatus> statusDefinitions)
	{
		StatusDefinitions = statusDefinitions;
	}

	public void setVersion(String version)
	{
		Version = version;
	}
}
