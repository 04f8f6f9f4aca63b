/*
 * Holds metadata for an image or audio attachment: an id, notes, a duration in seconds and a type
 * code taken from the two constants. equals compares all four values, treating two nulls as equal.
 * clone builds a new instance carrying the same four values.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;

public class FormFieldBinaryData extends BaseModel implements Serializable, Cloneable
{
  /**
   * Type codes stored in BinaryDataType.
   */
  public static final int BINARY_TYPE_IMAGE = 0;
  public static final int BINARY_TYPE_AUDIO = 1;

  private static final long serialVersionUID = 1L;

  private String Id;
  private int BinaryDataType;
  private String Notes;
  private int DurationSeconds;

  public String getId()
  {
    return Id;
  }

  public void setId(String id)
  {
    Id = id;
  }

  public String getNotes()
  {
    return Notes;
  }

  public void setNotes(String notes)
  {
    Notes = notes;
  }

  public int getDurationSeconds()
  {
    return DurationSeconds;
  }

  public void setDurationSeconds(int durationSeconds)
  {
    DurationSeconds = durationSeconds;
  }

  public int getBinaryDataType()
  {
    return BinaryDataType;
  }

  public void setBinaryDataType(int binaryDataType)
  {
    BinaryDataType = binaryDataType;
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof FormFieldBinaryData))
    {
      return false;
    }
    FormFieldBinaryData fdb = (FormFieldBinaryData) o;
    // Each string matches when both values are equal and non-null or both are null, so a null id
    // never equals a non-null id.
    return (Id != null && fdb.Id != null && Id.equals(fdb.Id) || (Id == null && fdb.Id == null))
        && (Notes != null && fdb.Notes != null && Notes.equals(fdb.Notes) || (Notes == null && fdb.Notes == null))
        && DurationSeconds == fdb.DurationSeconds && BinaryDataType == fdb.BinaryDataType;
  }

  @Override
  public Object clone()
  {
    // Builds the copy through the no-argument constructor instead of super.clone, setting only
    // these four fields.
    FormFieldBinaryData fdb = new FormFieldBinaryData();
    if (Id != null)
    {
      fdb.Id = new String(Id);
    }
    if (Notes != null)
    {
      fdb.Notes = new String(Notes);
    }
    fdb.DurationSeconds = DurationSeconds;
    fdb.BinaryDataType = BinaryDataType;

    return fdb;
  }
}
