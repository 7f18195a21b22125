/*
 * Pairs an untyped value with an int datatype code in a persistent object.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Flex object as loaded and stored by its persistence delegate.
 */
public class FlexObject extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int datatype;
	/**
	 * Declared as Object, so callers cast on read; nothing here checks that the value agrees with
	 * datatype.
	 */
	private Object value;

	public FlexObject() {
		super();
	}

	public FlexObject(long id) {
		super(id);
	}

	public int getDatatype() {
		return datatype;
	}

	public void setDatatype(int datatype) {
		this.datatype = datatype;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

}
