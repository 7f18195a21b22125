/*
 * Holds one web menu group: description fields, an ordering number, an active switch and the list
 * of menu dialogs it contains. It also holds a one-character change flag that marks the pending
 * database action for this object. The class keeps only state, and each method reads or replaces a
 * single field.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOSequence;
import obvatia.bl.PersistentObjectDesc;

import java.util.ArrayList;

/**
 * Web menu group as loaded and stored by its persistence delegate.
 */
public class WebMenuGroup extends PersistentObjectDesc implements IPOSequence {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * Starts as an empty list, so a new group reports no dialogs rather than null. The getter
	 * hands out this same list, so adding to it changes the group.
	 */
	private ArrayList<WebMenuDialog> allMenuDialogs = new ArrayList<>();
	private String factoryDescription;
	private String remark;
	private short sequenceNumber;
	private boolean active;

	public WebMenuGroup() {
		super();
	}

	public WebMenuGroup(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public ArrayList<WebMenuDialog> getAllMenuDialogs() {
		return allMenuDialogs;
	}

	public void setAllMenuDialogs(ArrayList<WebMenuDialog> allMenuDialogs) {
		this.allMenuDialogs = allMenuDialogs;
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

}
