package obvatia.bl.scan;

import obvatia.util.ABSUtil;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders the transaction types shown on the UHF monitor by description, then by ID, so the
 * monitor lists them alphabetically in the user's language.
 */
public class TransactionTypeComparatorForUhfMonitor implements Comparator<TransactionType>, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(TransactionType tt1, TransactionType tt2) {
		int compValue = ABSUtil.compareStrings(tt1.getStrDescription(), tt2.getStrDescription());
		if (compValue != 0) {
			return compValue;
		}
		// Ties on description fall back to the ID, so two different types never compare as equal
		// and a sorted set keeps both.
		return Long.compare(tt1.getID(), tt2.getID());
	}
}
