/*
 * Mutable bean holding one prefix rule as three strings plus an ID. It only stores them; nothing
 * in this class matches a scan against the filter or rewrites a prefix.
 */
package obvatia.dto.la;

import java.io.Serializable;

/**
 * UHF tag filter (prefix replacement) sent to the Linen Assistant app.
 */
public class LAUhfTagReaderConfigurationDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String scanPrefixFilter;
	private String replacePrefix;
	private String replaceWith;

	public LAUhfTagReaderConfigurationDTO() {
	}

	/**
	 * Sets all four fields in one call. The three string parameters share a type, so passing them
	 * in the wrong order still compiles but swaps their roles.
	 */
	public LAUhfTagReaderConfigurationDTO(long id, String scanPrefixFilter, String replacePrefix, String replaceWith) {
		this.id = id;
		this.scanPrefixFilter = scanPrefixFilter;
		this.replacePrefix = replacePrefix;
		this.replaceWith = replaceWith;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public String getScanPrefixFilter() {
		return scanPrefixFilter;
	}

	public void setScanPrefixFilter(String scanPrefixFilter) {
		this.scanPrefixFilter = scanPrefixFilter;
	}

	public String getReplacePrefix() {
		return replacePrefix;
	}

	public void setReplacePrefix(String replacePrefix) {
		this.replacePrefix = replacePrefix;
	}

	public String getReplaceWith() {
		return replaceWith;
	}

	public void setReplaceWith(String replaceWith) {
		this.replaceWith = replaceWith;
	}
}
