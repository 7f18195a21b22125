/*
 * Records the outcome for one uniquely identified item within a stock transfer. It stores whether
 * the item was accepted, the header and line it belongs to, the scanned item, a string identifier,
 * and when and by whom it was processed. Header and line are held as two separate references that
 * are set independently, and nothing here validates them.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.scan.UniqueItem;

/**
 * Stock transfer unique item of the garment module, with the values its persistence delegate loads and stores.
 */
public class StockTransferUniqueItem extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A new instance reads false until setAccepted(true), so this field alone cannot tell an
	 * unprocessed item from a rejected one.
	 */
	private boolean accepted;
	private StockTransferHeader stockTransferHeader;
	private StockTransferLine stockTransferLine;
	private UniqueItem uniqueItemLink;
	private String primaryId;
	/**
	 * The setter keeps the java.sql.Date instance it is given, which is mutable, so later changes
	 * to that object by the caller show up here too.
	 */
	private Date dateProcessed;
	private SysUserProfile processingUser;
	private SysUserProfile systemUser;

	public StockTransferUniqueItem() {
		super();
	}

	public StockTransferUniqueItem(long id) {
		super(id);
	}

	public boolean isAccepted() {
		return accepted;
	}

	public void setAccepted(boolean accepted) {
		this.accepted = accepted;
	}

	public StockTransferHeader getStockTransferHeader() {
		return stockTransferHeader;
	}

	public void setStockTransferHeader(StockTransferHeader stockTransferHeader) {
		this.stockTransferHeader = stockTransferHeader;
	}

	public StockTransferLine getStockTransferLine() {
		return stockTransferLine;
	}

	public void setStockTransferLine(StockTransferLine stockTransferLine) {
		this.stockTransferLine = stockTransferLine;
	}

	public UniqueItem getUniqueItemLink() {
		return uniqueItemLink;
	}

	public void setUniqueItemLink(UniqueItem uniqueItemLink) {
		this.uniqueItemLink = uniqueItemLink;
	}

	public String getPrimaryId() {
		return primaryId;
	}

	public void setPrimaryId(String primaryId) {
		this.primaryId = primaryId;
	}

	public Date getDateProcessed() {
		return dateProcessed;
	}

	public void setDateProcessed(Date dateProcessed) {
		this.dateProcessed = dateProcessed;
	}

	public SysUserProfile getProcessingUser() {
		return processingUser;
	}

	public void setProcessingUser(SysUserProfile processingUser) {
		this.processingUser = processingUser;
	}

	public SysUserProfile getSystemUser() {
		return systemUser;
	}

	public void setSystemUser(SysUserProfile systemUser) {
		this.systemUser = systemUser;
	}

}
