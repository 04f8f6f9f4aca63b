package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of users and/or groups of users (recipients).
 *
 */
public class Recipients extends BaseModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	@SerializedName(value = "Users")
	private List<User> users = new ArrayList<User>();

	@SerializedName(value = "Groups")
	private List<Group> groups = new ArrayList<Group>();
	
	/**
	 * Add another recipients object to this object. This does not remove duplicates when adding.
	 * 
	 * @param recipients The other object to add.
	 */
	public void addAll(Recipients recipients)
	{
		// Appends the other object's references to these lists. A null argument throws
		// NullPointerException on the field access.
		users.addAll(recipients.users);
		groups.addAll(recipients.groups);
	}
	
	public void addGroup(Group group)
	{
		groups.add(group);
	}
	
	public void addUser(User user)
	{
		users.add(user);
	}
	
	/**
	 * Determines if the specified user is in the recipients list.
	 * 
	 * @param user The user to lookup.
	 * @return True if the user is found, otherwise false.
	 */
	public boolean contains(User user)
	{
		// Matches through User.equals, so any user with the same Id and UserId is found, whatever
		// its name.
		return users.contains(user);
	}
	
	/**
	 * Determines if the specified group is in the recipients list.
	 * 
	 * @param group The group to lookup.
	 * @return True if the group is found, otherwise false.
	 */
	public boolean contains(Group group)
	{
		return groups.contains(group);
	}
	
	/**
	 * Checks equality of this object with the specified object.
	 * 
	 * @param o one object to compare.
	 * @return true if the objects are equal, false otherwise.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		
		if (!(o instanceof Recipients))
		{
			return false;
		}
		
		Recipients c = (Recipients)o;
		
		if (!Utilities.areListsEqual(users, c.users))
		{
			return false;
		}
		
		return Utilities.areListsEqual(groups, c.groups);
	}

	/**
	 * Gets the recipients groups of users.
	 * 
	 * @return A list of groups.
	 */
	public List<Group> getGroups()
	{
		// Returns the live list, not a copy, so changes made by the caller alter this object.
		return groups;
	}

	/**
	 * Gets the names of this object's recipients, separated by '; ' and in the order:
	 * 1) users, 2) groups.
	 * 
	 * @return The joined names.
	 */
	public String getNames()
	{
		// Drops the trailing "; " after the last name. Example: users A and B and no groups give
		// "A; B; ", which becomes "A; B". With no users and no groups the result is "".
		StringBuffer buffer = new StringBuffer();
		
		for (User user : users)
		{
			buffer.append(user.getName());
			buffer.append("; ");
		}
		
		for (Group group : groups)
		{
			buffer.append(group.getFullName());
			buffer.append("; ");
		}
		
		if (buffer.length() > 0)
		{
			buffer.setLength(buffer.length() - 2);
		}
		
		return buffer.toString();
	}
	
	/**
	 * Gets a list of users contained within this object.
	 * 
	 * @return A list of users.
	 */
	public List<User> getUsers()
	{
		return users;
	}

	/**
	 * Determines if this object does not contain any users or groups.
	 * 
	 * @return True if the object has no users and no groups, otherwise, false.
	 */
	public boolean isEmpty()
	{
		return users.isEmpty() && groups.isEmpty();
	}
	
	public void removeGroup(Group group)
	{
		groups.remove(group);
	}
	
	public void removeUser(User user)
	{
		// List.remove drops only the first equal element, so duplicates added through addAll
		// remain.
		users.remove(user);
	}

	public void setGroups(List<Group> groups)
	{
		// Stores the given reference. Passing null makes later calls such as isEmpty or getNames
		// throw.
		this.groups = groups;
	}

	public void setUsers(List<User> users)
	{
		this.users = users;
	}
	
	/**
	 * Writes each entry as "id,name;", or as "id,;" when names are left out.
	 */
	public String toDebugString(boolean includeNames)
	{
		StringBuffer buffer = new StringBuffer();
		
		for (User user : users)
		{
			if (includeNames)
			{
				buffer.append(user.getId());
				buffer.append(',');
				buffer.append(user.getName());
				buffer.append(';');
			}
			else
			{
				buffer.append(user.getId());
				buffer.append(',');
				buffer.append(';');
			}
		}
		
		for (Group group : groups)
		{
			if (includeNames)
			{
				buffer.append(group.getGroupId());
				buffer.append(',');
				buffer.append(group.getName());
				buffer.append(';');
			}
			else
			{
				buffer.append(group.getGroupId());
				buffer.append(',');
				buffer.append(';');
			}
		}
		
		if (buffer.length() > 0)
		{
			buffer.setLength(buffer.length() - 1);
		}
		
		return buffer.toString();
	}
	
	@Override
	public String toString()
	{
		return toDebugString(true);
	}
}
