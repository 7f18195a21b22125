/*
 * Stores one tag filter's three strings: the prefix a scanned tag must start with, a prefix to
 * replace and its replacement. The class performs no matching or replacing itself, and null or
 * empty values are stored unchecked.
 */
package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

/**
 * Filter of scanned UHF tags: tags starting with a prefix are accepted, optionally with the
 * prefix replaced.
 */
public class UHFTagFilter extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String scanPrefixFilter;
	/**
	 * Kept apart from scanPrefixFilter, so the prefix that is replaced need not be the prefix that
	 * is filtered on.
	 */
	private String replacePrefix;
	private String replaceWith;

	public UHFTagFilter() {
		super();
	}

	public UHFTagFilter(long id) {
		super(id);
	}

	public String getScanPrefixFilter() {
		return scanPrefixFilter;
	}

	public String getReplacePrefix() {
		return replacePrefix;
	}

	public String getReplaceWith() {
		return replaceWith;
	}

	public void setScanPrefixFilter(String scanPrefixFilter) {
		this.scanPrefixFilter = scanPrefixFilter;
	}

	public void setReplacePrefix(String replacePrefix) {
		this.replacePrefix = replacePrefix;
	}

	public void setReplaceWith(String replaceWith) {
		this.replaceWith = replaceWith;
	}
}
