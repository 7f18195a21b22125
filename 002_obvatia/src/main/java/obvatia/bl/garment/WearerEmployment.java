/*
 * Holds one employment of a wearer: its locker, delivery and distribution points, garment
 * dispenser, function, prices, budgets, embroidery lettering, flag and card number. It also owns
 * child lists of inventories, default prices and work orders. As an IPOChild it carries a dbFlag,
 * which starts as a space and becomes 'I' when fillDefaultValues runs. makeCopy narrows the copy
 * made by PersistentObject to this type. fillDefaultValues sets a new employment's sequence
 * number, credit, flag and lists, and leaves the links and budgets for the caller to set.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.dto.DTONumber;

/**
 * Wearer employment of the garment module, with the values its persistence delegate loads and stores.
 */
public class WearerEmployment extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * Back reference to the owning wearer. Nothing here keeps it in step with that wearer's
	 * employment list.
	 */
	private Wearer wearer;
	private ArrayList<WearerInventory> wearerInventories = new ArrayList<>();
	/**
	 * externalLocker and locker are two independent references; neither setter touches the other.
	 */
	private Locker externalLocker;
	private Locker locker;
	private DeliveryPoint deliveryPoint;
	private DistributionPoint distributionPoint;
	private GarmentDispenser garmentDispenser;
	private short sequenceNumber;
	/**
	 * A single price object held apart from the defaultPrices list. Setting one does not add to or
	 * update the other.
	 */
	private WearerEmpPrice actualPrice;
	private WearerFunction wearerFunction;
	private Date flagStartDate;
	/**
	 * An untyped list, so callers can add any object to it. The getter returns the live list.
	 */
	private ArrayList defaultPrices = new ArrayList();
	private String cardNumber;
	private int dispenseCredit;
	private Flag flag;
	private ArrayList<WorkOrder> workOrderList = new ArrayList<>();
	private boolean createBudgetTransAfterInsert;
	private Date garmentsBudgetChangeDate;
	private String embroideryLetteringLine1;
	private String embroideryLetteringLine2;
	private String embroideryLetteringLine3;
	private DTONumber DTOWearer;
	/**
	 * actualBudget, reservedBudget and annualBudgetIncrease are Strings here, while
	 * WearerBudgetTransaction keeps its budget amounts as ints. Converting between the two is left
	 * to the caller.
	 */
	private String actualBudget;
	private String reservedBudget;
	private String annualBudgetIncrease;
	private Date annualBudgetDueDate;
	private boolean existUniqueItemNonPool;
	private DeliveryPoint mainCustDeliveryPoint;
	private boolean attachUniqueItemFlags;
	/**
	 * Starts as a space character; fillDefaultValues changes it to 'I'.
	 */
	private char dbFlag = ' ';

	public WearerEmployment() {
		super();
	}

	public WearerEmployment(long id) {
		super(id);
	}

	public Wearer getWearer() {
		return wearer;
	}

	public void setWearer(Wearer wearer) {
		this.wearer = wearer;
	}

	public ArrayList<WearerInventory> getWearerInventories() {
		return wearerInventories;
	}

	public void setWearerInventories(ArrayList<WearerInventory> wearerInventories) {
		this.wearerInventories = wearerInventories;
	}

	public Locker getExternalLocker() {
		return externalLocker;
	}

	public void setExternalLocker(Locker externalLocker) {
		this.externalLocker = externalLocker;
	}

	public Locker getLocker() {
		return locker;
	}

	public void setLocker(Locker locker) {
		this.locker = locker;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public GarmentDispenser getGarmentDispenser() {
		return garmentDispenser;
	}

	public void setGarmentDispenser(GarmentDispenser garmentDispenser) {
		this.garmentDispenser = garmentDispenser;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public WearerEmpPrice getActualPrice() {
		return actualPrice;
	}

	public void setActualPrice(WearerEmpPrice actualPrice) {
		this.actualPrice = actualPrice;
	}

	public WearerFunction getWearerFunction() {
		return wearerFunction;
	}

	public void setWearerFunction(WearerFunction wearerFunction) {
		this.wearerFunction = wearerFunction;
	}

	public Date getFlagStartDate() {
		return flagStartDate;
	}

	public void setFlagStartDate(Date flagStartDate) {
		this.flagStartDate = flagStartDate;
	}

	public ArrayList getDefaultPrices() {
		return defaultPrices;
	}

	public void setDefaultPrices(ArrayList defaultPrices) {
		this.defaultPrices = defaultPrices;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public int getDispenseCredit() {
		return dispenseCredit;
	}

	public void setDispenseCredit(int dispenseCredit) {
		this.dispenseCredit = dispenseCredit;
	}

	public Flag getFlag() {
		return flag;
	}

	public void setFlag(Flag flag) {
		this.flag = flag;
	}

	public ArrayList<WorkOrder> getWorkOrderList() {
		return workOrderList;
	}

	public void setWorkOrderList(ArrayList<WorkOrder> workOrderList) {
		this.workOrderList = workOrderList;
	}

	public boolean isCreateBudgetTransAfterInsert() {
		return createBudgetTransAfterInsert;
	}

	public void setCreateBudgetTransAfterInsert(boolean createBudgetTransAfterInsert) {
		this.createBudgetTransAfterInsert = createBudgetTransAfterInsert;
	}

	public Date getGarmentsBudgetChangeDate() {
		return garmentsBudgetChangeDate;
	}

	public void setGarmentsBudgetChangeDate(Date garmentsBudgetChangeDate) {
		this.garmentsBudgetChangeDate = garmentsBudgetChangeDate;
	}

	public String getEmbroideryLetteringLine1() {
		return embroideryLetteringLine1;
	}

	public void setEmbroideryLetteringLine1(String embroideryLetteringLine1) {
		this.embroideryLetteringLine1 = embroideryLetteringLine1;
	}

	public String getEmbroideryLetteringLine2() {
		return embroideryLetteringLine2;
	}

	public void setEmbroideryLetteringLine2(String embroideryLetteringLine2) {
		this.embroideryLetteringLine2 = embroideryLetteringLine2;
	}

	public String getEmbroideryLetteringLine3() {
		return embroideryLetteringLine3;
	}

	public void setEmbroideryLetteringLine3(String embroideryLetteringLine3) {
		this.embroideryLetteringLine3 = embroideryLetteringLine3;
	}

	public DTONumber getDTOWearer() {
		return DTOWearer;
	}

	public void setDTOWearer(DTONumber DTOWearer) {
		this.DTOWearer = DTOWearer;
	}

	public String getActualBudget() {
		return actualBudget;
	}

	public void setActualBudget(String actualBudget) {
		this.actualBudget = actualBudget;
	}

	public String getReservedBudget() {
		return reservedBudget;
	}

	public void setReservedBudget(String reservedBudget) {
		this.reservedBudget = reservedBudget;
	}

	public String getAnnualBudgetIncrease() {
		return annualBudgetIncrease;
	}

	public void setAnnualBudgetIncrease(String annualBudgetIncrease) {
		this.annualBudgetIncrease = annualBudgetIncrease;
	}

	public Date getAnnualBudgetDueDate() {
		return annualBudgetDueDate;
	}

	public void setAnnualBudgetDueDate(Date annualBudgetDueDate) {
		this.annualBudgetDueDate = annualBudgetDueDate;
	}

	public boolean isExistUniqueItemNonPool() {
		return existUniqueItemNonPool;
	}

	public void setExistUniqueItemNonPool(boolean existUniqueItemNonPool) {
		this.existUniqueItemNonPool = existUniqueItemNonPool;
	}

	public DeliveryPoint getMainCustDeliveryPoint() {
		return mainCustDeliveryPoint;
	}

	public void setMainCustDeliveryPoint(DeliveryPoint mainCustDeliveryPoint) {
		this.mainCustDeliveryPoint = mainCustDeliveryPoint;
	}

	public boolean isAttachUniqueItemFlags() {
		return attachUniqueItemFlags;
	}

	public void setAttachUniqueItemFlags(boolean attachUniqueItemFlags) {
		this.attachUniqueItemFlags = attachUniqueItemFlags;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	@Override
	public WearerEmployment makeCopy() {
		// Narrows the object returned by PersistentObject.makeCopy so callers get a
		// WearerEmployment without a cast. The cast only succeeds if that copy is of this class.
		return (WearerEmployment) super.makeCopy();
	}

	/**
	 * Values of a new employment: first sequence number, no flag, no inventories, prices or work
	 * orders yet.
	 */
	public void fillDefaultValues() {
		// A new employment always starts at sequence number 1, whatever other employments the
		// wearer already has.
		sequenceNumber = 1;
		dispenseCredit = 0;
		// Clears any flag, but flagStartDate keeps its old value.
		flag = null;
		// Fresh lists replace the old ones. Any list a caller got earlier through a getter is
		// detached and no longer reaches this object.
		wearerInventories = new ArrayList<>();
		defaultPrices = new ArrayList();
		workOrderList = new ArrayList();
		// Goes through the setter rather than the field, so it sets 'I' in place of the space
		// assigned at construction.
		setDbFlag('I');
	}

}
