package obvatia.bl.scan;

/**
 * Link to a unique item as seen by another object.
 */
public class UniqueItemLink extends UniqueItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Adds nothing to UniqueItem; only the type differs, and both constructors simply hand on to
	 * it.
	 */
	public UniqueItemLink() {
		super();
	}

	public UniqueItemLink(long id) {
		super(id);
	}
}
