/*
 * Models one field of a form definition: its display and input settings (caption, control and data
 * type, currency, phone and date formats, lookup values, scan rules) plus parsed formula and
 * condition tokens. The add methods fill the reference lists and maps, creating each on first use
 * and skipping duplicate ids, so their getters return null until something has been added.
 * Calculation and condition state is read back through isCalculationField, isConditionField and
 * hasInverseResult. validateScanText checks scanned input against the attached ScanParameters. A
 * field inside a section links to its FormSection, whose sibling fields getSectionFieldIndiciesCsv
 * lists.
 */
package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.calc.CABCalcToken;
import com.sollaren.customappbuilder.calc.CABCalcTokenType;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.internal.LinkedHashTreeMap;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FormField extends BaseModel implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Builds a comma-separated list of the indexes of this field's section siblings, skipping Label
   * controls and stopping after maxCount entries; for siblings with indexes 0 (Label), 1, 2 and 3
   * and a maxCount of 2 the result is "1,2". The result is an empty string when the field has no
   * section or maxCount is zero or less.
   */
  public String getSectionFieldIndiciesCsv(int maxCount)
  {
    StringBuilder sectionFieldIndicies = new StringBuilder();
    if (isSectionField())
    {
      int sectionFieldsCount = this.Section.getFields().size();
      int fieldCount = 0;
      // The loop ends at whichever comes first: the non-label count reaching maxCount or the end
      // of the section's field list.
      for (int sfi = 0; fieldCount < maxCount && sfi < sectionFieldsCount; sfi++)
      {
        FormField sectionField = this.Section.getFields().get(sfi);
        if (sectionField.getControlType() != FieldControlType.Label)
        {
          // A comma goes only between entries, so there is never a leading or trailing separator.
          if (sectionFieldIndicies.length() > 0)
          {
            sectionFieldIndicies.append(',');
          }
          sectionFieldIndicies.append(sectionField.getIndex());
          fieldCount++;
        }
      }
    }
    return sectionFieldIndicies.toString();
  }

  @SerializedName("ApiFieldId")
  private String apiFieldId;
  /**
   * Null when the field is not inside a section; isSectionField and isSectionFieldRequired test
   * exactly this.
   */
  private FormSection Section;
  private int pageIndex;
  private List<String> calcReferences;
  /**
   * Ids kept per condition type; filled through addConditionReference and read through
   * getConditionReferences.
   */
  private Map<FormConditionType, List<String>> conditionReferences;
  private List<String> customListChildReferences;
  private List<String> customListFilterReferences;

  public FormField()
  {
    super();
  }

  /**
   * Records refFieldId once; a repeated id is ignored, so the list never holds duplicates.
   */
  public void addCalculationReference(String refFieldId)
  {
    if (calcReferences == null)
    {
      calcReferences = new ArrayList<>();
    }
    if (!calcReferences.contains(refFieldId))
    {
      calcReferences.add(refFieldId);
    }
  }

  /**
   * Keeps a separate de-duplicated id list for each condition type, creating the map and the list
   * lazily; the same id may appear under several types.
   */
  public void addConditionReference(FormConditionType conditionType, String refFieldId)
  {
    if (conditionReferences == null)
    {
      conditionReferences = new HashMap<>();
    }
    List<String> references = conditionReferences.get(conditionType);
    if (references == null)
    {
      references = new ArrayList<>();
      conditionReferences.put(conditionType, references);
    }

    if (!references.contains(refFieldId))
    {
      references.add(refFieldId);
    }
  }

  /**
   * Unlike the reference adders, this replaces any token list already stored for the type instead
   * of merging into it.
   */
  public void addConditionTokens(FormConditionType conditionType, List<CABCalcToken> conditions)
  {
    if (conditionTokens == null)
    {
      conditionTokens = new HashMap<>();
    }
    conditionTokens.put(conditionType, conditions);
  }

  public void addCustomListChildReference(String refFieldId)
  {
    if (customListChildReferences == null)
    {
      customListChildReferences = new ArrayList<>();
    }
    if (!customListChildReferences.contains(refFieldId))
    {
      customListChildReferences.add(refFieldId);
    }
  }

  public void addCustomListFilterReference(String refFieldId)
  {
    if (customListFilterReferences == null)
    {
      customListFilterReferences = new ArrayList<>();
    }
    if (!customListFilterReferences.contains(refFieldId))
    {
      customListFilterReferences.add(refFieldId);
    }
  }

  /**
   * True while the instance count is below EntryLimit; with the default limit of 1, a count of 0
   * passes and a count of 1 fails.
   */
  public boolean checkScanCount(int pInstanceCount)
  {
    return EntryLimit > pInstanceCount;
  }

  /**
   * Two fields are equal when their Index matches and their Captions match through
   * Utilities.areObjectsEqual; no other setting is compared.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof FormField))
    {
      return false;
    }
    FormField otherField = (FormField) obj;
    return Index == otherField.Index && Utilities.areObjectsEqual(Caption, otherField.Caption);
  }

  public String getApiFieldId()
  {
    return apiFieldId;
  }

  public List<String> getCalcReferences()
  {
    return calcReferences;
  }

  private List<CABCalcToken> calcTokens;

  public List<CABCalcToken> getCalcTokens()
  {
    return calcTokens;
  }

  private String Caption;

  public String getCaption()
  {
    return Caption;
  }

  public void setCaption(String caption)
  {
    Caption = caption;
  }

  private FieldAttribute Attribute;

  public void setAttribute(FieldAttribute value)
  {
    Attribute = value;
  }

  private String Formula;

  public String getFormula()
  {
    return Formula;
  }

  public void setFormula(String formula)
  {
    Formula = formula;
  }

  /**
   * Condition text per type; the token lists for the same types are held separately in
   * conditionTokens and set through addConditionTokens.
   */
  private Map<FormConditionType, String> Conditions;

  private Map<FormConditionType, List<CABCalcToken>> conditionTokens;

  public Map<FormConditionType, List<CABCalcToken>> getConditionTokens()
  {
    return conditionTokens;
  }

  public String getCondition(FormConditionType condType)
  {
    if (Conditions == null)
    {
      return null;
    }
    return Conditions.get(condType);
  }

  public Map<FormConditionType, String> getConditions()
  {
    return Conditions;
  }

  private int Index;

  public int getIndex()
  {
    return Index;
  }

  public void setIndex(int index)
  {
    Index = index;
  }

  /**
   * Entry cap that checkScanCount compares instance counts against.
   */
  private int EntryLimit = 1;

  public int getEntryLimit()
  {
    return EntryLimit;
  }

  public void setEntryLimit(int entryLimit)
  {
    EntryLimit = entryLimit;
  }

  private InstanceType Instances = InstanceType.SingleType;

  public InstanceType getInstances()
  {
    return Instances;
  }

  public void setInstances(InstanceType value)
  {
    Instances = value;
  }

  private FieldDataType DataType = FieldDataType.Text;

  public FieldDataType getDataType()
  {
    return DataType;
  }

  public void setDataType(FieldDataType value)
  {
    DataType = value;
  }

  private FieldControlType ControlType = FieldControlType.TextBox;

  public FieldControlType getControlType()
  {
    return ControlType;
  }

  public void setControlType(FieldControlType value)
  {
    ControlType = value;
  }

  private boolean Required = false;

  public boolean isRequired()
  {
    return Required;
  }

  @SerializedName("TextEntryType")
  private TextEntryType textEntryType = TextEntryType.Alpha;

  private boolean EmailCC;

  public void setEmailCC(boolean emailCC)
  {
    EmailCC = emailCC;
  }

  private boolean HideOnDevice;

  public boolean isHideOnDevice()
  {
    return HideOnDevice;
  }

  private Currency Currency = new Currency();

  public Currency getCurrency()
  {
    return Currency;
  }

  public void setCurrency(Currency value)
  {
    Currency = value;
  }

  @SerializedName("PhoneFormat")
  private PhoneFormat phoneFormat = PhoneFormat.US;

  public PhoneFormat getPhoneFormat()
  {
    return phoneFormat;
  }

  public void setPhoneFormat(PhoneFormat value)
  {
    phoneFormat = value;
  }

  private DateTimeParts DateTimeFormat = DateTimeParts.DateTime;

  public DateTimeParts getDateTimeFormat()
  {
    return DateTimeFormat;
  }

  public void setDateTimeFormat(DateTimeParts inDateTimeFormat)
  {
    DateTimeFormat = inDateTimeFormat;
  }

  private Map<String, String> LookupValues;

  public Map<String, String> getLookupValues()
  {
    return LookupValues;
  }

  public void setLookupValues(Map<String, String> lookupValues)
  {
    LookupValues = lookupValues;
  }

  /**
   * Integer keys giving the order lookup values should take; used only when its size matches
   * LookupValues.
   */
  private List<Integer> LookupKeyOrdering;

  /**
   * Rebuilds LookupValues as a new map filled in LookupKeyOrdering order, looking each key up by
   * its string form; for example, ordering [3, 1] on {"1":"A","3":"C"} inserts "3" and then "1".
   * Nothing changes when either collection is null or their sizes differ, and a key missing from
   * LookupValues is stored with a null value.
   */
  public void orderLookupValuesByOrderingKey()
  {
    if (LookupKeyOrdering != null && LookupValues != null && LookupValues.size() == LookupKeyOrdering.size())
    {
      Map<String, String> orderedLookupValues = new LinkedHashTreeMap<>();
      for (Integer key : LookupKeyOrdering)
      {
        String keyAsString = String.valueOf(key);
        orderedLookupValues.put(keyAsString, LookupValues.get(keyAsString));
      }
      LookupValues = orderedLookupValues;
    }
  }

  private List<String> Values;

  public List<String> getValues()
  {
    return Values;
  }

  private int MinValue = 0;

  private int MaxValue = 60;

  public int getMaxValue()
  {
    return MaxValue;
  }

  @SerializedName("CustomListReference")
  private CustomListFormFieldReference customListFormFieldReference;

  public CustomListFormFieldReference getCustomListFormFieldReference()
  {
    return customListFormFieldReference;
  }

  @SerializedName("CustomListData")
  private CustomListFormFieldData customListFormFieldData;

  public CustomListFormFieldData getCustomListFormFieldData()
  {
    return customListFormFieldData;
  }

  private ScanParameters ScanParameters;

  public void setScanParameters(ScanParameters pScanParameters)
  {
    this.ScanParameters = pScanParameters;
  }

  /**
   * A field counts as calculated only when it has at least one token; an empty list behaves like
   * no list.
   */
  public boolean isCalculationField()
  {
    return calcTokens != null && calcTokens.size() > 0;
  }

  /**
   * True for any stored token list, even an empty one, unlike isCalculationField.
   */
  public boolean isConditionField(FormConditionType ct)
  {
    return getConditionTokens(ct) != null;
  }

  public boolean isCustomListChild()
  {
    return this.customListFormFieldReference != null;
  }

  /**
   * Treats a condition as negated when its token list ends in a Function token whose value is
   * "not"; a null or empty list gives false.
   */
  public boolean hasInverseResult(FormConditionType ct)
  {
    List<CABCalcToken> tokens = getConditionTokens(ct);
    if (tokens == null)
    {
      return false;
    }
    boolean inverseResult = false;
    int tokenCount = tokens.size();
    if (tokenCount > 0)
    {
      CABCalcToken lastToken = tokens.get(tokenCount - 1);
      inverseResult = (lastToken.getTokenType() == CABCalcTokenType.Function && lastToken.getTokenValue().equals("not"));
    }
    return inverseResult;
  }

  public List<CABCalcToken> getConditionTokens(FormConditionType conditionType)
  {
    if (conditionTokens != null)
    {
      return conditionTokens.get(conditionType);
    }
    return null;
  }

  public List<String> getConditionReferences(FormConditionType conditionType)
  {
    if (conditionReferences == null)
    {
      return null;
    }
    return conditionReferences.get(conditionType);
  }

  public List<String> getCustomListChildReferences()
  {
    return customListChildReferences;
  }

  public List<String> getCustomListFilterReferences()
  {
    return customListFilterReferences;
  }

  public FormSection getSection()
  {
    return Section;
  }

  public void setSection(FormSection section)
  {
    Section = section;
  }

  public boolean isSectionField()
  {
    return Section != null;
  }

  /**
   * Required only when the field sits in a section that demands at least one instance.
   */
  public boolean isSectionFieldRequired()
  {
    return isSectionField() && Section.getMinInstanceCount() > 0;
  }

  public ScanParameters getScanParameters()
  {
    return ScanParameters;
  }

  @Override
  public String toString()
  {
    return String.format(Locale.US, "Index=%d, Caption=%s", Index, Caption);
  }

  /**
   * Expects ScanParameters to be set. The text is rejected if it is empty or longer than 1000
   * characters, then held to the exact configured length unless that length is -1, and finally
   * checked by the validation type. For a length of 8 and StartsWith "AB", "AB123456" passes,
   * while "AB1234" fails on length.
   */
  public boolean validateScanText(String pText)
  {
    // Scanned text is limited to 1000 characters
    if (1000 < pText.length())
    {
      return false;
    }
    if (pText.isEmpty())
    {
      return false;
    }
    // A text length of -1 accepts any length
    if (ScanParameters.getTextLength() != -1 && pText.length() != ScanParameters.getTextLength())
    {
      return false;
    }
    switch (ScanParameters.getValidationType())
    {
    case StartsWith:
      return pText.startsWith(ScanParameters.getValidationText());
    case EndsWith:
      return pText.endsWith(ScanParameters.getValidationText());
    case Contains:
      return pText.contains(ScanParameters.getValidationText());
    // Any other validation type accepts text that has passed the length checks.
    default:
      return true;
    }
  }

  public void setApiFieldId(String apiFieldId)
  {
    this.apiFieldId = apiFieldId;
  }

  public void setPageIndex(int pageIndex)
  {
    this.pageIndex = pageIndex;
  }

  public void setCalcTokens(List<CABCalcToken> calcTokens)
  {
    this.calcTokens = calcTokens;
  }

  public int getPageIndex()
  {
    return pageIndex;
  }
}
