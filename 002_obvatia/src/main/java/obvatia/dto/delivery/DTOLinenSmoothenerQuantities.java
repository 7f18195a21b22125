/*
 * Groups one product and size with a list of packing note lines and three quantities, as a mutable
 * bean passed between layers. The product and size are each held as both an id and a code, and
 * every field is set on its own. The quantities start at 0 and are never derived from the lines or
 * from each other.
 */
package obvatia.dto.delivery;

import java.io.Serializable;
import java.util.List;
import obvatia.bl.delivery.PackingNoteLine;

/**
 * Linen smoothener quantities data (transfer object).
 */
public class DTOLinenSmoothenerQuantities implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The setter keeps the caller's list itself, so changes made through either reference are seen
	 * by both; the field is null until set.
	 */
	private List<PackingNoteLine> packingNoteLines;
	private String productCode;
	private long productID;
	/**
	 * No check ties the three quantities together: qtyToDeliver 12 with qtyAvailable 5 and
	 * qtyNotReducible 8 is stored exactly as given.
	 */
	private int qtyAvailable;
	private int qtyNotReducible;
	private int qtyToDeliver;
	/**
	 * sizeCode and sizeID are set separately, and nothing keeps them describing the same size.
	 */
	private String sizeCode;
	private long sizeID;

	public DTOLinenSmoothenerQuantities() {
	}

	public List<PackingNoteLine> getPackingNoteLines() {
		return packingNoteLines;
	}

	public void setPackingNoteLines(List<PackingNoteLine> packingNoteLines) {
		this.packingNoteLines = packingNoteLines;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public int getQtyAvailable() {
		return qtyAvailable;
	}

	public void setQtyAvailable(int qtyAvailable) {
		this.qtyAvailable = qtyAvailable;
	}

	public int getQtyNotReducible() {
		return qtyNotReducible;
	}

	public void setQtyNotReducible(int qtyNotReducible) {
		this.qtyNotReducible = qtyNotReducible;
	}

	public int getQtyToDeliver() {
		return qtyToDeliver;
	}

	public void setQtyToDeliver(int qtyToDeliver) {
		this.qtyToDeliver = qtyToDeliver;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public long getSizeID() {
		return sizeID;
	}

	public void setSizeID(long sizeID) {
		this.sizeID = sizeID;
	}
}
