/*
 * Collects the reserved and ordered quantities for one stock definition per item, quality grade
 * and supplier, split into unique and non-unique items, plus a list of included entries. All
 * values are stored as given, and the sum fields are not derived from the separate quantities.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;

/**
 * DTOStockReservationPerGrade: read-only values of the garment module, filled by a query and passed to the caller.
 */
public class DTOStockReservationPerGrade extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A raw ArrayList created empty for each instance, so getIncludedSRG returns a list rather
	 * than null unless setIncludedSRG(null) was called; the raw type accepts any element type.
	 */
	private ArrayList includedSRG = new ArrayList();
	private long supplierID;
	private int supplierType;
	private boolean newGarment;
	private long stockDefinitionPerItemID;
	private long qualityGradeID;
	/**
	 * Reserved quantities are split into unique, non-unique and unique with modifications;
	 * qtyNonUnique has no matching qtyUnique field.
	 */
	private int qtyUniqueReserved;
	private int qtyNonUniqueReserved;
	private int qtyUniqueWithModifReserved;
	private int qtyNonUnique;
	/**
	 * Ordered quantities come in two pairs, plain and direct-issue; they are separate fields, so
	 * nothing here tells whether the direct-issue counts are included in the plain ordered counts.
	 */
	private int qtyUniqueOrdered;
	private int qtyNonUniqueOrdered;
	private int qtyUniqueOrderedDirectIssue;
	private int qtyNonUniqueOrderedDirectIssue;
	/**
	 * Stored, not computed: setting qtyUniqueReserved to 3 and qtyUniqueOrdered to 2 leaves
	 * sumQtyUnique at 0 until setSumQtyUnique is called.
	 */
	private int sumQtyUnique;
	private int sumQtyNonUnique;

	public DTOStockReservationPerGrade() {
		super();
	}

	public DTOStockReservationPerGrade(long id) {
		super(id);
	}

	/**
	 * Returns the live list, not a copy, so adding to the result changes this object's contents.
	 */
	public ArrayList getIncludedSRG() {
		return includedSRG;
	}

	/**
	 * Replaces the list with the caller's own instance, so the caller and this object then share
	 * it and the former list is dropped.
	 */
	public void setIncludedSRG(ArrayList includedSRG) {
		this.includedSRG = includedSRG;
	}

	public long getSupplierID() {
		return supplierID;
	}

	public void setSupplierID(long supplierID) {
		this.supplierID = supplierID;
	}

	public int getSupplierType() {
		return supplierType;
	}

	public void setSupplierType(int supplierType) {
		this.supplierType = supplierType;
	}

	public boolean isNewGarment() {
		return newGarment;
	}

	public void setNewGarment(boolean newGarment) {
		this.newGarment = newGarment;
	}

	public long getQualityGradeID() {
		return qualityGradeID;
	}

	public void setQualityGradeID(long qualityGradeID) {
		this.qualityGradeID = qualityGradeID;
	}

	public long getStockDefinitionPerItemID() {
		return stockDefinitionPerItemID;
	}

	public void setStockDefinitionPerItemID(long stockDefinitionPerItemID) {
		this.stockDefinitionPerItemID = stockDefinitionPerItemID;
	}

	public int getQtyUniqueReserved() {
		return qtyUniqueReserved;
	}

	public void setQtyUniqueReserved(int qtyUniqueReserved) {
		this.qtyUniqueReserved = qtyUniqueReserved;
	}

	public int getQtyNonUniqueReserved() {
		return qtyNonUniqueReserved;
	}

	public void setQtyNonUniqueReserved(int qtyNonUniqueReserved) {
		this.qtyNonUniqueReserved = qtyNonUniqueReserved;
	}

	public int getQtyUniqueWithModifReserved() {
		return qtyUniqueWithModifReserved;
	}

	public void setQtyUniqueWithModifReserved(int qtyUniqueWithModifReserved) {
		this.qtyUniqueWithModifReserved = qtyUniqueWithModifReserved;
	}

	public int getQtyNonUnique() {
		return qtyNonUnique;
	}

	public void setQtyNonUnique(int qtyNonUnique) {
		this.qtyNonUnique = qtyNonUnique;
	}

	public int getQtyUniqueOrdered() {
		return qtyUniqueOrdered;
	}

	public void setQtyUniqueOrdered(int qtyUniqueOrdered) {
		this.qtyUniqueOrdered = qtyUniqueOrdered;
	}

	public int getQtyNonUniqueOrdered() {
		return qtyNonUniqueOrdered;
	}

	public void setQtyNonUniqueOrdered(int qtyNonUniqueOrdered) {
		this.qtyNonUniqueOrdered = qtyNonUniqueOrdered;
	}

	public int getQtyUniqueOrderedDirectIssue() {
		return qtyUniqueOrderedDirectIssue;
	}

	public void setQtyUniqueOrderedDirectIssue(int qtyUniqueOrderedDirectIssue) {
		this.qtyUniqueOrderedDirectIssue = qtyUniqueOrderedDirectIssue;
	}

	public int getQtyNonUniqueOrderedDirectIssue() {
		return qtyNonUniqueOrderedDirectIssue;
	}

	public void setQtyNonUniqueOrderedDirectIssue(int qtyNonUniqueOrderedDirectIssue) {
		this.qtyNonUniqueOrderedDirectIssue = qtyNonUniqueOrderedDirectIssue;
	}

	public int getSumQtyUnique() {
		return sumQtyUnique;
	}

	public void setSumQtyUnique(int sumQtyUnique) {
		this.sumQtyUnique = sumQtyUnique;
	}

	public int getSumQtyNonUnique() {
		return sumQtyNonUnique;
	}

	public void setSumQtyNonUnique(int sumQtyNonUnique) {
		this.sumQtyNonUnique = sumQtyNonUnique;
	}

}
