package obvatia.dal.uhf;

import obvatia.bl.uhf.UHFTagFilter;
import obvatia.dal.IPersistenceDelegate;

/**
 * Data access for the UHF tag filters (prefix filters and replacements of scanned tags).
 */
public interface IPDUHFTagFilter extends IPersistenceDelegate<UHFTagFilter> {
}
