/*
 * Holds one module's settings as plain fields, with the JSON key "ApiModuleId" mapped onto
 * apiModuleId and every other field read under its own name. equals compares every field by value,
 * walking the lang-pack array element by element, while hashCode covers only a subset of those
 * fields. The query methods derive answers from what is stored: the module type decides validity
 * and whether an update is reported, the lang-pack array answers availability, and marker text
 * inside Description switches the punch modes on.
 */
package com.sollaren.customappbuilder.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

public class Module extends BaseModel implements Serializable
{
    /**
     * Kept fixed so serialized instances stay readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Marker text searched for inside Description by usesDriverPunch and usesDriverHelperPunch;
     * matching is a plain case-sensitive substring test.
     */
    private static final String DRIVER_PUNCH_KEY = "#*#*DRIVER PUNCH*#*#";
    private static final String HELPER_PUNCH_KEY = "#*#*HELPER PUNCH*#*#";

    private long CompanyModuleId;
    private long ModuleId;
    private String Name;
    private String Description;
    private String SmallIconUrl;
    private String MediumIconUrl;
    private String LargeIconUrl;
    private String SvgIcon;
    private int Position;
    private ModuleType Type;
    private String Version;
    private Date ModifiedDate;
    private String[] LangPacks;
    private String DefaultLangPack;
    /**
     * Both update flags start true, so a new instance counts as needing module and icon updates
     * until they are cleared through the setters.
     */
    private boolean NeedsModuleUpdate = true;
    private boolean NeedsIconUpdate = true;
    private String IconUri = "";
    /**
     * Only this field takes its JSON name from an annotation, because its field name does not
     * match the key.
     */
    @SerializedName("ApiModuleId")
    private String apiModuleId;

    /**
     * Uses only CompanyModuleId, ModuleId, Position, Name, Version, apiModuleId and the array hash
     * of LangPacks, all of which equals also compares, so equal modules hash alike; a null
     * LangPacks array contributes 0.
     */
    @Override
    public int hashCode()
    {
        return Arrays.hashCode(new Object[]{CompanyModuleId, ModuleId, Position, Name, Version, apiModuleId, Arrays.hashCode(LangPacks)});
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Module module = (Module) obj;

        // The lang-pack check runs only when at least one side has an array; if exactly one is
        // null the modules differ, otherwise lengths and elements must match in order, so
        // {"en","fr"} is not equal to {"fr","en"}.
        if (LangPacks != null || module.LangPacks != null)
        {
            if (LangPacks == null || module.LangPacks == null)
                return false;
            if (LangPacks.length != module.LangPacks.length)
                return false;

            int z = LangPacks.length;
            for (int i = 0; i < z; ++i)
            {
                if (!LangPacks[i].equals(module.LangPacks[i]))
                    return false;
            }
        }

        // Each nullable field matches when both sides are null or both are non-null and equal, so
        // an empty string and null count as different; the local update flags and IconUri take
        // part too, so two modules differing only in NeedsIconUpdate are unequal.
        return
                (CompanyModuleId == module.CompanyModuleId)
                        && (ModuleId == module.ModuleId)
                        && (Position == module.Position)
                        && ((Name != null && module.Name != null && Name.equals(module.Name)) || (Name == null && module.Name == null))
                        && ((Description != null && module.Description != null && Description.equals(module.Description)) || (Description == null && module.Description == null))
                        && ((SmallIconUrl != null && module.SmallIconUrl != null && SmallIconUrl.equals(module.SmallIconUrl)) || (SmallIconUrl == null && module.SmallIconUrl == null))
                        && ((MediumIconUrl != null && module.MediumIconUrl != null && MediumIconUrl.equals(module.MediumIconUrl)) || (MediumIconUrl == null && module.MediumIconUrl == null))
                        && ((LargeIconUrl != null && module.LargeIconUrl != null && LargeIconUrl.equals(module.LargeIconUrl)) || (LargeIconUrl == null && module.LargeIconUrl == null))
                        && ((SvgIcon != null && module.SvgIcon != null && SvgIcon.equals(module.SvgIcon)) || (SvgIcon == null && module.SvgIcon == null))
                        && ((Type != null && module.Type != null && Type.equals(module.Type)) || (Type == null && module.Type == null))
                        && ((Version != null && module.Version != null && Version.equals(module.Version)) || (Version == null && module.Version == null))
                        && ((ModifiedDate != null && module.ModifiedDate != null && ModifiedDate.equals(module.ModifiedDate)) || (ModifiedDate == null && module.ModifiedDate == null))
                        && (NeedsModuleUpdate == module.NeedsModuleUpdate)
                        && (NeedsIconUpdate == module.NeedsIconUpdate)
                        && ((IconUri != null && module.IconUri != null && IconUri.equals(module.IconUri)) || (IconUri == null && module.IconUri == null))
                        && ((DefaultLangPack != null && module.DefaultLangPack != null && DefaultLangPack.equals(module.DefaultLangPack)) || (DefaultLangPack == null && module.DefaultLangPack == null))
                        && ((this.apiModuleId != null && module.apiModuleId != null && this.apiModuleId.equals(module.apiModuleId)) || (this.apiModuleId == null && module.apiModuleId == null));
    }

    public String getApiModuleId()
    {
        return this.apiModuleId;
    }

    public long getCompanyModuleId()
    {
        return CompanyModuleId;
    }

    public String getDefaultLangPack()
    {
        return DefaultLangPack;
    }

    public String getDescription()
    {
        return Description;
    }

    public String getIconUri()
    {
        return IconUri;
    }

    public String[] getLangPacks()
    {
        return LangPacks;
    }

    public String getLargeIconUrl()
    {
        return LargeIconUrl;
    }

    public String getMediumIconUrl()
    {
        return MediumIconUrl;
    }

    public Date getModifiedDate()
    {
        return ModifiedDate;
    }

    public long getModuleId()
    {
        return ModuleId;
    }

    public String getName()
    {
        return Name;
    }

    public int getPosition()
    {
        return Position;
    }

    public String getSmallIconUrl()
    {
        return SmallIconUrl;
    }

    public String getSvgIcon()
    {
        return SvgIcon;
    }

    public ModuleType getType()
    {
        return Type;
    }

    public String getVersion()
    {
        return Version;
    }

    /**
     * Linear scan with an exact, case-sensitive match; a null LangPacks array, or a null argument
     * against non-null entries, gives false.
     */
    public boolean isLanguagePackAvailable(String langPack)
    {
        if (LangPacks != null)
        {
            for (String lang : LangPacks)
            {
                if (lang.equals(langPack))
                    return true;
            }
        }
        return false;
    }

    public boolean isNeedsIconUpdate()
    {
        return NeedsIconUpdate;
    }

    public boolean isNeedsModuleUpdate()
    {
        return NeedsModuleUpdate;
    }

    /**
     * A module is valid only when a type is set and that type is not GpsTracking.
     */
    public boolean isTypeValid()
    {
        return (Type != null && Type != ModuleType.GpsTracking);
    }

    /**
     * Unlike isNeedsModuleUpdate, Messaging and Dispatching modules never report an update
     * whatever the flag says; a null Type with the flag set still returns true.
     */
    public boolean needsModuleUpdate()
    {
        return ((Type != ModuleType.Messaging && Type != ModuleType.Dispatching) && NeedsModuleUpdate);
    }

    public void setApiModuleId(String apiModuleId)
    {
        this.apiModuleId = apiModuleId;
    }

    public void setCompanyModuleId(long companyModuleId)
    {
        CompanyModuleId = companyModuleId;
    }

    public void setDefaultLangPack(String defaultLangPack)
    {
        DefaultLangPack = defaultLangPack;
    }

    public void setDescription(String description)
    {
        Description = description;
    }

    public void setIconUri(String iconUri)
    {
        IconUri = iconUri;
    }

    public void setLangPacks(String[] langPacks)
    {
        LangPacks = langPacks;
    }

    public void setLargeIconUrl(String largeIconUrl)
    {
        LargeIconUrl = largeIconUrl;
    }

    public void setMediumIconUrl(String mediumIconUrl)
    {
        MediumIconUrl = mediumIconUrl;
    }

    public void setModifiedDate(Date modifiedDate)
    {
        ModifiedDate = modifiedDate;
    }

    public void setModuleId(long moduleId)
    {
        ModuleId = moduleId;
    }

    public void setName(String name)
    {
        Name = name;
    }

    public void setNeedsIconUpdate(boolean needsIconUpdate)
    {
        NeedsIconUpdate = needsIconUpdate;
    }

    public void setNeedsModuleUpdate(boolean needsModuleUpdate)
    {
        NeedsModuleUpdate = needsModuleUpdate;
    }

    public void setPosition(int position)
    {
        Position = position;
    }

    public void setSmallIconUrl(String smallIconUrl)
    {
        SmallIconUrl = smallIconUrl;
    }

    public void setSvgIcon(String svgIcon)
    {
        SvgIcon = svgIcon;
    }

    public void setType(ModuleType type)
    {
        Type = type;
    }

    public void setVersion(String version)
    {
        Version = version;
    }

    /**
     * False for a null or empty Description; this test and usesDriverPunch are independent, so a
     * description holding both markers makes both return true.
     */
    public boolean usesDriverHelperPunch()
    {
        return !TextUtils.isEmpty(this.Description) && this.Description.contains(HELPER_PUNCH_KEY);
    }

    public boolean usesDriverPunch()
    {
        return !TextUtils.isEmpty(this.Description) && this.Description.contains(DRIVER_PUNCH_KEY);
    }
}
