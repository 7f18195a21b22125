/*
 * Describes a table to purge: the table name, the names of its date, plant and business unit
 * columns, an extra where clause, a hint and a commit size, plus a description and a remark. Every
 * value is stored and returned as given, and building any statement from them is left to the
 * caller.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Purge table as loaded and stored by its persistence delegate.
 */
public class PurgeTable extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String businessUnitFieldName;
	/**
	 * A primitive int that is 0 on a new object; this class accepts zero or negative sizes without
	 * complaint.
	 */
	private int commitSize;
	private String dateFieldName;
	private String description;
	private String hint;
	private String plantFieldName;
	private String remark;
	private String tableName;
	/**
	 * Stored exactly as text; this class neither parses nor checks it.
	 */
	private String whereClause;

	public PurgeTable() {
		super();
	}

	public PurgeTable(long id) {
		super(id);
	}

	public String getBusinessUnitFieldName() {
		return businessUnitFieldName;
	}

	public void setBusinessUnitFieldName(String businessUnitFieldName) {
		this.businessUnitFieldName = businessUnitFieldName;
	}

	public int getCommitSize() {
		return commitSize;
	}

	public void setCommitSize(int commitSize) {
		this.commitSize = commitSize;
	}

	public String getDateFieldName() {
		return dateFieldName;
	}

	public void setDateFieldName(String dateFieldName) {
		this.dateFieldName = dateFieldName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public String getPlantFieldName() {
		return plantFieldName;
	}

	public void setPlantFieldName(String plantFieldName) {
		this.plantFieldName = plantFieldName;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getWhereClause() {
		return whereClause;
	}

	public void setWhereClause(String whereClause) {
		this.whereClause = whereClause;
	}

}
