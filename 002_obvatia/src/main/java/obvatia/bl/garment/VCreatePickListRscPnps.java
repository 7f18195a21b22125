/*
 * Carries one result row for a pick list tied to a note number. It holds the stock reservation per
 * grade, product, size and grade, whether items are coded uniquely, a quantity and a list of
 * packing note line IDs. Unlike VCreatePickListRscPnas it holds a reservation and grade, and
 * identifies the note by a number instead of a PackingNote reference.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * VCreatePickListRscPnps: read-only values of the garment module, filled by a query and passed to the caller.
 */
public class VCreatePickListRscPnps extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private StockReservationPerGrade stockReservationPerGrade;
	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * A plain long, so a new row reads 0 until setNoteNumber is called; there is no null to mark a
	 * missing note.
	 */
	private long noteNumber;
	private boolean codeUniquely;
	private int quantity;
	private QualityGrade qualityGrade;
	/**
	 * Starts as an empty list that the getter returns itself, so additions through the getter
	 * change this row. setPackingNoteLineIDs stores the given list without copying, so the caller
	 * and this row share it.
	 */
	private ArrayList packingNoteLineIDs = new ArrayList();

	public VCreatePickListRscPnps() {
		super();
	}

	public VCreatePickListRscPnps(long id) {
		super(id);
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public boolean isCodeUniquely() {
		return codeUniquely;
	}

	public void setCodeUniquely(boolean codeUniquely) {
		this.codeUniquely = codeUniquely;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public ArrayList getPackingNoteLineIDs() {
		return packingNoteLineIDs;
	}

	public void setPackingNoteLineIDs(ArrayList packingNoteLineIDs) {
		this.packingNoteLineIDs = packingNoteLineIDs;
	}

}
