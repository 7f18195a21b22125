/*
 * Adds a language code and the description text in that language to the string entry of
 * Dwh_String, and takes part in the IPOChild contract through the dbFlag marker. The dimension
 * table, column, factory description and maximum length are repeated as fields of their own. They
 * are not a reference to a Dwh_String, so each description carries its own copy of them.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Dwh_string desc as loaded and stored by its persistence delegate.
 */
public class Dwh_StringDesc extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	private String languageCode;
	private String stringDesc;
	private String dimension_column;
	private String dimension_table;
	private String factorydescription;
	private int maxstringlength;

	public Dwh_StringDesc() {
		super();
	}

	public Dwh_StringDesc(long id) {
		super(id);
	}

	/**
	 * Returns the marker as last set; a freshly built object answers the blank ' ' until setDbFlag
	 * is called.
	 */
	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	/**
	 * Stores any char as given; nothing here limits it to the four codes documented on the field.
	 */
	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public String getStringDesc() {
		return stringDesc;
	}

	public void setStringDesc(String stringDesc) {
		this.stringDesc = stringDesc;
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
