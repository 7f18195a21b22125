/*
 * One detail line of a sorting scheme as a persistent child record: a back reference to the
 * scheme, an integer priority, an integer field number and a char database flag, all stored
 * unchecked.
 */
package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Detail line of an LTX sorting scheme: which items go to which sort location.
 */
public class LTXSortingSchemeDetail extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private char dbFlag;
	private LTXSortingScheme sortingScheme;
	/**
	 * Priority and field number are ints defaulting to 0; this class never sorts or compares
	 * details by priority.
	 */
	private int priority;
	private int fieldNumber;

	public LTXSortingSchemeDetail() {
		super();
	}

	public LTXSortingSchemeDetail(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public LTXSortingScheme getSortingScheme() {
		return sortingScheme;
	}

	public void setSortingScheme(LTXSortingScheme sortingScheme) {
		this.sortingScheme = sortingScheme;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getFieldNumber() {
		return fieldNumber;
	}

	public void setFieldNumber(int fieldNumber) {
		this.fieldNumber = fieldNumber;
	}
}
