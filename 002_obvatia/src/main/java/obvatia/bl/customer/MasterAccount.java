package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * Master account of the customer data, as loaded and stored by its persistence delegate.
 */
public class MasterAccount extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long number;
	private int masterAccountRelation;
	private int useMasterAccount;
	private boolean allowOtherContracts;
	private boolean allowOtherPriceLists;
	private int associationType;
	private String name;
	private double bonus;
	private int bonusInterval;
	private boolean bonusPayable;
	private int ediMethod;
	private int ownedContainer;
	private boolean active;
	private Date dateInactive;
	private String encryptedId;

	public MasterAccount() {
		super();
	}

	public MasterAccount(long id) {
		super(id);
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public int getMasterAccountRelation() {
		return masterAccountRelation;
	}

	public void setMasterAccountRelation(int masterAccountRelation) {
		this.masterAccountRelation = masterAccountRelation;
	}

	public int getUseMasterAccount() {
		return useMasterAccount;
	}

	public void setUseMasterAccount(int useMasterAccount) {
		this.useMasterAccount = useMasterAccount;
	}

	public boolean isAllowOtherContracts() {
		return allowOtherContracts;
	}

	public void setAllowOtherContracts(boolean allowOtherContracts) {
		this.allowOtherContracts = allowOtherContracts;
	}

	public boolean isAllowOtherPriceLists() {
		return allowOtherPriceLists;
	}

	public void setAllowOtherPriceLists(boolean allowOtherPriceLists) {
		this.allowOtherPriceLists = allowOtherPriceLists;
	}

	public int getAssociationType() {
		return associationType;
	}

	public void setAssociationType(int associationType) {
		this.associationType = associationType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getBonus() {
		return bonus;
	}

	public void setBonus(double bonus) {
		this.bonus = bonus;
	}

	public int getBonusInterval() {
		return bonusInterval;
	}

	public void setBonusInterval(int bonusInterval) {
		this.bonusInterval = bonusInterval;
	}

	public boolean isBonusPayable() {
		return bonusPayable;
	}

	public void setBonusPayable(boolean bonusPayable) {
		this.bonusPayable = bonusPayable;
	}

	public int getEdiMethod() {
		return ediMethod;
	}

	public void setEdiMethod(int ediMethod) {
		this.ediMethod = ediMethod;
	}

	public int getOwnedContainer() {
		return ownedContainer;
	}

	public void setOwnedContainer(int ownedContainer) {
		this.ownedContainer = ownedContainer;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public String getEncryptedId() {
		return encryptedId;
	}

	public void setEncryptedId(String encryptedId) {
		this.encryptedId = encryptedId;
	}
}
