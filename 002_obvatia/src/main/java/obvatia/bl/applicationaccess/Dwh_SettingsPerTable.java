package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Dwh_settings per table as loaded and stored by its persistence delegate.
 */
public class Dwh_SettingsPerTable extends PersistentObject implements IPOChild {

	/**
	 * The dbFlag field defaults to ' ', so a newly built object counts as unchanged until a caller
	 * sets 'I', 'U' or 'D'.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	private int sourceSystem;
	private String tableName;
	private boolean isFactYN;
	private boolean loadYN;

	public Dwh_SettingsPerTable() {
		super();
	}

	public Dwh_SettingsPerTable(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		// Stores any char as given; nothing here checks it against the four documented values.
		this.dbFlag = dbFlag;
	}

	public int getSourceSystem() {
		return sourceSystem;
	}

	public void setSourceSystem(int sourceSystem) {
		this.sourceSystem = sourceSystem;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * The getter is isIsFactYN because the field is isFactYN, so the bean property is "isFactYN".
	 * Renaming either changes the property name that property-based code sees.
	 */
	public boolean isIsFactYN() {
		return isFactYN;
	}

	public void setIsFactYN(boolean isFactYN) {
		this.isFactYN = isFactYN;
	}

	public boolean isLoadYN() {
		return loadYN;
	}

	public void setLoadYN(boolean loadYN) {
		this.loadYN = loadYN;
	}


	/**
	 * Settings of the table with the given name; the rows of DWH_SETTINGSPERTABLE are keyed by the
	 * table name and have no numeric ID.
	 */
	public Dwh_SettingsPerTable(String tableName) {
		super();
		// The ID keeps whatever the no-argument super constructor sets; the table name is the
		// row's key.
		this.tableName = tableName;
	}

}
