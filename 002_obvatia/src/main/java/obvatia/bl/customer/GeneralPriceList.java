/*
 * Holds the header of a price list: code, description, currency, chain, price type and usage,
 * flags for activity and price updates, the authorising user and time, and two live lists of price
 * lines and user groups. As an IPOChild it carries a one-character dbFlag that callers set to
 * record the pending database action. Everything is plain field storage, and no method checks a
 * value or keeps fields in step.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.contract.ContractPriceList;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * A general price list (price list code) that customers and contracts can be linked to.
 */
public class GeneralPriceList extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * Starts empty, so the getter returns a list, not null, on a fresh object. The same list is
	 * returned by reference, so a caller that adds groups changes this price list directly.
	 */
	private ArrayList allUserGroupsPerPriceList = new ArrayList();
	/**
	 * The time and user of authorisation are stored independently; nothing here requires both to
	 * be set together or clears one when the other changes.
	 */
	private Timestamp authorisedTimestamp;
	private SysUserProfile authorisedUser;
	private Chain chain;
	private String code;
	private ContractPriceList contractPriceList;
	private Currency currency;
	private String description;
	private String priceIndexCode;
	/**
	 * An untyped list of price lines that also starts empty and is handed out live. setPriceLines
	 * replaces the whole list rather than merging into it.
	 */
	private ArrayList priceLines = new ArrayList();
	private int priceType;
	/**
	 * A java.sql.Date, so it carries a day rather than a time of day. It stays null until set.
	 */
	private Date priceUpdateLockDate;
	private int usage;
	private UserGroup userGroup;
	/**
	 * All four flags default to false. Only the two-argument constructor can set defaultPriceList
	 * at creation.
	 */
	private boolean active;
	private boolean autoPriceUpdate;
	private boolean defaultPriceList;
	private boolean salesVolumePrice;

	public GeneralPriceList() {
		super();
	}

	/**
	 * Passes the ID to the persistent base, and every other field keeps its default; for example,
	 * dbFlag stays ' ' and both lists start empty.
	 */
	public GeneralPriceList(long id) {
		super(id);
	}

	/**
	 * Price list with the given ID, flagged as default price list or not.
	 */
	public GeneralPriceList(long id, boolean defaultPriceList) {
		// The ID goes to the base first, then the default flag is recorded. GeneralPriceList(7,
		// true) yields ID 7 with isDefaultPriceList() true and isActive() still false.
		super(id);
		this.defaultPriceList = defaultPriceList;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	/**
	 * Any character is accepted unchanged, so the setter does not enforce the documented set of
	 * values.
	 */
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public ArrayList getAllUserGroupsPerPriceList() {
		return allUserGroupsPerPriceList;
	}

	public void setAllUserGroupsPerPriceList(ArrayList allUserGroupsPerPriceList) {
		this.allUserGroupsPerPriceList = allUserGroupsPerPriceList;
	}

	public Timestamp getAuthorisedTimestamp() {
		return authorisedTimestamp;
	}

	public void setAuthorisedTimestamp(Timestamp authorisedTimestamp) {
		this.authorisedTimestamp = authorisedTimestamp;
	}

	public SysUserProfile getAuthorisedUser() {
		return authorisedUser;
	}

	public void setAuthorisedUser(SysUserProfile authorisedUser) {
		this.authorisedUser = authorisedUser;
	}

	public Chain getChain() {
		return chain;
	}

	public void setChain(Chain chain) {
		this.chain = chain;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public ContractPriceList getContractPriceList() {
		return contractPriceList;
	}

	public void setContractPriceList(ContractPriceList contractPriceList) {
		this.contractPriceList = contractPriceList;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPriceIndexCode() {
		return priceIndexCode;
	}

	public void setPriceIndexCode(String priceIndexCode) {
		this.priceIndexCode = priceIndexCode;
	}

	public ArrayList getPriceLines() {
		return priceLines;
	}

	public void setPriceLines(ArrayList priceLines) {
		this.priceLines = priceLines;
	}

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}

	public Date getPriceUpdateLockDate() {
		return priceUpdateLockDate;
	}

	public void setPriceUpdateLockDate(Date priceUpdateLockDate) {
		this.priceUpdateLockDate = priceUpdateLockDate;
	}

	public int getUsage() {
		return usage;
	}

	public void setUsage(int usage) {
		this.usage = usage;
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isAutoPriceUpdate() {
		return autoPriceUpdate;
	}

	public void setAutoPriceUpdate(boolean autoPriceUpdate) {
		this.autoPriceUpdate = autoPriceUpdate;
	}

	public boolean isDefaultPriceList() {
		return defaultPriceList;
	}

	public void setDefaultPriceList(boolean defaultPriceList) {
		this.defaultPriceList = defaultPriceList;
	}

	public boolean isSalesVolumePrice() {
		return salesVolumePrice;
	}

	public void setSalesVolumePrice(boolean salesVolumePrice) {
		this.salesVolumePrice = salesVolumePrice;
	}
}
