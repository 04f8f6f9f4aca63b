/*
 * Company branding and security settings returned at setup. It gives the user id, company name,
 * layout, colours, logo URLs at three sizes and the handset security level.
 */
package com.sollaren.customappbuilder.models;

/**
 * The user's company settings, as returned by GET /api/v1/setup.
 */
public class Setup extends BaseModel {
    private String UserId;
    private String CompanyName;
    /**
     * A layout name, left as the raw string.
     */
    private String Layout;
    /**
     * The colours are strings exactly as the server sent them; this class does no parsing.
     */
    private String AccentColor;
    private String AccentTextColor;
    private String ButtonColor;
    private String ButtonTextColor;
    /**
     * Logo URLs for three sizes, each possibly null if absent.
     */
    private String SmallLogoUrl;
    private String MediumLogoUrl;
    private String LargeLogoUrl;
    /**
     * Read as an enum, so an unknown server value depends on how the JSON reader handles enums.
     */
    private HandsetSecurityLevelType HandsetSecurityLevel;

    public String getUserId() {
        return UserId;
    }

    public String getCompanyName() {
        return CompanyName;
    }

    public String getLayout() {
        return Layout;
    }

    public String getAccentColor() {
        return AccentColor;
    }

    public String getAccentTextColor() {
        return AccentTextColor;
    }

    public String getButtonColor() {
        return ButtonColor;
    }

    public String getButtonTextColor() {
        return ButtonTextColor;
    }

    public String getSmallLogoUrl() {
        return SmallLogoUrl;
    }

    public String getMediumLogoUrl() {
        return MediumLogoUrl;
    }

    public String getLargeLogoUrl() {
        return LargeLogoUrl;
    }

    public HandsetSecurityLevelType getHandsetSecurityLevel() {
        return HandsetSecurityLevel;
    }
}
