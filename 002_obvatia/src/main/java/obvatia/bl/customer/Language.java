package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

import java.util.Locale;

/**
 * A language of the system; descriptions and texts are kept per language.
 */
public class Language extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private boolean translateDescription;
	private Locale locale;
	private String legacyLanguageCode;
	private String description;

	public Language() {
		super();
	}

	public Language(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isTranslateDescription() {
		return translateDescription;
	}

	public void setTranslateDescription(boolean translateDescription) {
		this.translateDescription = translateDescription;
	}

	/**
	 * The locale of the language; a language loaded by its code only (no locale stored) gets the
	 * locale built from its code ("EN" = en, "NL_BE" = nl_BE), null without a code.
	 */
	public Locale getLocale() {
		// A stored locale is returned as it is. Without a usable code the stored value is returned
		// too, which is null unless one was set.
		if (locale != null || code == null || code.trim().length() == 0) {
			return locale;
		}
		// The code is trimmed first, and both '_' and '-' split language from country, so " nl-be
		// " and "NL_BE" both give nl_BE. Parts after the second are ignored.
		String[] parts = code.trim().split("[_-]");
		String language = parts[0].toLowerCase(Locale.ROOT);
		// Locale.ROOT keeps the case change from depending on the default locale. The language is
		// lower-cased and the country upper-cased.
		return parts.length == 1 ? new Locale(language) : new Locale(language, parts[1].toUpperCase(Locale.ROOT));
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public String getLegacyLanguageCode() {
		return legacyLanguageCode;
	}

	public void setLegacyLanguageCode(String legacyLanguageCode) {
		this.legacyLanguageCode = legacyLanguageCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Sets empty defaults so that a language that is not found in the database can still be used.
	 */
	public void fillDefaultValues() {
		// Only code and flag are reset; locale, description and legacy code keep their values.
		// With an empty code, getLocale returns only a stored locale.
		code = "";
		translateDescription = false;
	}
}
