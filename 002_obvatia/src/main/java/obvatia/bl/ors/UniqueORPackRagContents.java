/*
 * Persistent link from one RaggedItem to the UniqueORPackContents line it was part of. Both
 * references start null and are set separately with no checks, so either side may be absent.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.RaggedItem;

/**
 * Ragged item that was part of the contents of a unique OR pack.
 */
public class UniqueORPackRagContents extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private RaggedItem raggedItem;
	/**
	 * Points to the content line, not to the pack itself; the pack's item is reached through that
	 * line's getUniqueItem.
	 */
	private UniqueORPackContents uniqueORPackContents;

	public UniqueORPackRagContents() {
		super();
	}

	public UniqueORPackRagContents(long id) {
		super(id);
	}

	public RaggedItem getRaggedItem() {
		return raggedItem;
	}

	public void setRaggedItem(RaggedItem raggedItem) {
		this.raggedItem = raggedItem;
	}

	public UniqueORPackContents getUniqueORPackContents() {
		return uniqueORPackContents;
	}

	public void setUniqueORPackContents(UniqueORPackContents uniqueORPackContents) {
		this.uniqueORPackContents = uniqueORPackContents;
	}
}
