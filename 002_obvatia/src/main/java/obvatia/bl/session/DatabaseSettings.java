/*
 * Installation-wide settings held in one serializable bean that is filled through its setters.
 * Every setter stores its value as given, without checks. The only derived value is
 * getCustomerLocale, which parses the stored locale text into a java.util.Locale and falls back to
 * the JVM default locale. A malformed locale is therefore noticed only when that method is called,
 * not when it is set.
 */
package obvatia.bl.session;

import java.io.Serializable;
import java.util.Locale;

/**
 * The row of the DATABASESETTINGS table: installation-wide settings read at server start-up.
 */
public class DatabaseSettings implements Serializable {

    /**
     * Fixed version, so serialized copies stay readable after fields are added or removed.
     */
    private static final long serialVersionUID = 1L;

    /** code of the database (installation) */
    private String databaseSettingsCode;
    /** language code of the server messages */
    private String databaseSettingsServerLanCode;
    /** base language of the menus */
    private String databaseSettingsMenuLanCode;
    /** reference year */
    private int databaseSettingsReferenceYear;
    /** reference week */
    private int databaseSettingsReferenceWeek;
    /** home page shown in the client */
    private String databaseSettingsABSHomePage;
    /** garment IDs unique over all plants */
    private boolean databaseSettingsOverAllUniqueGarmentID;
    /** locale, e.g. nl_NL */
    private String databaseSettingsLocale;
    /** time zone ID */
    private String databaseSettingsTimeZone;
    /** labels printed without preview */
    private boolean databaseSettingsPrintLabelsDirectly;
    /** environment name */
    private String databaseSettingsEnvironmentName;
    /** index tablespace */
    private String databaseSettingsTablespaceName;
    /** data tablespace */
    private String databaseSettingsDataTblspaceName;
    /** NLS territory of the database */
    private String databaseSettingsNlsTerritory;
    /** environment stage (test, production, ...) */
    private String databaseSettingsEnvironmentStage;
    /** scans are logged */
    private boolean scansLoggingEnabled;

    public String getDatabaseSettingsCode() {
        return databaseSettingsCode;
    }

    public void setDatabaseSettingsCode(String databaseSettingsCode) {
        this.databaseSettingsCode = databaseSettingsCode;
    }

    public String getDatabaseSettingsServerLanCode() {
        return databaseSettingsServerLanCode;
    }

    public void setDatabaseSettingsServerLanCode(String databaseSettingsServerLanCode) {
        this.databaseSettingsServerLanCode = databaseSettingsServerLanCode;
    }

    public String getDatabaseSettingsMenuLanCode() {
        return databaseSettingsMenuLanCode;
    }

    public void setDatabaseSettingsMenuLanCode(String databaseSettingsMenuLanCode) {
        this.databaseSettingsMenuLanCode = databaseSettingsMenuLanCode;
    }

    public int getDatabaseSettingsReferenceYear() {
        return databaseSettingsReferenceYear;
    }

    /**
     * No range check: any int, including 0 or negative values, is stored as the reference year.
     */
    public void setDatabaseSettingsReferenceYear(int databaseSettingsReferenceYear) {
        this.databaseSettingsReferenceYear = databaseSettingsReferenceYear;
    }

    public int getDatabaseSettingsReferenceWeek() {
        return databaseSettingsReferenceWeek;
    }

    /**
     * Stored without checking that it is a valid week number.
     */
    public void setDatabaseSettingsReferenceWeek(int databaseSettingsReferenceWeek) {
        this.databaseSettingsReferenceWeek = databaseSettingsReferenceWeek;
    }

    public String getDatabaseSettingsABSHomePage() {
        return databaseSettingsABSHomePage;
    }

    public void setDatabaseSettingsABSHomePage(String databaseSettingsABSHomePage) {
        this.databaseSettingsABSHomePage = databaseSettingsABSHomePage;
    }

    public boolean isDatabaseSettingsOverAllUniqueGarmentID() {
        return databaseSettingsOverAllUniqueGarmentID;
    }

    public void setDatabaseSettingsOverAllUniqueGarmentID(boolean databaseSettingsOverAllUniqueGarmentID) {
        this.databaseSettingsOverAllUniqueGarmentID = databaseSettingsOverAllUniqueGarmentID;
    }

    /**
     * Returns the raw text exactly as set; use getCustomerLocale for the parsed form.
     */
    public String getDatabaseSettingsLocale() {
        return databaseSettingsLocale;
    }

    /**
     * Accepts any text, including null, blanks or a hyphenated form; parsing happens later in
     * getCustomerLocale.
     */
    public void setDatabaseSettingsLocale(String databaseSettingsLocale) {
        this.databaseSettingsLocale = databaseSettingsLocale;
    }

    public String getDatabaseSettingsTimeZone() {
        return databaseSettingsTimeZone;
    }

    public void setDatabaseSettingsTimeZone(String databaseSettingsTimeZone) {
        this.databaseSettingsTimeZone = databaseSettingsTimeZone;
    }

    public boolean isDatabaseSettingsPrintLabelsDirectly() {
        return databaseSettingsPrintLabelsDirectly;
    }

    public void setDatabaseSettingsPrintLabelsDirectly(boolean databaseSettingsPrintLabelsDirectly) {
        this.databaseSettingsPrintLabelsDirectly = databaseSettingsPrintLabelsDirectly;
    }

    public String getDatabaseSettingsEnvironmentName() {
        return databaseSettingsEnvironmentName;
    }

    public void setDatabaseSettingsEnvironmentName(String databaseSettingsEnvironmentName) {
        this.databaseSettingsEnvironmentName = databaseSettingsEnvironmentName;
    }

    public String getDatabaseSettingsTablespaceName() {
        return databaseSettingsTablespaceName;
    }

    public void setDatabaseSettingsTablespaceName(String databaseSettingsTablespaceName) {
        this.databaseSettingsTablespaceName = databaseSettingsTablespaceName;
    }

    public String getDatabaseSettingsDataTblspaceName() {
        return databaseSettingsDataTblspaceName;
    }

    public void setDatabaseSettingsDataTblspaceName(String databaseSettingsDataTblspaceName) {
        this.databaseSettingsDataTblspaceName = databaseSettingsDataTblspaceName;
    }

    public String getDatabaseSettingsNlsTerritory() {
        return databaseSettingsNlsTerritory;
    }

    public void setDatabaseSettingsNlsTerritory(String databaseSettingsNlsTerritory) {
        this.databaseSettingsNlsTerritory = databaseSettingsNlsTerritory;
    }

    public String getDatabaseSettingsEnvironmentStage() {
        return databaseSettingsEnvironmentStage;
    }

    public void setDatabaseSettingsEnvironmentStage(String databaseSettingsEnvironmentStage) {
        this.databaseSettingsEnvironmentStage = databaseSettingsEnvironmentStage;
    }

    public boolean isScansLoggingEnabled() {
        return scansLoggingEnabled;
    }

    public void setScansLoggingEnabled(boolean scansLoggingEnabled) {
        this.scansLoggingEnabled = scansLoggingEnabled;
    }

    /**
     * The locale of the setting "language_COUNTRY" (or "language"); the default locale when the
     * setting is empty.
     */
    public Locale getCustomerLocale() {
        // A null value, or one that trims to empty (for example "  "), yields the JVM default
        // locale rather than an empty locale.
        if (databaseSettingsLocale == null || databaseSettingsLocale.trim().length() == 0) {
            return Locale.getDefault();
        }
        // The split treats underscore and hyphen alike, so "nl_NL" and "nl-NL" both give ["nl",
        // "NL"]. String.split drops trailing empty parts, so "nl_" gives ["nl"].
        String[] parts = databaseSettingsLocale.trim().split("[_\\-]");
        if (parts.length == 1) {
            // A single part is taken as the language only, for example "nl" gives a locale with an
            // empty country.
            return new Locale(parts[0]);
        }
        if (parts.length == 2) {
            // Two parts give language and country, for example "nl_NL" gives language nl and
            // country NL.
            return new Locale(parts[0], parts[1]);
        }
        // Three or more parts: the third becomes the locale variant, and any parts after it are
        // ignored.
        return new Locale(parts[0], parts[1], parts[2]);
    }
}
