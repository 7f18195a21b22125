/*
 * Holds the settings of one business unit as a flat persistent record. It links the unit to its
 * plant, division, region, legal entity, default bank, label layouts and OR department, and stores
 * deposit locations, mail, SFTP and password settings. For each numbered document kind it keeps a
 * prefix, a length, a last number, a next-number string and a free gap. Every member is a field
 * accessor: no setter reads or changes another field, so keeping related values in line, such as
 * the last and next number of one sequence, falls to the caller. Lists start null, numbers 0 and
 * flags false.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.delivery.ScrutinyMinNominal;
import obvatia.bl.garment.LabelLayout;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Business unit of a plant: the organisational unit that invoices, delivers and numbers its documents with its own sequences.
 */
public class BusinessUnit extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until setAllActivities is called, since no list is created here. A caller that wants to
	 * add entries must set a list first.
	 */
	private ArrayList<BusinessUnitActivities> allActivities;
	private ArrayList<DialogFlexFields> allDialogFlexFields;
	/**
	 * A raw ArrayList, so the compiler checks no element type and elements come back as Object and
	 * must be cast. The same holds for allStockrooms and allBusinessUnitInternalCalcInfo.
	 */
	private ArrayList allOrDeliverToBU;
	private ArrayList allStockrooms;
	/**
	 * Three separate LabelLayout references: bundle sort, active stock and OR production. Each is
	 * null until set, and none stands in for another when it is missing.
	 */
	private LabelLayout bundleSortLabelLayout;
	/**
	 * Despite its name, this is a list of ScrutinyMinNominal entries, and it is null until set.
	 */
	private ArrayList<ScrutinyMinNominal> businessUnitScrutiny;
	/**
	 * Every NumberLength field is a byte, so its range is -128 to 127 and its default is 0.
	 * Nothing here checks that a length is positive or that it leaves room beside the prefix.
	 */
	private byte cleanroomBatchNumberLength;
	/**
	 * This field and the length field are spelled Cleanroom, while lastCleanRoomBatchNumber,
	 * nextCleanRoomBatchNumber and cleanRoomBatchFreeGap are spelled CleanRoom, so search for both
	 * spellings.
	 */
	private String cleanroomBatchNumberPrefix;
	private byte clientDelNoteNumberLength;
	private String clientDelNoteNumberPrefix;
	/**
	 * Client invoices have their own prefix, length, last, next and free gap fields, separate from
	 * the invoice fields. Changing one set leaves the other untouched.
	 */
	private byte clientInvoiceNumberLength;
	private String clientInvoiceNumberPrefix;
	/**
	 * Null after the no-argument and id-only constructors; it is set only by the two-argument
	 * constructor or by setCode.
	 */
	private String code;
	private byte consignmentNoteNumberLength;
	private String consignmentNoteNumberPrefix;
	private ContactCategory contactCategory;
	private byte contactMgrNumberLength;
	private String contactMgrNumberPrefix;
	/**
	 * Stored as an int with no range check, and it defaults to 0.
	 */
	private int createContactCOG;
	/**
	 * A String, not a long like the last-number fields, so it is neither compared nor incremented
	 * numerically here.
	 */
	private String currentBatchNo;
	private BankInstitution defaultBankInstitution;
	/**
	 * There are three separate deposit location strings, one each for non-sterile, OR contents and
	 * sterile. Each is null until set, and none falls back to another.
	 */
	private String depositLocationNonSterile;
	private String depositLocationORContents;
	private String depositLocationSterile;
	private String description;
	/**
	 * Division, region and plant are separate references. Nothing here checks that they agree with
	 * one another.
	 */
	private Division division;
	private byte extInvoicesNumberLength;
	private String extInvoicesNumberPrefix;
	private SysUserProfile followUpUser;
	/**
	 * Held as a long, so leading zeros of an entered number are not kept. A value of 0 is both the
	 * default and a possible stored value.
	 */
	private long ilnNumber;
	/**
	 * Two VAT strings are kept apart with no format check, and setting one leaves the other
	 * unchanged.
	 */
	private String internalVatNumber;
	private byte invoiceNumberLength;
	private String invoiceNumberPrefix;
	/**
	 * Held only as a String. Nothing here checks that it names an existing template.
	 */
	private String invoicePdfTemplate;
	/**
	 * A java.sql.Date that is null until set.
	 */
	private Date invoicePeriodCloseDate;
	private LabelLayout labelLayoutActiveStock;
	private LegalEntity legalEntity;
	private long merchantId;
	/**
	 * Holds only an id as a long, not a reason object, so 0 stands both for unset and for an id of
	 * 0.
	 */
	private long orContentsReasonID;
	/**
	 * Stored as given in a String, with the timestamp held in a separate field. setOldPassword
	 * does not touch passwordTimestamp, so the caller sets both.
	 */
	private String oldPassword;
	private PlantDepartment orPlantDepartment;
	private LabelLayout orProductionLabelLayout;
	private byte packNoteNumberLength;
	private String packNoteNumberPrefix;
	private Timestamp passwordTimestamp;
	private byte pickListNumberLength;
	private String pickListNumberPrefix;
	/**
	 * The owning Plant. setPlant only assigns this field and adds the unit to nothing on the plant
	 * side.
	 */
	private Plant plant;
	private String proteusLaundryCode;
	private byte purchaseOrderNumberLength;
	private String purchaseOrderNumberPrefix;
	private String recipientEmailAddressFailed;
	/**
	 * Two recipient address strings, told apart by the Failed and NoErros suffixes. The accessors
	 * keep the NoErros spelling.
	 */
	private String recipientEmailAddressNoErros;
	private Region region;
	private byte remitBatchNumberLength;
	private String remitBatchNumberPrefix;
	private String sendingEmailAddress;
	/**
	 * The SFTP user name, password and two addresses are separate Strings with no format check.
	 * The Secundary spelling is kept in the accessors.
	 */
	private String sftpPassword;
	private String sftpPrimaryAddress;
	private String sftpSecundaryAddress;
	private String sftpUsername;
	private byte shipmentListNumberLength;
	private String shipmentListNumberPrefix;
	private byte soilTicketNumberLength;
	private String soilTicketNumberPrefix;
	private byte statementNumberLength;
	private String statementNumberPrefix;
	/**
	 * Free text with no check that it names or encodes a colour.
	 */
	private String statusBarColor;
	private String vatNumber;
	private byte webOrderNumberLength;
	private String webOrderNumberPrefix;
	private byte weighingTicketNumberLength;
	private String weighingTicketNumberPrefix;
	private byte workOrderNumberLength;
	private String workOrderNumberPrefix;
	/**
	 * Named without Number, unlike the other length fields; its accessors are
	 * getWorkOrderReferenceLength and setWorkOrderReferenceLength.
	 */
	private byte workOrderReferenceLength;
	private String workOrderReferencePrefix;
	private String zipPassword;
	/**
	 * False on every constructor until setOrServicingBU is called.
	 */
	private boolean orServicingBU;
	/**
	 * Free gaps are doubles, so fractional values are kept. They default to 0.0, and no method
	 * here reads them when a number is taken.
	 */
	private double cleanRoomBatchFreeGap;
	private double clientDelNoteFreeGap;
	private double clientInvoiceFreeGap;
	private double consignmentNoteFreeGap;
	private double contactMgrFreeGap;
	private double extInvoicesFreeGap;
	private boolean inquiryAllowedForSwitchboard;
	private double invoiceFreeGap;
	/**
	 * Last numbers are longs starting at 0. No method here increments them or guards against
	 * concurrent change, so any step from one number to the next is done by a caller through the
	 * setter.
	 */
	private long lastCleanRoomBatchNumber;
	private long lastClientDelNoteNumber;
	private long lastClientInvoiceNumber;
	private long lastConsignmentNoteNumber;
	private long lastContactMgrNumber;
	private long lastExtInvoicesNumber;
	private long lastInvoiceNumber;
	private long lastPackNoteNumber;
	private long lastPickListNumber;
	private long lastPurchaseOrderNumber;
	private long lastRemitBatchNumber;
	/**
	 * These names use ShipmentListInvoices, while shipmentListNumberPrefix,
	 * shipmentListNumberLength and shipmentListFreeGap use ShipmentList. No code here links them,
	 * so search for both spellings.
	 */
	private long lastShipmentListInvoicesNumber;
	private long lastSoilTicketNumber;
	private long lastStatementNumber;
	private long lastWebOrderNumber;
	private long lastWeighingTicketNumber;
	private long lastWorkOrderNumber;
	private long lastWorkOrderReferenceNumber;
	/**
	 * Next numbers are Strings held apart from the long last numbers and from the prefix and
	 * length. None of them is derived from the others here.
	 */
	private String nextCleanRoomBatchNumber;
	private String nextClientDelNoteNumber;
	private String nextClientInvoiceNumber;
	private String nextConsignmentNoteNumber;
	private String nextContactMgrNumber;
	private String nextExtInvoicesNumber;
	private String nextInvoiceNumber;
	private String nextPackNoteNumber;
	private String nextPickListNumber;
	private String nextPurchaseOrderNumber;
	private String nextRemitBatchNumber;
	private String nextShipmentListInvoicesNumber;
	private String nextSoilTicketNumber;
	private String nextStatementNumber;
	private String nextWebOrderNumber;
	private String nextWeighingTicketNumber;
	private String nextWorkOrderNumber;
	private String nextWorkOrderReferenceNumber;
	private double packNoteFreeGap;
	private double pickListFreeGap;
	private double purchaseOrderFreeGap;
	private double remitBatchFreeGap;
	private double shipmentListFreeGap;
	private double soilTicketFreeGap;
	private double statementFreeGap;
	private double webOrderFreeGap;
	private double weighingTicketFreeGap;
	private double workOrderFreeGap;
	private double workOrderReferenceFreeGap;
	/**
	 * A raw list like allOrDeliverToBU, and null until set.
	 */
	private ArrayList allBusinessUnitInternalCalcInfo;

	/**
	 * Leaves every field at its Java default: references and lists null, numbers 0 and booleans
	 * false. The id is left to PersistentObject's no-argument constructor.
	 */
	public BusinessUnit() {
		super();
	}

	/**
	 * Passes the id to PersistentObject; every field here stays at its default.
	 */
	public BusinessUnit(long id) {
		super(id);
	}

	/**
	 * Sets the id and code only. Every other field, including plant and all sequence values, stays
	 * at its default, so an instance built this way carries none of the unit's settings.
	 */
	public BusinessUnit(long id, String code) {
		super(id);
		this.code = code;
	}

	/**
	 * Returns the stored list itself, or null, so changes made through it show in this unit.
	 */
	public ArrayList<BusinessUnitActivities> getAllActivities() {
		return allActivities;
	}

	/**
	 * Stores the reference as given without copying, so later changes to the caller's list show
	 * here too.
	 */
	public void setAllActivities(ArrayList<BusinessUnitActivities> allActivities) {
		this.allActivities = allActivities;
	}

	/**
	 * A generic list of DialogFlexFields, returned as stored and null until set.
	 */
	public ArrayList<DialogFlexFields> getAllDialogFlexFields() {
		return allDialogFlexFields;
	}

	public void setAllDialogFlexFields(ArrayList<DialogFlexFields> allDialogFlexFields) {
		this.allDialogFlexFields = allDialogFlexFields;
	}

	public ArrayList getAllOrDeliverToBU() {
		return allOrDeliverToBU;
	}

	public void setAllOrDeliverToBU(ArrayList allOrDeliverToBU) {
		this.allOrDeliverToBU = allOrDeliverToBU;
	}

	public ArrayList getAllStockrooms() {
		return allStockrooms;
	}

	public void setAllStockrooms(ArrayList allStockrooms) {
		this.allStockrooms = allStockrooms;
	}

	public LabelLayout getBundleSortLabelLayout() {
		return bundleSortLabelLayout;
	}

	public void setBundleSortLabelLayout(LabelLayout bundleSortLabelLayout) {
		this.bundleSortLabelLayout = bundleSortLabelLayout;
	}

	public ArrayList<ScrutinyMinNominal> getBusinessUnitScrutiny() {
		return businessUnitScrutiny;
	}

	public void setBusinessUnitScrutiny(ArrayList<ScrutinyMinNominal> businessUnitScrutiny) {
		this.businessUnitScrutiny = businessUnitScrutiny;
	}

	public byte getCleanroomBatchNumberLength() {
		return cleanroomBatchNumberLength;
	}

	/**
	 * A caller holding an int must cast it. (byte) 200 stores -56, because the cast keeps only the
	 * low eight bits.
	 */
	public void setCleanroomBatchNumberLength(byte cleanroomBatchNumberLength) {
		this.cleanroomBatchNumberLength = cleanroomBatchNumberLength;
	}

	public String getCleanroomBatchNumberPrefix() {
		return cleanroomBatchNumberPrefix;
	}

	public void setCleanroomBatchNumberPrefix(String cleanroomBatchNumberPrefix) {
		this.cleanroomBatchNumberPrefix = cleanroomBatchNumberPrefix;
	}

	public byte getClientDelNoteNumberLength() {
		return clientDelNoteNumberLength;
	}

	public void setClientDelNoteNumberLength(byte clientDelNoteNumberLength) {
		this.clientDelNoteNumberLength = clientDelNoteNumberLength;
	}

	/**
	 * Returns the stored prefix or null. A null prefix is not turned into an empty string here.
	 */
	public String getClientDelNoteNumberPrefix() {
		return clientDelNoteNumberPrefix;
	}

	public void setClientDelNoteNumberPrefix(String clientDelNoteNumberPrefix) {
		this.clientDelNoteNumberPrefix = clientDelNoteNumberPrefix;
	}

	public byte getClientInvoiceNumberLength() {
		return clientInvoiceNumberLength;
	}

	public void setClientInvoiceNumberLength(byte clientInvoiceNumberLength) {
		this.clientInvoiceNumberLength = clientInvoiceNumberLength;
	}

	public String getClientInvoiceNumberPrefix() {
		return clientInvoiceNumberPrefix;
	}

	public void setClientInvoiceNumberPrefix(String clientInvoiceNumberPrefix) {
		this.clientInvoiceNumberPrefix = clientInvoiceNumberPrefix;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Replaces the code, including one given to the two-argument constructor, and leaves the id
	 * untouched.
	 */
	public void setCode(String code) {
		this.code = code;
	}

	public byte getConsignmentNoteNumberLength() {
		return consignmentNoteNumberLength;
	}

	public void setConsignmentNoteNumberLength(byte consignmentNoteNumberLength) {
		this.consignmentNoteNumberLength = consignmentNoteNumberLength;
	}

	public String getConsignmentNoteNumberPrefix() {
		return consignmentNoteNumberPrefix;
	}

	public void setConsignmentNoteNumberPrefix(String consignmentNoteNumberPrefix) {
		this.consignmentNoteNumberPrefix = consignmentNoteNumberPrefix;
	}

	public ContactCategory getContactCategory() {
		return contactCategory;
	}

	public void setContactCategory(ContactCategory contactCategory) {
		this.contactCategory = contactCategory;
	}

	public byte getContactMgrNumberLength() {
		return contactMgrNumberLength;
	}

	public void setContactMgrNumberLength(byte contactMgrNumberLength) {
		this.contactMgrNumberLength = contactMgrNumberLength;
	}

	public String getContactMgrNumberPrefix() {
		return contactMgrNumberPrefix;
	}

	public void setContactMgrNumberPrefix(String contactMgrNumberPrefix) {
		this.contactMgrNumberPrefix = contactMgrNumberPrefix;
	}

	public int getCreateContactCOG() {
		return createContactCOG;
	}

	public void setCreateContactCOG(int createContactCOG) {
		this.createContactCOG = createContactCOG;
	}

	public String getCurrentBatchNo() {
		return currentBatchNo;
	}

	public void setCurrentBatchNo(String currentBatchNo) {
		this.currentBatchNo = currentBatchNo;
	}

	public BankInstitution getDefaultBankInstitution() {
		return defaultBankInstitution;
	}

	public void setDefaultBankInstitution(BankInstitution defaultBankInstitution) {
		this.defaultBankInstitution = defaultBankInstitution;
	}

	public String getDepositLocationNonSterile() {
		return depositLocationNonSterile;
	}

	public void setDepositLocationNonSterile(String depositLocationNonSterile) {
		this.depositLocationNonSterile = depositLocationNonSterile;
	}

	public String getDepositLocationORContents() {
		return depositLocationORContents;
	}

	public void setDepositLocationORContents(String depositLocationORContents) {
		this.depositLocationORContents = depositLocationORContents;
	}

	public String getDepositLocationSterile() {
		return depositLocationSterile;
	}

	public void setDepositLocationSterile(String depositLocationSterile) {
		this.depositLocationSterile = depositLocationSterile;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Division getDivision() {
		return division;
	}

	public void setDivision(Division division) {
		this.division = division;
	}

	public byte getExtInvoicesNumberLength() {
		return extInvoicesNumberLength;
	}

	public void setExtInvoicesNumberLength(byte extInvoicesNumberLength) {
		this.extInvoicesNumberLength = extInvoicesNumberLength;
	}

	public String getExtInvoicesNumberPrefix() {
		return extInvoicesNumberPrefix;
	}

	public void setExtInvoicesNumberPrefix(String extInvoicesNumberPrefix) {
		this.extInvoicesNumberPrefix = extInvoicesNumberPrefix;
	}

	public SysUserProfile getFollowUpUser() {
		return followUpUser;
	}

	public void setFollowUpUser(SysUserProfile followUpUser) {
		this.followUpUser = followUpUser;
	}

	/**
	 * The getter spells ILN in capitals while the field is ilnNumber. Under the JavaBeans rules
	 * the derived property name is ILNNumber, because its first two letters are capitals.
	 */
	public long getILNNumber() {
		return ilnNumber;
	}

	/**
	 * Accepts any long, including 0 and negative values.
	 */
	public void setILNNumber(long ilnNumber) {
		this.ilnNumber = ilnNumber;
	}

	public String getInternalVatNumber() {
		return internalVatNumber;
	}

	public void setInternalVatNumber(String internalVatNumber) {
		this.internalVatNumber = internalVatNumber;
	}

	public byte getInvoiceNumberLength() {
		return invoiceNumberLength;
	}

	public void setInvoiceNumberLength(byte invoiceNumberLength) {
		this.invoiceNumberLength = invoiceNumberLength;
	}

	public String getInvoiceNumberPrefix() {
		return invoiceNumberPrefix;
	}

	public void setInvoiceNumberPrefix(String invoiceNumberPrefix) {
		this.invoiceNumberPrefix = invoiceNumberPrefix;
	}

	public String getInvoicePdfTemplate() {
		return invoicePdfTemplate;
	}

	public void setInvoicePdfTemplate(String invoicePdfTemplate) {
		this.invoicePdfTemplate = invoicePdfTemplate;
	}

	/**
	 * Returns the stored java.sql.Date itself. Date is mutable, so a caller that changes the
	 * returned object changes this unit's value.
	 */
	public Date getInvoicePeriodCloseDate() {
		return invoicePeriodCloseDate;
	}

	public void setInvoicePeriodCloseDate(Date invoicePeriodCloseDate) {
		this.invoicePeriodCloseDate = invoicePeriodCloseDate;
	}

	public LabelLayout getLabelLayoutActiveStock() {
		return labelLayoutActiveStock;
	}

	public void setLabelLayoutActiveStock(LabelLayout labelLayoutActiveStock) {
		this.labelLayoutActiveStock = labelLayoutActiveStock;
	}

	public LegalEntity getLegalEntity() {
		return legalEntity;
	}

	public void setLegalEntity(LegalEntity legalEntity) {
		this.legalEntity = legalEntity;
	}

	/**
	 * Returns 0 when never set, the same value as a stored id of 0.
	 */
	public long getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(long merchantId) {
		this.merchantId = merchantId;
	}

	/**
	 * Follows the same pattern as getILNNumber: the derived property name is ORContentsReasonID,
	 * not orContentsReasonID.
	 */
	public long getORContentsReasonID() {
		return orContentsReasonID;
	}

	public void setORContentsReasonID(long orContentsReasonID) {
		this.orContentsReasonID = orContentsReasonID;
	}

	public String getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public PlantDepartment getOrPlantDepartment() {
		return orPlantDepartment;
	}

	/**
	 * Stores the department whatever the value of orServicingBU; the flag is not checked.
	 */
	public void setOrPlantDepartment(PlantDepartment orPlantDepartment) {
		this.orPlantDepartment = orPlantDepartment;
	}

	public LabelLayout getOrProductionLabelLayout() {
		return orProductionLabelLayout;
	}

	public void setOrProductionLabelLayout(LabelLayout orProductionLabelLayout) {
		this.orProductionLabelLayout = orProductionLabelLayout;
	}

	public byte getPackNoteNumberLength() {
		return packNoteNumberLength;
	}

	public void setPackNoteNumberLength(byte packNoteNumberLength) {
		this.packNoteNumberLength = packNoteNumberLength;
	}

	public String getPackNoteNumberPrefix() {
		return packNoteNumberPrefix;
	}

	public void setPackNoteNumberPrefix(String packNoteNumberPrefix) {
		this.packNoteNumberPrefix = packNoteNumberPrefix;
	}

	public Timestamp getPasswordTimestamp() {
		return passwordTimestamp;
	}

	/**
	 * Stores the Timestamp object itself, so a later change to it by the caller shows here.
	 */
	public void setPasswordTimestamp(Timestamp passwordTimestamp) {
		this.passwordTimestamp = passwordTimestamp;
	}

	public byte getPickListNumberLength() {
		return pickListNumberLength;
	}

	public void setPickListNumberLength(byte pickListNumberLength) {
		this.pickListNumberLength = pickListNumberLength;
	}

	public String getPickListNumberPrefix() {
		return pickListNumberPrefix;
	}

	public void setPickListNumberPrefix(String pickListNumberPrefix) {
		this.pickListNumberPrefix = pickListNumberPrefix;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public String getProteusLaundryCode() {
		return proteusLaundryCode;
	}

	public void setProteusLaundryCode(String proteusLaundryCode) {
		this.proteusLaundryCode = proteusLaundryCode;
	}

	public byte getPurchaseOrderNumberLength() {
		return purchaseOrderNumberLength;
	}

	public void setPurchaseOrderNumberLength(byte purchaseOrderNumberLength) {
		this.purchaseOrderNumberLength = purchaseOrderNumberLength;
	}

	public String getPurchaseOrderNumberPrefix() {
		return purchaseOrderNumberPrefix;
	}

	public void setPurchaseOrderNumberPrefix(String purchaseOrderNumberPrefix) {
		this.purchaseOrderNumberPrefix = purchaseOrderNumberPrefix;
	}

	public String getRecipientEmailAddressFailed() {
		return recipientEmailAddressFailed;
	}

	public void setRecipientEmailAddressFailed(String recipientEmailAddressFailed) {
		this.recipientEmailAddressFailed = recipientEmailAddressFailed;
	}

	public String getRecipientEmailAddressNoErros() {
		return recipientEmailAddressNoErros;
	}

	public void setRecipientEmailAddressNoErros(String recipientEmailAddressNoErros) {
		this.recipientEmailAddressNoErros = recipientEmailAddressNoErros;
	}

	public Region getRegion() {
		return region;
	}

	public void setRegion(Region region) {
		this.region = region;
	}

	public byte getRemitBatchNumberLength() {
		return remitBatchNumberLength;
	}

	public void setRemitBatchNumberLength(byte remitBatchNumberLength) {
		this.remitBatchNumberLength = remitBatchNumberLength;
	}

	public String getRemitBatchNumberPrefix() {
		return remitBatchNumberPrefix;
	}

	public void setRemitBatchNumberPrefix(String remitBatchNumberPrefix) {
		this.remitBatchNumberPrefix = remitBatchNumberPrefix;
	}

	/**
	 * Returns the stored text; no format check is made when it is set.
	 */
	public String getSendingEmailAddress() {
		return sendingEmailAddress;
	}

	public void setSendingEmailAddress(String sendingEmailAddress) {
		this.sendingEmailAddress = sendingEmailAddress;
	}

	public String getSftpPassword() {
		return sftpPassword;
	}

	public void setSftpPassword(String sftpPassword) {
		this.sftpPassword = sftpPassword;
	}

	/**
	 * Returns the stored text. Nothing here falls back to the secondary address when this one is
	 * null.
	 */
	public String getSftpPrimaryAddress() {
		return sftpPrimaryAddress;
	}

	public void setSftpPrimaryAddress(String sftpPrimaryAddress) {
		this.sftpPrimaryAddress = sftpPrimaryAddress;
	}

	public String getSftpSecundaryAddress() {
		return sftpSecundaryAddress;
	}

	public void setSftpSecundaryAddress(String sftpSecundaryAddress) {
		this.sftpSecundaryAddress = sftpSecundaryAddress;
	}

	public String getSftpUsername() {
		return sftpUsername;
	}

	public void setSftpUsername(String sftpUsername) {
		this.sftpUsername = sftpUsername;
	}

	public byte getShipmentListNumberLength() {
		return shipmentListNumberLength;
	}

	public void setShipmentListNumberLength(byte shipmentListNumberLength) {
		this.shipmentListNumberLength = shipmentListNumberLength;
	}

	public String getShipmentListNumberPrefix() {
		return shipmentListNumberPrefix;
	}

	public void setShipmentListNumberPrefix(String shipmentListNumberPrefix) {
		this.shipmentListNumberPrefix = shipmentListNumberPrefix;
	}

	public byte getSoilTicketNumberLength() {
		return soilTicketNumberLength;
	}

	public void setSoilTicketNumberLength(byte soilTicketNumberLength) {
		this.soilTicketNumberLength = soilTicketNumberLength;
	}

	public String getSoilTicketNumberPrefix() {
		return soilTicketNumberPrefix;
	}

	public void setSoilTicketNumberPrefix(String soilTicketNumberPrefix) {
		this.soilTicketNumberPrefix = soilTicketNumberPrefix;
	}

	public byte getStatementNumberLength() {
		return statementNumberLength;
	}

	public void setStatementNumberLength(byte statementNumberLength) {
		this.statementNumberLength = statementNumberLength;
	}

	public String getStatementNumberPrefix() {
		return statementNumberPrefix;
	}

	public void setStatementNumberPrefix(String statementNumberPrefix) {
		this.statementNumberPrefix = statementNumberPrefix;
	}

	public String getStatusBarColor() {
		return statusBarColor;
	}

	public void setStatusBarColor(String statusBarColor) {
		this.statusBarColor = statusBarColor;
	}

	public String getVatNumber() {
		return vatNumber;
	}

	public void setVatNumber(String vatNumber) {
		this.vatNumber = vatNumber;
	}

	/**
	 * Returns the byte as stored, which is 0 until a length has been set.
	 */
	public byte getWebOrderNumberLength() {
		return webOrderNumberLength;
	}

	public void setWebOrderNumberLength(byte webOrderNumberLength) {
		this.webOrderNumberLength = webOrderNumberLength;
	}

	public String getWebOrderNumberPrefix() {
		return webOrderNumberPrefix;
	}

	public void setWebOrderNumberPrefix(String webOrderNumberPrefix) {
		this.webOrderNumberPrefix = webOrderNumberPrefix;
	}

	public byte getWeighingTicketNumberLength() {
		return weighingTicketNumberLength;
	}

	public void setWeighingTicketNumberLength(byte weighingTicketNumberLength) {
		this.weighingTicketNumberLength = weighingTicketNumberLength;
	}

	public String getWeighingTicketNumberPrefix() {
		return weighingTicketNumberPrefix;
	}

	public void setWeighingTicketNumberPrefix(String weighingTicketNumberPrefix) {
		this.weighingTicketNumberPrefix = weighingTicketNumberPrefix;
	}

	public byte getWorkOrderNumberLength() {
		return workOrderNumberLength;
	}

	public void setWorkOrderNumberLength(byte workOrderNumberLength) {
		this.workOrderNumberLength = workOrderNumberLength;
	}

	public String getWorkOrderNumberPrefix() {
		return workOrderNumberPrefix;
	}

	public void setWorkOrderNumberPrefix(String workOrderNumberPrefix) {
		this.workOrderNumberPrefix = workOrderNumberPrefix;
	}

	public byte getWorkOrderReferenceLength() {
		return workOrderReferenceLength;
	}

	public void setWorkOrderReferenceLength(byte workOrderReferenceLength) {
		this.workOrderReferenceLength = workOrderReferenceLength;
	}

	public String getWorkOrderReferencePrefix() {
		return workOrderReferencePrefix;
	}

	public void setWorkOrderReferencePrefix(String workOrderReferencePrefix) {
		this.workOrderReferencePrefix = workOrderReferencePrefix;
	}

	public String getZipPassword() {
		return zipPassword;
	}

	public void setZipPassword(String zipPassword) {
		this.zipPassword = zipPassword;
	}

	/**
	 * Reads the flag only. The other OR fields (orPlantDepartment, orProductionLabelLayout and
	 * depositLocationORContents) are set separately and are not cleared when the flag is false.
	 */
	public boolean isOrServicingBU() {
		return orServicingBU;
	}

	/**
	 * Changing the flag leaves the OR fields in place, so setting it back to true finds the
	 * earlier settings unchanged.
	 */
	public void setOrServicingBU(boolean orServicingBU) {
		this.orServicingBU = orServicingBU;
	}

	public double getCleanRoomBatchFreeGap() {
		return cleanRoomBatchFreeGap;
	}

	/**
	 * Any double is kept, including negatives, NaN and infinity, and nothing here rounds it.
	 */
	public void setCleanRoomBatchFreeGap(double cleanRoomBatchFreeGap) {
		this.cleanRoomBatchFreeGap = cleanRoomBatchFreeGap;
	}

	public double getClientDelNoteFreeGap() {
		return clientDelNoteFreeGap;
	}

	public void setClientDelNoteFreeGap(double clientDelNoteFreeGap) {
		this.clientDelNoteFreeGap = clientDelNoteFreeGap;
	}

	public double getClientInvoiceFreeGap() {
		return clientInvoiceFreeGap;
	}

	public void setClientInvoiceFreeGap(double clientInvoiceFreeGap) {
		this.clientInvoiceFreeGap = clientInvoiceFreeGap;
	}

	public double getConsignmentNoteFreeGap() {
		return consignmentNoteFreeGap;
	}

	public void setConsignmentNoteFreeGap(double consignmentNoteFreeGap) {
		this.consignmentNoteFreeGap = consignmentNoteFreeGap;
	}

	public double getContactMgrFreeGap() {
		return contactMgrFreeGap;
	}

	public void setContactMgrFreeGap(double contactMgrFreeGap) {
		this.contactMgrFreeGap = contactMgrFreeGap;
	}

	public double getExtInvoicesFreeGap() {
		return extInvoicesFreeGap;
	}

	public void setExtInvoicesFreeGap(double extInvoicesFreeGap) {
		this.extInvoicesFreeGap = extInvoicesFreeGap;
	}

	/**
	 * Named with get rather than is, unlike isOrServicingBU. Both forms are accepted as boolean
	 * getters by the JavaBeans rules.
	 */
	public boolean getInquiryAllowedForSwitchboard() {
		return inquiryAllowedForSwitchboard;
	}

	public void setInquiryAllowedForSwitchboard(boolean inquiryAllowedForSwitchboard) {
		this.inquiryAllowedForSwitchboard = inquiryAllowedForSwitchboard;
	}

	public double getInvoiceFreeGap() {
		return invoiceFreeGap;
	}

	public void setInvoiceFreeGap(double invoiceFreeGap) {
		this.invoiceFreeGap = invoiceFreeGap;
	}

	public long getLastCleanRoomBatchNumber() {
		return lastCleanRoomBatchNumber;
	}

	/**
	 * Accepts any long, including a value lower than the current one or a negative, so nothing
	 * here stops a sequence from going backwards.
	 */
	public void setLastCleanRoomBatchNumber(long lastCleanRoomBatchNumber) {
		this.lastCleanRoomBatchNumber = lastCleanRoomBatchNumber;
	}

	public long getLastClientDelNoteNumber() {
		return lastClientDelNoteNumber;
	}

	public void setLastClientDelNoteNumber(long lastClientDelNoteNumber) {
		this.lastClientDelNoteNumber = lastClientDelNoteNumber;
	}

	/**
	 * Independent of getLastInvoiceNumber; the two sequences share no counter here.
	 */
	public long getLastClientInvoiceNumber() {
		return lastClientInvoiceNumber;
	}

	public void setLastClientInvoiceNumber(long lastClientInvoiceNumber) {
		this.lastClientInvoiceNumber = lastClientInvoiceNumber;
	}

	public long getLastConsignmentNoteNumber() {
		return lastConsignmentNoteNumber;
	}

	public void setLastConsignmentNoteNumber(long lastConsignmentNoteNumber) {
		this.lastConsignmentNoteNumber = lastConsignmentNoteNumber;
	}

	public long getLastContactMgrNumber() {
		return lastContactMgrNumber;
	}

	public void setLastContactMgrNumber(long lastContactMgrNumber) {
		this.lastContactMgrNumber = lastContactMgrNumber;
	}

	public long getLastExtInvoicesNumber() {
		return lastExtInvoicesNumber;
	}

	public void setLastExtInvoicesNumber(long lastExtInvoicesNumber) {
		this.lastExtInvoicesNumber = lastExtInvoicesNumber;
	}

	public long getLastInvoiceNumber() {
		return lastInvoiceNumber;
	}

	/**
	 * Sets only the long. For example, after setLastInvoiceNumber(41) getNextInvoiceNumber still
	 * returns whatever was last passed to setNextInvoiceNumber, so the two disagree until the
	 * caller sets both.
	 */
	public void setLastInvoiceNumber(long lastInvoiceNumber) {
		this.lastInvoiceNumber = lastInvoiceNumber;
	}

	public long getLastPackNoteNumber() {
		return lastPackNoteNumber;
	}

	public void setLastPackNoteNumber(long lastPackNoteNumber) {
		this.lastPackNoteNumber = lastPackNoteNumber;
	}

	public long getLastPickListNumber() {
		return lastPickListNumber;
	}

	public void setLastPickListNumber(long lastPickListNumber) {
		this.lastPickListNumber = lastPickListNumber;
	}

	public long getLastPurchaseOrderNumber() {
		return lastPurchaseOrderNumber;
	}

	public void setLastPurchaseOrderNumber(long lastPurchaseOrderNumber) {
		this.lastPurchaseOrderNumber = lastPurchaseOrderNumber;
	}

	public long getLastRemitBatchNumber() {
		return lastRemitBatchNumber;
	}

	public void setLastRemitBatchNumber(long lastRemitBatchNumber) {
		this.lastRemitBatchNumber = lastRemitBatchNumber;
	}

	public long getLastShipmentListInvoicesNumber() {
		return lastShipmentListInvoicesNumber;
	}

	public void setLastShipmentListInvoicesNumber(long lastShipmentListInvoicesNumber) {
		this.lastShipmentListInvoicesNumber = lastShipmentListInvoicesNumber;
	}

	public long getLastSoilTicketNumber() {
		return lastSoilTicketNumber;
	}

	public void setLastSoilTicketNumber(long lastSoilTicketNumber) {
		this.lastSoilTicketNumber = lastSoilTicketNumber;
	}

	public long getLastStatementNumber() {
		return lastStatementNumber;
	}

	public void setLastStatementNumber(long lastStatementNumber) {
		this.lastStatementNumber = lastStatementNumber;
	}

	public long getLastWebOrderNumber() {
		return lastWebOrderNumber;
	}

	public void setLastWebOrderNumber(long lastWebOrderNumber) {
		this.lastWebOrderNumber = lastWebOrderNumber;
	}

	public long getLastWeighingTicketNumber() {
		return lastWeighingTicketNumber;
	}

	public void setLastWeighingTicketNumber(long lastWeighingTicketNumber) {
		this.lastWeighingTicketNumber = lastWeighingTicketNumber;
	}

	public long getLastWorkOrderNumber() {
		return lastWorkOrderNumber;
	}

	public void setLastWorkOrderNumber(long lastWorkOrderNumber) {
		this.lastWorkOrderNumber = lastWorkOrderNumber;
	}

	public long getLastWorkOrderReferenceNumber() {
		return lastWorkOrderReferenceNumber;
	}

	public void setLastWorkOrderReferenceNumber(long lastWorkOrderReferenceNumber) {
		this.lastWorkOrderReferenceNumber = lastWorkOrderReferenceNumber;
	}

	/**
	 * Returns the stored String as set. It is not built from the prefix, length and last number
	 * here, so it is null until a caller sets it.
	 */
	public String getNextCleanRoomBatchNumber() {
		return nextCleanRoomBatchNumber;
	}

	/**
	 * Stores the text as given; passing null clears it.
	 */
	public void setNextCleanRoomBatchNumber(String nextCleanRoomBatchNumber) {
		this.nextCleanRoomBatchNumber = nextCleanRoomBatchNumber;
	}

	public String getNextClientDelNoteNumber() {
		return nextClientDelNoteNumber;
	}

	public void setNextClientDelNoteNumber(String nextClientDelNoteNumber) {
		this.nextClientDelNoteNumber = nextClientDelNoteNumber;
	}

	public String getNextClientInvoiceNumber() {
		return nextClientInvoiceNumber;
	}

	public void setNextClientInvoiceNumber(String nextClientInvoiceNumber) {
		this.nextClientInvoiceNumber = nextClientInvoiceNumber;
	}

	public String getNextConsignmentNoteNumber() {
		return nextConsignmentNoteNumber;
	}

	public void setNextConsignmentNoteNumber(String nextConsignmentNoteNumber) {
		this.nextConsignmentNoteNumber = nextConsignmentNoteNumber;
	}

	public String getNextContactMgrNumber() {
		return nextContactMgrNumber;
	}

	public void setNextContactMgrNumber(String nextContactMgrNumber) {
		this.nextContactMgrNumber = nextContactMgrNumber;
	}

	public String getNextExtInvoicesNumber() {
		return nextExtInvoicesNumber;
	}

	public void setNextExtInvoicesNumber(String nextExtInvoicesNumber) {
		this.nextExtInvoicesNumber = nextExtInvoicesNumber;
	}

	public String getNextInvoiceNumber() {
		return nextInvoiceNumber;
	}

	/**
	 * Stores the text as given with no check against invoiceNumberPrefix or invoiceNumberLength,
	 * so a value longer than the length setting is kept whole.
	 */
	public void setNextInvoiceNumber(String nextInvoiceNumber) {
		this.nextInvoiceNumber = nextInvoiceNumber;
	}

	public String getNextPackNoteNumber() {
		return nextPackNoteNumber;
	}

	public void setNextPackNoteNumber(String nextPackNoteNumber) {
		this.nextPackNoteNumber = nextPackNoteNumber;
	}

	public String getNextPickListNumber() {
		return nextPickListNumber;
	}

	public void setNextPickListNumber(String nextPickListNumber) {
		this.nextPickListNumber = nextPickListNumber;
	}

	public String getNextPurchaseOrderNumber() {
		return nextPurchaseOrderNumber;
	}

	public void setNextPurchaseOrderNumber(String nextPurchaseOrderNumber) {
		this.nextPurchaseOrderNumber = nextPurchaseOrderNumber;
	}

	public String getNextRemitBatchNumber() {
		return nextRemitBatchNumber;
	}

	public void setNextRemitBatchNumber(String nextRemitBatchNumber) {
		this.nextRemitBatchNumber = nextRemitBatchNumber;
	}

	public String getNextShipmentListInvoicesNumber() {
		return nextShipmentListInvoicesNumber;
	}

	public void setNextShipmentListInvoicesNumber(String nextShipmentListInvoicesNumber) {
		this.nextShipmentListInvoicesNumber = nextShipmentListInvoicesNumber;
	}

	public String getNextSoilTicketNumber() {
		return nextSoilTicketNumber;
	}

	public void setNextSoilTicketNumber(String nextSoilTicketNumber) {
		this.nextSoilTicketNumber = nextSoilTicketNumber;
	}

	public String getNextStatementNumber() {
		return nextStatementNumber;
	}

	public void setNextStatementNumber(String nextStatementNumber) {
		this.nextStatementNumber = nextStatementNumber;
	}

	public String getNextWebOrderNumber() {
		return nextWebOrderNumber;
	}

	public void setNextWebOrderNumber(String nextWebOrderNumber) {
		this.nextWebOrderNumber = nextWebOrderNumber;
	}

	public String getNextWeighingTicketNumber() {
		return nextWeighingTicketNumber;
	}

	public void setNextWeighingTicketNumber(String nextWeighingTicketNumber) {
		this.nextWeighingTicketNumber = nextWeighingTicketNumber;
	}

	public String getNextWorkOrderNumber() {
		return nextWorkOrderNumber;
	}

	public void setNextWorkOrderNumber(String nextWorkOrderNumber) {
		this.nextWorkOrderNumber = nextWorkOrderNumber;
	}

	public String getNextWorkOrderReferenceNumber() {
		return nextWorkOrderReferenceNumber;
	}

	public void setNextWorkOrderReferenceNumber(String nextWorkOrderReferenceNumber) {
		this.nextWorkOrderReferenceNumber = nextWorkOrderReferenceNumber;
	}

	public double getPackNoteFreeGap() {
		return packNoteFreeGap;
	}

	public void setPackNoteFreeGap(double packNoteFreeGap) {
		this.packNoteFreeGap = packNoteFreeGap;
	}

	public double getPickListFreeGap() {
		return pickListFreeGap;
	}

	public void setPickListFreeGap(double pickListFreeGap) {
		this.pickListFreeGap = pickListFreeGap;
	}

	public double getPurchaseOrderFreeGap() {
		return purchaseOrderFreeGap;
	}

	public void setPurchaseOrderFreeGap(double purchaseOrderFreeGap) {
		this.purchaseOrderFreeGap = purchaseOrderFreeGap;
	}

	public double getRemitBatchFreeGap() {
		return remitBatchFreeGap;
	}

	public void setRemitBatchFreeGap(double remitBatchFreeGap) {
		this.remitBatchFreeGap = remitBatchFreeGap;
	}

	public double getShipmentListFreeGap() {
		return shipmentListFreeGap;
	}

	public void setShipmentListFreeGap(double shipmentListFreeGap) {
		this.shipmentListFreeGap = shipmentListFreeGap;
	}

	public double getSoilTicketFreeGap() {
		return soilTicketFreeGap;
	}

	public void setSoilTicketFreeGap(double soilTicketFreeGap) {
		this.soilTicketFreeGap = soilTicketFreeGap;
	}

	public double getStatementFreeGap() {
		return statementFreeGap;
	}

	public void setStatementFreeGap(double statementFreeGap) {
		this.statementFreeGap = statementFreeGap;
	}

	public double getWebOrderFreeGap() {
		return webOrderFreeGap;
	}

	public void setWebOrderFreeGap(double webOrderFreeGap) {
		this.webOrderFreeGap = webOrderFreeGap;
	}

	public double getWeighingTicketFreeGap() {
		return weighingTicketFreeGap;
	}

	public void setWeighingTicketFreeGap(double weighingTicketFreeGap) {
		this.weighingTicketFreeGap = weighingTicketFreeGap;
	}

	public double getWorkOrderFreeGap() {
		return workOrderFreeGap;
	}

	public void setWorkOrderFreeGap(double workOrderFreeGap) {
		this.workOrderFreeGap = workOrderFreeGap;
	}

	public double getWorkOrderReferenceFreeGap() {
		return workOrderReferenceFreeGap;
	}

	public void setWorkOrderReferenceFreeGap(double workOrderReferenceFreeGap) {
		this.workOrderReferenceFreeGap = workOrderReferenceFreeGap;
	}

	/**
	 * Returns the raw list as stored, or null; its elements come back as Object.
	 */
	public ArrayList getAllBusinessUnitInternalCalcInfo() {
		return allBusinessUnitInternalCalcInfo;
	}

	/**
	 * Stores the given list without copying; passing null clears it.
	 */
	public void setAllBusinessUnitInternalCalcInfo(ArrayList allBusinessUnitInternalCalcInfo) {
		this.allBusinessUnitInternalCalcInfo = allBusinessUnitInternalCalcInfo;
	}
}
