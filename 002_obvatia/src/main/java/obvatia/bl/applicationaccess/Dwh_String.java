/*
 * Holds one string entry as a plain persistent value object: the dimension table and column it
 * belongs to, a factory description and a maximum string length. Nothing is validated; each field
 * is set through its setter after construction, and the id constructor hands the key to
 * PersistentObject.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Dwh_string as loaded and stored by its persistence delegate.
 */
public class Dwh_String extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String dimension_column;
	private String dimension_table;
	private String factorydescription;
	/**
	 * A new object holds 0 here until the setter is called.
	 */
	private int maxstringlength;

	public Dwh_String() {
		super();
	}

	public Dwh_String(long id) {
		super(id);
	}

	public String getDimension_column() {
		return dimension_column;
	}

	public void setDimension_column(String dimension_column) {
		this.dimension_column = dimension_column;
	}

	public String getDimension_table() {
		return dimension_table;
	}

	public void setDimension_table(String dimension_table) {
		this.dimension_table = dimension_table;
	}

	public String getFactorydescription() {
		return factorydescription;
	}

	public void setFactorydescription(String factorydescription) {
		this.factorydescription = factorydescription;
	}

	public int getMaxstringlength() {
		return maxstringlength;
	}

	public void setMaxstringlength(int maxstringlength) {
		this.maxstringlength = maxstringlength;
	}

}
