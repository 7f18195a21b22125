package obvatia.bl.scan;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.dto.DTOCodeDesc;

/**
 * A unique item of a pool: it is not issued to a wearer but delivered to a distribution point
 * from stock, and keeps its last distribution point and the active stock location it sits in.
 */
public class UniqueItemPool extends UniqueItem {

	private static final long serialVersionUID = 1L;

	/** finishing method read with code and description (internal value run) */
	private DTOCodeDesc DTOFM;
	/** product read with code and description (internal value run) */
	private DTOCodeDesc DTOProd;
	/** size read with code and description (internal value run) */
	private DTOCodeDesc DTOSize;
	private ActiveStockLocation activeStockLocation;
	/** debtor or master account customer the item is related to */
	private long debtOrMasterAccntRelatedCustID;
	/**
	 * Number of the customer whose ID is in debtOrMasterAccntRelatedCustID. Both are 0 until set.
	 */
	private long debtOrMasterAccntRelatedCustNumber;
	private DistributionPoint distributionPoint;
	/**
	 * Used by fillScan only when distributionPoint is null.
	 */
	private DistributionPointLink lastDistributionPointLink;
	private ResidualValueScheme residualValueScheme;
	private UnrelatedLoan unrelatedLoan;

	public UniqueItemPool() {
		super();
	}

	public UniqueItemPool(long id) {
		super(id);
	}

	public DTOCodeDesc getDTOFM() {
		return DTOFM;
	}

	public void setDTOFM(DTOCodeDesc DTOFM) {
		this.DTOFM = DTOFM;
	}

	public DTOCodeDesc getDTOProd() {
		return DTOProd;
	}

	public void setDTOProd(DTOCodeDesc DTOProd) {
		this.DTOProd = DTOProd;
	}

	public DTOCodeDesc getDTOSize() {
		return DTOSize;
	}

	public void setDTOSize(DTOCodeDesc DTOSize) {
		this.DTOSize = DTOSize;
	}

	public ActiveStockLocation getActiveStockLocation() {
		return activeStockLocation;
	}

	public void setActiveStockLocation(ActiveStockLocation activeStockLocation) {
		this.activeStockLocation = activeStockLocation;
	}

	public long getDebtOrMasterAccntRelatedCustID() {
		return debtOrMasterAccntRelatedCustID;
	}

	public void setDebtOrMasterAccntRelatedCustID(long debtOrMasterAccntRelatedCustID) {
		this.debtOrMasterAccntRelatedCustID = debtOrMasterAccntRelatedCustID;
	}

	public long getDebtOrMasterAccntRelatedCustNumber() {
		return debtOrMasterAccntRelatedCustNumber;
	}

	public void setDebtOrMasterAccntRelatedCustNumber(long debtOrMasterAccntRelatedCustNumber) {
		this.debtOrMasterAccntRelatedCustNumber = debtOrMasterAccntRelatedCustNumber;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public DistributionPointLink getLastDistributionPointLink() {
		return lastDistributionPointLink;
	}

	public void setLastDistributionPointLink(DistributionPointLink lastDistributionPointLink) {
		this.lastDistributionPointLink = lastDistributionPointLink;
	}

	public ResidualValueScheme getResidualValueScheme() {
		return residualValueScheme;
	}

	public void setResidualValueScheme(ResidualValueScheme residualValueScheme) {
		this.residualValueScheme = residualValueScheme;
	}

	public UnrelatedLoan getUnrelatedLoan() {
		return unrelatedLoan;
	}

	public void setUnrelatedLoan(UnrelatedLoan unrelatedLoan) {
		this.unrelatedLoan = unrelatedLoan;
	}

	/**
	 * Picks the scan's distribution point link, then runs the inherited fill. A current
	 * distribution point wins, and is passed as a new link built from its ID alone. The last link
	 * is used only when there is no current point, and the same object is handed to the scan. With
	 * neither set, the scan's link is left as it was.
	 */
	@Override
	protected void fillScan(Scan scan) {
		if (distributionPoint != null) {
			scan.setDistributionPointLink(new DistributionPointLink(distributionPoint.getID()));
		} else if (lastDistributionPointLink != null) {
			scan.setDistributionPointLink(lastDistributionPointLink);
		}
		super.fillScan(scan);
	}
}
