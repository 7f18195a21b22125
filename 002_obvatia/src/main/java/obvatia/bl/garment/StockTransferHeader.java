/*
 * Holds the header of a stock transfer between a source and a target stock room and business unit,
 * with an optional delivery work order and internal purchase order header. Five user references
 * (creation, confirmation, completion, rejection, cancellation) and five dates (created,
 * delivered, accepted, rejected, cancelled) sit beside an accepted flag. Every field is read and
 * written only through plain accessors and nothing keeps the flag, users and dates consistent, so
 * callers must update related fields together.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.plant.BusinessUnit;

/**
 * Stock transfer header of the garment module, stored in table STOCKTRANSFERHEADER by PDStockTransferHeader.
 */
public class StockTransferHeader extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Independent of the date and user fields: setting it true fills no date or user, and setting
	 * a rejection date does not clear it.
	 */
	private boolean accepted;
	private WorkOrder stockDeliveryWorkOrder;
	/**
	 * Source and target stock rooms and business units are four separate references; no check
	 * requires a room to belong to the business unit stored beside it, or the source to differ
	 * from the target.
	 */
	private StockRoom sourceStockroom;
	private StockRoom targetStockroom;
	private BusinessUnit sourceBusinessUnit;
	private BusinessUnit targetBusinessUnit;
	private PurchaseOrderHeader internalPurchaseOrderHeader;
	private SysUserProfile creationUser;
	private SysUserProfile confirmationUser;
	private SysUserProfile completionUser;
	private SysUserProfile rejectionUser;
	private SysUserProfile cancellationUser;
	/**
	 * Plain long code with no fixed set of values in this class; defaults to 0.
	 */
	private long transferType;
	/**
	 * The dates are null until set, and none is compared with another, so a cancellation date
	 * earlier than the creation date is accepted.
	 */
	private Date dateCreated;
	private Date dateDelivered;
	private Date dateAccepted;
	private Date dateRejected;
	private Date dateCancelled;
	/**
	 * Separate from the id passed to the PersistentObject constructor; nothing here keeps the two
	 * equal, so code reading one must not assume the other.
	 */
	private long stockTransferHeaderId;
	/**
	 * Int value with no logic attached in this class; it is stored and returned unchanged and
	 * defaults to 0.
	 */
	private int dummyErrorMsg;

	public StockTransferHeader() {
		super();
	}

	/**
	 * Passes the id to PersistentObject; all other fields keep their defaults.
	 */
	public StockTransferHeader(long id) {
		super(id);
	}

	public boolean isAccepted() {
		return accepted;
	}

	public void setAccepted(boolean accepted) {
		this.accepted = accepted;
	}

	public WorkOrder getStockDeliveryWorkOrder() {
		return stockDeliveryWorkOrder;
	}

	public void setStockDeliveryWorkOrder(WorkOrder stockDeliveryWorkOrder) {
		this.stockDeliveryWorkOrder = stockDeliveryWorkOrder;
	}

	public StockRoom getSourceStockroom() {
		return sourceStockroom;
	}

	public void setSourceStockroom(StockRoom sourceStockroom) {
		this.sourceStockroom = sourceStockroom;
	}

	public StockRoom getTargetStockroom() {
		return targetStockroom;
	}

	public void setTargetStockroom(StockRoom targetStockroom) {
		this.targetStockroom = targetStockroom;
	}

	public BusinessUnit getSourceBusinessUnit() {
		return sourceBusinessUnit;
	}

	public void setSourceBusinessUnit(BusinessUnit sourceBusinessUnit) {
		this.sourceBusinessUnit = sourceBusinessUnit;
	}

	public BusinessUnit getTargetBusinessUnit() {
		return targetBusinessUnit;
	}

	public void setTargetBusinessUnit(BusinessUnit targetBusinessUnit) {
		this.targetBusinessUnit = targetBusinessUnit;
	}

	public PurchaseOrderHeader getInternalPurchaseOrderHeader() {
		return internalPurchaseOrderHeader;
	}

	public void setInternalPurchaseOrderHeader(PurchaseOrderHeader internalPurchaseOrderHeader) {
		this.internalPurchaseOrderHeader = internalPurchaseOrderHeader;
	}

	public SysUserProfile getCreationUser() {
		return creationUser;
	}

	public void setCreationUser(SysUserProfile creationUser) {
		this.creationUser = creationUser;
	}

	public SysUserProfile getConfirmationUser() {
		return confirmationUser;
	}

	public void setConfirmationUser(SysUserProfile confirmationUser) {
		this.confirmationUser = confirmationUser;
	}

	public SysUserProfile getCompletionUser() {
		return completionUser;
	}

	public void setCompletionUser(SysUserProfile completionUser) {
		this.completionUser = completionUser;
	}

	public SysUserProfile getRejectionUser() {
		return rejectionUser;
	}

	public void setRejectionUser(SysUserProfile rejectionUser) {
		this.rejectionUser = rejectionUser;
	}

	public SysUserProfile getCancellationUser() {
		return cancellationUser;
	}

	public void setCancellationUser(SysUserProfile cancellationUser) {
		this.cancellationUser = cancellationUser;
	}

	public long getTransferType() {
		return transferType;
	}

	public void setTransferType(long transferType) {
		this.transferType = transferType;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Date getDateDelivered() {
		return dateDelivered;
	}

	public void setDateDelivered(Date dateDelivered) {
		this.dateDelivered = dateDelivered;
	}

	public Date getDateAccepted() {
		return dateAccepted;
	}

	public void setDateAccepted(Date dateAccepted) {
		this.dateAccepted = dateAccepted;
	}

	public Date getDateRejected() {
		return dateRejected;
	}

	public void setDateRejected(Date dateRejected) {
		this.dateRejected = dateRejected;
	}

	public Date getDateCancelled() {
		return dateCancelled;
	}

	public void setDateCancelled(Date dateCancelled) {
		this.dateCancelled = dateCancelled;
	}

	public long getStockTransferHeaderId() {
		return stockTransferHeaderId;
	}

	public void setStockTransferHeaderId(long stockTransferHeaderId) {
		this.stockTransferHeaderId = stockTransferHeaderId;
	}

	public int getDummyErrorMsg() {
		return dummyErrorMsg;
	}

	public void setDummyErrorMsg(int dummyErrorMsg) {
		this.dummyErrorMsg = dummyErrorMsg;
	}

}
