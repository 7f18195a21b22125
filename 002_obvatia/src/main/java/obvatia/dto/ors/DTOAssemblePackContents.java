/*
 * Mutable bean describing one contents row of a pack: a product, size definition and finishing
 * method as code objects, an amount, flags, and four counters of assembled quantities. It has no
 * logic. A caller builds it empty or with just an ID and fills the rest through setters. Object
 * fields start null, numbers 0 and flags false. Getters return the stored code objects, not
 * copies.
 */
package obvatia.dto.ors;

import java.io.Serializable;
import obvatia.dto.DTOCode;
import obvatia.dto.DTOCodeDescription;

/**
 * Assemble pack contents data (transfer object).
 */
public class DTOAssemblePackContents implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Only -128 to 127 fit in a byte. Filling it from an int needs a cast, which silently wraps
	 * out-of-range values: (byte) 200 is -56.
	 */
	private byte allowPackContents;
	private boolean alternatives;
	private int amount;
	private String finMethodColor;
	private boolean lotNumberRequired;
	private long packID;
	/**
	 * A short holds -32768 to 32767. The same narrowing-cast wrap applies when filling it from an
	 * int.
	 */
	private short packSequence;
	private int packType;
	private int positionNumber;
	/**
	 * These are four independent counters. Nothing here sums them or compares them with amount, so
	 * keeping them consistent is up to the caller.
	 */
	private int qtyAssembledNonUniquePc;
	private int qtyAssembledNonUniquePca;
	private int qtyAssembledUniquePc;
	private int qtyAssembledUniquePca;
	private String remark;
	private int rowNumber;
	/**
	 * This flag is stored apart from the four counters above. This class does not tie it to which
	 * counter is filled.
	 */
	private boolean uniquelyCoded;
	private DTOCodeDescription product;
	private DTOCode sizeDefinition;
	private DTOCode finishingMethod;
	/**
	 * A primitive long, so an instance from the no-argument constructor has ID 0 rather than null.
	 */
	private long id;

	public DTOAssemblePackContents() {
	}

	/**
	 * Sets only the ID; every other field keeps its default until a setter runs.
	 */
	public DTOAssemblePackContents(long id) {
		this.id = id;
	}

	public byte getAllowPackContents() {
		return allowPackContents;
	}

	public void setAllowPackContents(byte allowPackContents) {
		this.allowPackContents = allowPackContents;
	}

	public boolean isAlternatives() {
		return alternatives;
	}

	public void setAlternatives(boolean alternatives) {
		this.alternatives = alternatives;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public String getFinMethodColor() {
		return finMethodColor;
	}

	public void setFinMethodColor(String finMethodColor) {
		this.finMethodColor = finMethodColor;
	}

	public boolean isLotNumberRequired() {
		return lotNumberRequired;
	}

	public void setLotNumberRequired(boolean lotNumberRequired) {
		this.lotNumberRequired = lotNumberRequired;
	}

	public long getPackID() {
		return packID;
	}

	public void setPackID(long packID) {
		this.packID = packID;
	}

	public short getPackSequence() {
		return packSequence;
	}

	public void setPackSequence(short packSequence) {
		this.packSequence = packSequence;
	}

	public int getPackType() {
		return packType;
	}

	public void setPackType(int packType) {
		this.packType = packType;
	}

	public int getPositionNumber() {
		return positionNumber;
	}

	public void setPositionNumber(int positionNumber) {
		this.positionNumber = positionNumber;
	}

	public int getQtyAssembledNonUniquePc() {
		return qtyAssembledNonUniquePc;
	}

	public void setQtyAssembledNonUniquePc(int qtyAssembledNonUniquePc) {
		this.qtyAssembledNonUniquePc = qtyAssembledNonUniquePc;
	}

	public int getQtyAssembledNonUniquePca() {
		return qtyAssembledNonUniquePca;
	}

	public void setQtyAssembledNonUniquePca(int qtyAssembledNonUniquePca) {
		this.qtyAssembledNonUniquePca = qtyAssembledNonUniquePca;
	}

	public int getQtyAssembledUniquePc() {
		return qtyAssembledUniquePc;
	}

	public void setQtyAssembledUniquePc(int qtyAssembledUniquePc) {
		this.qtyAssembledUniquePc = qtyAssembledUniquePc;
	}

	public int getQtyAssembledUniquePca() {
		return qtyAssembledUniquePca;
	}

	public void setQtyAssembledUniquePca(int qtyAssembledUniquePca) {
		this.qtyAssembledUniquePca = qtyAssembledUniquePca;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getRowNumber() {
		return rowNumber;
	}

	public void setRowNumber(int rowNumber) {
		this.rowNumber = rowNumber;
	}

	public boolean isUniquelyCoded() {
		return uniquelyCoded;
	}

	public void setUniquelyCoded(boolean uniquelyCoded) {
		this.uniquelyCoded = uniquelyCoded;
	}

	public DTOCodeDescription getProduct() {
		return product;
	}

	public void setProduct(DTOCodeDescription product) {
		this.product = product;
	}

	public DTOCode getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(DTOCode sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public DTOCode getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(DTOCode finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}
}
