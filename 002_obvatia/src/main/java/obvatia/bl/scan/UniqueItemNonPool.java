package obvatia.bl.scan;

import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ResidualValueLostCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * A unique item issued to a wearer: it belongs to one wearer employment and wearer inventory
 * line, carries the garment sequence number of the wearer and counts washes and repairs per
 * issue.
 */
public class UniqueItemNonPool extends UniqueItem {

	private static final long serialVersionUID = 1L;

	/** emblems put on the garment (empty until loaded) */
	private ArrayList<UniqueItemEmblem> allEmblems = new ArrayList<UniqueItemEmblem>();
	/** flags still active on the garment (empty until loaded) */
	private ArrayList<UniqueItemFlag> allUniqueItemActiveFlags = new ArrayList<UniqueItemFlag>();
	private Date endDateFreeExtra;
	private boolean freeExtraGarment;
	private int garmentSequenceNumber;
	/** layout of the ID code label printed for the garment */
	private LabelLayout codeLabelLayout;
	private Date movedDate;
	/** wearer the garment was issued to before a temporary move */
	private WearerEmployment originalWearerEmployment;
	private WearerInventory originalWearerInventory;
	/**
	 * The per-issue counters are never reset here, unlike what their names suggest; rewashTotal is
	 * kept separately.
	 */
	private int repairsThisIssue;
	private WorkOrderLine replacementWorkOrderLine;
	private int rewashTotal;
	private int washesThisIssue;
	private WearerEmployment wearerEmployment;
	private WearerInventory wearerInventory;
	private boolean chargedForLoss;

	public UniqueItemNonPool() {
		super();
	}

	public UniqueItemNonPool(long id) {
		super(id);
	}

	public ArrayList<UniqueItemEmblem> getAllEmblems() {
		return allEmblems;
	}

	/**
	 * The list is stored as given and the getter hands out the same list, so a null here replaces
	 * the empty default.
	 */
	public void setAllEmblems(ArrayList<UniqueItemEmblem> allEmblems) {
		this.allEmblems = allEmblems;
	}

	public ArrayList<UniqueItemFlag> getAllUniqueItemActiveFlags() {
		return allUniqueItemActiveFlags;
	}

	public void setAllUniqueItemActiveFlags(ArrayList<UniqueItemFlag> allUniqueItemActiveFlags) {
		this.allUniqueItemActiveFlags = allUniqueItemActiveFlags;
	}

	public Date getEndDateFreeExtra() {
		return endDateFreeExtra;
	}

	public void setEndDateFreeExtra(Date endDateFreeExtra) {
		this.endDateFreeExtra = endDateFreeExtra;
	}

	public boolean isFreeExtraGarment() {
		return freeExtraGarment;
	}

	public void setFreeExtraGarment(boolean freeExtraGarment) {
		this.freeExtraGarment = freeExtraGarment;
	}

	public int getGarmentSequenceNumber() {
		return garmentSequenceNumber;
	}

	public void setGarmentSequenceNumber(int garmentSequenceNumber) {
		this.garmentSequenceNumber = garmentSequenceNumber;
	}

	public LabelLayout getCodeLabelLayout() {
		return codeLabelLayout;
	}

	public void setCodeLabelLayout(LabelLayout codeLabelLayout) {
		this.codeLabelLayout = codeLabelLayout;
	}

	public Date getMovedDate() {
		return movedDate;
	}

	public void setMovedDate(Date movedDate) {
		this.movedDate = movedDate;
	}

	public WearerEmployment getOriginalWearerEmployment() {
		return originalWearerEmployment;
	}

	public void setOriginalWearerEmployment(WearerEmployment originalWearerEmployment) {
		this.originalWearerEmployment = originalWearerEmployment;
	}

	public WearerInventory getOriginalWearerInventory() {
		return originalWearerInventory;
	}

	public void setOriginalWearerInventory(WearerInventory originalWearerInventory) {
		this.originalWearerInventory = originalWearerInventory;
	}

	public int getRepairsThisIssue() {
		return repairsThisIssue;
	}

	public void setRepairsThisIssue(int repairsThisIssue) {
		this.repairsThisIssue = repairsThisIssue;
	}

	public WorkOrderLine getReplacementWorkOrderLine() {
		return replacementWorkOrderLine;
	}

	public void setReplacementWorkOrderLine(WorkOrderLine replacementWorkOrderLine) {
		this.replacementWorkOrderLine = replacementWorkOrderLine;
	}

	public int getRewashTotal() {
		return rewashTotal;
	}

	public void setRewashTotal(int rewashTotal) {
		this.rewashTotal = rewashTotal;
	}

	public int getWashesThisIssue() {
		return washesThisIssue;
	}

	public void setWashesThisIssue(int washesThisIssue) {
		this.washesThisIssue = washesThisIssue;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public WearerInventory getWearerInventory() {
		return wearerInventory;
	}

	public void setWearerInventory(WearerInventory wearerInventory) {
		this.wearerInventory = wearerInventory;
	}

	public boolean isChargedForLoss() {
		return chargedForLoss;
	}

	public void setChargedForLoss(boolean chargedForLoss) {
		this.chargedForLoss = chargedForLoss;
	}

	@Override
	protected void fillScan(Scan scan) {
		// With an employment, only the employment link and its distribution point link are set,
		// and the superclass fill is skipped entirely. Without one, the fill falls back to
		// UniqueItem.
		if (wearerEmployment != null) {
			// Links are built from IDs only, not from the loaded objects.
			scan.setWearerEmploymentLink(new WearerEmploymentLink(wearerEmployment.getID()));
			if (wearerEmployment.getDistributionPoint() != null) {
				scan.setDistributionPointLink(new DistributionPointLink(wearerEmployment.getDistributionPoint().getID()));
			}
		} else {
			super.fillScan(scan);
		}
	}

	/**
	 * Builds the garment dispenser transaction that reports the issue of this garment to its
	 * wearer at the dispenser of the wearer's employment, with the given transaction status.
	 */
	public GDTransaction makeGDTransactionForIssue(long gdTransactionStatusID) {
		GDTransaction gdTransaction = new GDTransaction();
		// One timestamp feeds both the creation date and the transaction date, so the two always
		// agree to the millisecond.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		gdTransaction.setCreationDate(now);
		gdTransaction.setProductTransactionDate(new Date(now.getTime()));
		gdTransaction.setStatus(new Status(gdTransactionStatusID));
		gdTransaction.setCustomer(getCustomer());
		gdTransaction.setPrimaryID(getPrimaryID());
		gdTransaction.setSecondaryID(getSecondaryID());
		gdTransaction.setCustomerOwned(isCustomerOwned());
		// Reports the total washes from UniqueItem, not washesThisIssue.
		gdTransaction.setNumberOfWashings(getWashesTotal());
		// With no product or size, the codes and description are left unset rather than blanked.
		if (getProduct() != null) {
			gdTransaction.setProductCode(getProduct().getCode());
			gdTransaction.setProductDescription(getProduct().getStrDescription());
		}
		if (getSizeDefinition() != null) {
			gdTransaction.setSizeCode(getSizeDefinition().getCode());
		}
		if (wearerEmployment != null && wearerEmployment.getWearer() != null) {
			// The wearer number is narrowed to int, so a value outside int range does not survive
			// the cast.
			gdTransaction.setWearerNumber((int) wearerEmployment.getWearer().getWearerNumber());
		}
		// an issue (type 20) at the dispenser of the wearer's employment, as the dispenser export reads it
		gdTransaction.setGdTransactionType(20);
		// No dispenser on the employment leaves the dispenser code unset.
		if (wearerEmployment != null && wearerEmployment.getGarmentDispenser() != null) {
			gdTransaction.setGarmentDispenserCode(wearerEmployment.getGarmentDispenser().getCode());
		}
		return gdTransaction;
	}

	/**
	 * Builds the residual value record of this garment for a customer that is lost; the caller
	 * sets customer, percentage and price.
	 */
	public ResidualValueLostCustomer makeResidualValueLostCustomer() {
		ResidualValueLostCustomer residualValue = new ResidualValueLostCustomer();
		// The record points back to this garment, and its price is the residual value at the time
		// of the call.
		residualValue.setUniqueItem(this);
		residualValue.setCustomer(getCustomer());
		residualValue.setPrice(getResidualValue());
		return residualValue;
	}

	/**
	 * Adds the wearer the garment is issued to.
	 */
	@Override
	protected void fillIssueHistory(IssueHistory issueHistory) {
		// Sets the employment even when it is null; the superclass fill is never called, so only
		// wearer and distribution point are added here.
		issueHistory.setWearerEmployment(wearerEmployment);
		if (wearerEmployment != null) {
			issueHistory.setDistributionPoint(wearerEmployment.getDistributionPoint());
		}
	}
}
