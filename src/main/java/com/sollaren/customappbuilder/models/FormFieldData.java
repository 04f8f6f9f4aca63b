/*
 * Holds the captured value of one form field, page or section entry. It is addressed by page,
 * field, instance and section indexes, which FieldPathUtils turns into a Path string and parsePath
 * recovers. A value is either a single Value or a list in Values; setters and the add and remove
 * methods mark the object dirty. snapshot copies the current value into lastValue or lastValues,
 * so isModified and isDeleted can compare against that baseline later. Aggregate results for
 * section fields are fetched from IDataAccess on demand and cached per aggregate type and section
 * field index.
 */
package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormFieldData extends BaseModel implements Serializable
{
  private static final long serialVersionUID = 1L;

  private static final Logger Log = LoggerFactory.getLogger(FormFieldData.class);

  public FormFieldData()
  {
    super();
  }

  /**
   * Each positional constructor fills the given indexes, leaves the rest at -1 to mark them unset,
   * and builds Path at once; the no-argument constructor leaves Path null.
   */
  public FormFieldData(int pPageIndex)
  {
    pageIndex = pPageIndex;
    constructPath();
  }

  public FormFieldData(int pPageIndex, int pFieldIndex)
  {
    pageIndex = pPageIndex;
    fieldIndex = pFieldIndex;
    constructPath();
  }

  public FormFieldData(int pPageIndex, int pFieldIndex, int pInstanceNum)
  {
    pageIndex = pPageIndex;
    fieldIndex = pFieldIndex;
    instanceNum = pInstanceNum;
    constructPath();
  }

  public FormFieldData(int pPageIndex, int pFieldIndex, int pInstanceNum, int pSectionFieldIndex)
  {
    pageIndex = pPageIndex;
    fieldIndex = pFieldIndex;
    instanceNum = pInstanceNum;
    sectionFieldIndex = pSectionFieldIndex;
    constructPath();
  }

  public FormFieldData(int pPageIndex, int pFieldIndex, int pInstanceNum, int pSectionFieldIndex, int pSectionFieldInstanceNum)
  {
    pageIndex = pPageIndex;
    fieldIndex = pFieldIndex;
    instanceNum = pInstanceNum;
    sectionFieldIndex = pSectionFieldIndex;
    sectionFieldInstanceNum = pSectionFieldInstanceNum;
    constructPath();
  }

  private Date Captured;
  /**
   * -1 marks an index that does not apply; isPageOnly and isSectionField test for it.
   */
  private int sectionFieldInstanceNum = -1;
  private int sectionFieldIndex = -1;
  private String Path;
  private int instanceNum = -1;
  private int fieldIndex = -1;
  private int pageIndex = -1;
  private boolean hidden;
  private boolean readOnly;

  /**
   * Keys have the form "aggregateType_sectionFieldIndex".
   */
  private Map<String, Object> AggregateValuesCache; // Cache for Aggregate Section Field values

  public boolean isReadOnly()
  {
    return readOnly;
  }

  public void setReadOnly(boolean readOnly)
  {
    this.readOnly = readOnly;
  }

  private Object Value = null;
  private List<Object> Values = null;

  private boolean label;

  /**
   * Baseline written by snapshot and compared by isModified.
   */
  private Object lastValue;
  private List<Object> lastValues;
  private boolean dirty;

  private Location CapturedAt;

  /**
   * Copies a value for the snapshot. Integer, Long, Double and Boolean are unboxed and reboxed,
   * immutable BigInteger and BigDecimal are shared, strings are copied, and Location and
   * FormFieldBinaryData are cloned. Any other type, and null, yields null.
   */
  private Object cloneValue(Object valueToClone)
  {
    Object target = null;
    if (valueToClone instanceof Integer)
    {
      target = ((Integer)valueToClone).intValue();
    }
    else if (valueToClone instanceof Long)
    {
      target = ((Long)valueToClone).longValue();
    }
    else if (valueToClone instanceof BigInteger)
    {
      target = valueToClone;
    }
    else if (valueToClone instanceof Double)
    {
      target = ((Double)valueToClone).doubleValue();
    }
    else if (valueToClone instanceof BigDecimal)
    {
      target = valueToClone;
    }
    else if (valueToClone instanceof Boolean)
    {
      target = ((Boolean)valueToClone).booleanValue();
    }
    else if (valueToClone instanceof String)
    {
      target = new String((String)valueToClone);
    }
    else if (valueToClone instanceof Location)
    {
      target = ((Location)valueToClone).clone();
    }
    else if (valueToClone instanceof FormFieldBinaryData)
    {
      target = ((FormFieldBinaryData)valueToClone).clone();
    }

    return target;
  }

  private Gson getGson(boolean forExport)
  {
    GsonBuilder gb = new GsonBuilder();
    gb.registerTypeAdapterFactory(new FormFieldDataTypeAdapterFactory(forExport));
    gb.registerTypeAdapter(Date.class, new ISODateTypeAdapter());
    return gb.create();

  }

  /**
   * Appends to the list, creating it on first use and storing an Integer as a Long, as setValue
   * does. An empty string is not added; that branch sets Value to null instead. Every call marks
   * the object dirty.
   */
  public void addValue(Object pValue)
  {
    if (Values == null)
    {
      Values = new ArrayList<>();
    }
    if (pValue instanceof Integer)
    {
      Values.add(new Long(((Integer) pValue).intValue()));
    }
    else if (pValue != null && pValue instanceof String && pValue.toString().length() == 0)
    {
      Value = null;
    }
    else
    {
      Values.add(pValue);
    }
    dirty = true;
  }

  /**
   * Drops Path and the aggregate cache entirely, unlike clearAggregatValuesCache, which keeps the
   * emptied map.
   */
  public void clean()
  {
    Path = null;
    if (this.AggregateValuesCache != null)
    {
      this.AggregateValuesCache.clear();
    }
    this.AggregateValuesCache = null;
  }

  /**
   * Empties both value forms and resets dirty; lastValue and lastValues are kept, so isModified
   * can still report a change.
   */
  public void clear()
  {
    Value = null;
    Values = null;
    dirty = false;
  }

  public void clearAggregatValuesCache()
  {
    if (this.AggregateValuesCache != null)
    {
      Log.debug("clearAggregatValuesCache(): Path={}", this.Path);
      this.AggregateValuesCache.clear();
    }
  }

  public void constructPath()
  {
    Path = FieldPathUtils.buildPath(pageIndex, fieldIndex, instanceNum, sectionFieldIndex, sectionFieldInstanceNum);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof FormFieldData))
    {
      return false;
    }
    FormFieldData otherField = (FormFieldData) obj;

    return Utilities.areObjectsEqual(Path, otherField.Path) && Utilities.areObjectsEqual(Value, otherField.Value)
        && Utilities.areObjectsEqual(Values, otherField.Values);
  }

  /**
   * Looks the result up in the cache under "type_sfi"; for example, type 2 and section field index
   * 5 give "2_5". On a miss it asks pDataAccess, using this object's page and field indexes, and
   * caches a non-null result. A null result is never cached, so it is recomputed on every call.
   */
  public Object getAggregateValue(int pAggregateType, long pFormId, int pSectionFieldIndex, IDataAccess pDataAccess)
  {
    Object aggregateValue = null;
    String fieldSectionTypeKey = String.format(Locale.US, "%d_%d", pAggregateType, pSectionFieldIndex);
    if (AggregateValuesCache != null)
    {
      aggregateValue = AggregateValuesCache.get(fieldSectionTypeKey);
    }
    else
    {
      Log.debug("getAggregateValue(): Cache does not exist yet - aggType={} sfi={} key={}", pAggregateType, pSectionFieldIndex,
          fieldSectionTypeKey);
    }
    if (aggregateValue == null)
    {
      aggregateValue = pDataAccess.getSectionFormAggregateValue(pFormId, pageIndex, fieldIndex, pSectionFieldIndex, pAggregateType);
      Log.debug("getAggregateValue(): Computed agg value - aggType={} sfi={} key={} value={}", pAggregateType, pSectionFieldIndex,
          fieldSectionTypeKey, aggregateValue);
      if (aggregateValue != null)
      {
        saveAggregateValue(pAggregateType, pSectionFieldIndex, aggregateValue);
      }
    }
    else
    {
      Log.debug("getAggregateValue(): Using cached agg value - aggType={} sfi={} key={} value={}", pAggregateType, pSectionFieldIndex,
          fieldSectionTypeKey, aggregateValue);
    }
    return aggregateValue;
  }

  public Map<String, Object> getAggregateValuesCache()
  {
    return AggregateValuesCache;
  }

  public Date getCaptured()
  {
    return Captured;
  }

  public Location getCapturedAt()
  {
    return CapturedAt;
  }

  public int getFieldIndex()
  {
    return fieldIndex;
  }

  public int getInstanceNum()
  {
    return instanceNum;
  }

  public Object getLastValue()
  {
    return this.lastValue;
  }

  public List<Object> getLastValues()
  {
    return lastValues;
  }

  public int getPageIndex()
  {
    return pageIndex;
  }

  public String getPath()
  {
    return Path;
  }

  public int getSectionFieldIndex()
  {
    return sectionFieldIndex;
  }

  public int getSectionFieldInstanceNum()
  {
    return sectionFieldInstanceNum;
  }

  public Object getValue()
  {
    return Value;
  }

  public List<Object> getValues()
  {
    return Values;
  }

  /**
   * True when both value forms are null but the snapshot still held something, since isModified
   * then sees a difference.
   */
  public boolean isDeleted()
  {
    return isModified() && Value == null && Values == null;
  }

  public boolean isDirty()
  {
    return dirty;
  }

  /**
   * A label never counts as empty, whatever its value.
   */
  public boolean isEmpty()
  {
    return !label && this.Value == null && this.Values == null;
  }

  public boolean isHidden()
  {
    return hidden;
  }

  public boolean isLabel()
  {
    return label;
  }

  /**
   * Determines changed value of field.
   * 
   * @return true if the value has changed.
   */
  public boolean isModified()
  {
    // Compares Value with lastValue first, checking the list pair only when the single values
    // match; equals is used for non-null pairs. For example, lastValue 5L and Value 5L with
    // lastValues null and Values [1L] still counts as modified.
    boolean modified = (this.lastValue == null && this.Value != null) || (this.lastValue != null && this.Value == null)
        || (this.lastValue != null && this.Value != null && !this.lastValue.equals(this.Value));
    if (!modified)
    {
      modified = (this.lastValues == null && this.Values != null) || (this.lastValues != null && this.Values == null)
          || (this.lastValues != null && this.Values != null && !this.lastValues.equals(this.Values));
    }
    return modified;
  }

  public boolean isPageOnly()
  {
    return pageIndex != -1 && fieldIndex == -1;
  }

  public boolean isSectionField()
  {
    return sectionFieldIndex != -1;
  }

  /**
   * The reverse of constructPath: overwrites all five indexes with those parsed from the current
   * Path.
   */
  public void parsePath()
  {
    FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(this.Path);
    pageIndex = pathValues.getPageIndex();
    fieldIndex = pathValues.getFieldIndex();
    instanceNum = pathValues.getInstanceNum();
    sectionFieldIndex = pathValues.getSectionFieldIndex();
    sectionFieldInstanceNum = pathValues.getSectionFieldInstanceNum();
  }

  /**
   * Removes the first element equal to pValue; a list left empty becomes null, so isEmpty and
   * isDeleted treat it as no value. When there is no list, nothing happens and dirty is unchanged.
   */
  public void removeValue(Object pValue)
  {
    if (Values != null)
    {
      Values.remove(pValue);
      if (Values.size() == 0)
      {
        Values = null;
      }
      dirty = true;
    }
  }

  public void saveAggregateValue(int pAggregateType, int pSectionFieldIndex, Object pAggregateValue)
  {
    if (AggregateValuesCache == null)
    {
      AggregateValuesCache = new HashMap<>();
    }
    String fieldSectionTypeKey = String.format(Locale.US, "%d_%d", pAggregateType, pSectionFieldIndex);
    AggregateValuesCache.put(fieldSectionTypeKey, pAggregateValue);
    Log.debug("saveAggregateValue(): aggType={} sfi={} key={} value={}", pAggregateType, pSectionFieldIndex, fieldSectionTypeKey,
        pAggregateValue);
  }

  public void setAggregateValuesCache(Map<String, Object> pAggregateValuesCache)
  {
    this.AggregateValuesCache = pAggregateValuesCache;
  }

  public void setCaptured(Date value)
  {
    Captured = value;
  }

  public void setCapturedAt(Location value)
  {
    CapturedAt = value;
  }

  public void setDirty(boolean isDirty)
  {
    dirty = isDirty;
  }

  public void setFieldIndex(int fieldIndex)
  {
    this.fieldIndex = fieldIndex;
  }

  public void setHidden(boolean isHidden)
  {
    hidden = isHidden;
  }

  public void setInstanceNum(int instanceNum)
  {
    this.instanceNum = instanceNum;
  }

  public void setLabel(boolean isForDisplay)
  {
    label = isForDisplay;
  }

  public void setLastValue(Object pValue)
  {
    this.lastValue = pValue;
  }

  public void setLastValues(List<Object> values)
  {
    lastValues = values;
  }

  public void setPageIndex(int pageIndex)
  {
    this.pageIndex = pageIndex;
  }

  public void setPath(String pPath)
  {
    this.Path = pPath;
  }

  /**
   * Normalizes input as addValue does: an Integer becomes a Long and an empty string becomes null.
   * For example, going from null to "" leaves dirty as it was, while going from "a" to "" sets it.
   */
  public void setValue(Object pValue)
  {
    boolean cleared = false;
    cleared = Value == null;
    if (pValue instanceof Integer)
    {
      Value = new Long(((Integer) pValue).intValue());
    }
    else if (pValue != null && pValue instanceof String && pValue.toString().length() == 0)
    {
      Value = null;
    }
    else
    {
      Value = pValue;
    }
    // Only an empty value replacing an empty value leaves the field clean
    cleared = cleared && Value == null;
    if (!cleared)
    {
      dirty = true;
    }
  }

  public void setValues(List<Object> pValues)
  {
    // An empty list is stored as null; the object is marked dirty either way.
    Values = pValues.size() == 0 ? null : pValues;
    dirty = true;
  }

  /**
   * Copies the single value when present, otherwise the list element by element. If both are null,
   * neither baseline is touched, so an earlier baseline remains. Elements of types cloneValue does
   * not handle become null in the copy.
   */
  public void snapshot()
  {
    if (Value != null)
    {
      lastValue = cloneValue(Value);
    }
    else if (Values != null)
    {
      lastValues = new ArrayList<>();
      for (Object value : Values)
      {
        lastValues.add(cloneValue(value));
      }
    }
  }

  /**
   * Builds a new Gson on each call, passing forExport to the adapter factory, and runs the JSON
   * through Utilities.encodeUtf8 before returning it.
   */
  public String toJson(boolean forExport)
  {
    Gson gson = getGson(forExport);
    String json = gson.toJson(this, FormFieldData.class);
    return Utilities.encodeUtf8(json);
  }

  @Override
  public String toString()
  {
    return String.format(Locale.US, "Path=%s, Value=%s, Values=%s, Hidden=%s, ReadOnly=%s", Path, Value, Values, hidden, readOnly);
  }
}
