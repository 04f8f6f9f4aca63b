package com.sollaren.customappbuilder.models;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A user.
 * 
 */
public class User extends BaseModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static User fromJson(String json)
	{
		return BaseModel.getGson().fromJson(json, User.class);
	}
	
	/**
	 * The user identifier.
	 */
	private int Id;

	/**
	 * The name of the user.
	 */
	private String Name;
	
	/**
	 * The routing module types.
	 */
	private ModuleType[] RoutingModuleTypes;

	/**
	 * The second user identifier; both identifiers are compared in equals.
	 */
	private int UserId;
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		
		if (!(o instanceof User))
		{
			return false;
		}
		
		User u = (User)o;
		
		// Only the two ids count. Name and RoutingModuleTypes are ignored, so Recipients.contains
		// and removeUser match users by id alone.
		return Id == u.Id && UserId == u.UserId;
	}
	
	@Override
	public int hashCode()
	{
		return 31 * Id + UserId;
	}
	
	/**
	 * Gets the user identifier.
	 */
	public int getId()
	{
		return Id;
	}
	
	/**
	 * Gets the name of the user.
	 */
	public String getName()
	{
		return Name;
	}
	
	/**
	 * Gets a value indicating whether this user has the routing module type in their profile.
	 * 
	 * @param routingModuleType The module type to check membership.
	 */
	public boolean hasRoutingModuleType(ModuleType routingModuleType)
	{
		// A null array means no module types, so the result is false.
		if (RoutingModuleTypes != null)
		{
			for (ModuleType u : RoutingModuleTypes)
			{
				if (u == routingModuleType)
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean isEmpty()
	{
		// RoutingModuleTypes plays no part here.
		return TextUtils.isEmpty(Name) && Id == 0 && UserId == 0;
	}
	
	/**
	 * Sets the user identifier.
	 */
	public void setId(int id)
	{
		Id = id;
	}
	
	/**
	 * Sets the name of the user.
	 */
	public void setName(String name)
	{
		Name = name;
	}
	
	@Override
	public String toString()
	{
		// May return null when no name is set.
		return Name;
	}
}
