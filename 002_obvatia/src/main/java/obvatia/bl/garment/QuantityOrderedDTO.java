package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * QuantityOrderedDTO: read-only values of the garment module, filled by a query and passed to the caller.
 */
public class QuantityOrderedDTO extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int quantityWoNoReplacement;
	private int quantityMarkedForReplacement;
	private int quantityWoReplacement;
	private int quantityWoNoReplacementFree;
	private int quantityMarkedForReplacementFree;
	private int quantityWoReplacementFree;
	private int quantityMax;
	private int quantityCirc;
	private int quantitySubstitute;
	private int quantityMaxFree;
	private int quantityCircFree;

	public QuantityOrderedDTO() {
		super();
	}

	public QuantityOrderedDTO(long id) {
		super(id);
	}

	public int getQuantityWoNoReplacement() {
		return quantityWoNoReplacement;
	}

	public void setQuantityWoNoReplacement(int quantityWoNoReplacement) {
		this.quantityWoNoReplacement = quantityWoNoReplacement;
	}

	public int getQuantityMarkedForReplacement() {
		return quantityMarkedForReplacement;
	}

	public void setQuantityMarkedForReplacement(int quantityMarkedForReplacement) {
		this.quantityMarkedForReplacement = quantityMarkedForReplacement;
	}

	public int getQuantityWoReplacement() {
		return quantityWoReplacement;
	}

	public void setQuantityWoReplacement(int quantityWoReplacement) {
		this.quantityWoReplacement = quantityWoReplacement;
	}

	public int getQuantityWoNoReplacementFree() {
		return quantityWoNoReplacementFree;
	}

	public void setQuantityWoNoReplacementFree(int quantityWoNoReplacementFree) {
		this.quantityWoNoReplacementFree = quantityWoNoReplacementFree;
	}

	public int getQuantityMarkedForReplacementFree() {
		return quantityMarkedForReplacementFree;
	}

	public void setQuantityMarkedForReplacementFree(int quantityMarkedForReplacementFree) {
		this.quantityMarkedForReplacementFree = quantityMarkedForReplacementFree;
	}

	public int getQuantityWoReplacementFree() {
		return quantityWoReplacementFree;
	}

	public void setQuantityWoReplacementFree(int quantityWoReplacementFree) {
		this.quantityWoReplacementFree = quantityWoReplacementFree;
	}

	public int getQuantityMax() {
		return quantityMax;
	}

	public void setQuantityMax(int quantityMax) {
		this.quantityMax = quantityMax;
	}

	public int getQuantityCirc() {
		return quantityCirc;
	}

	public void setQuantityCirc(int quantityCirc) {
		this.quantityCirc = quantityCirc;
	}

	public int getQuantitySubstitute() {
		return quantitySubstitute;
	}

	public void setQuantitySubstitute(int quantitySubstitute) {
		this.quantitySubstitute = quantitySubstitute;
	}

	public int getQuantityMaxFree() {
		return quantityMaxFree;
	}

	public void setQuantityMaxFree(int quantityMaxFree) {
		this.quantityMaxFree = quantityMaxFree;
	}

	public int getQuantityCircFree() {
		return quantityCircFree;
	}

	public void setQuantityCircFree(int quantityCircFree) {
		this.quantityCircFree = quantityCircFree;
	}

	/**
	 * Quantity still to order: maximum minus what is in circulation plus the substitutes, minus
	 * the open orders without replacement, plus the items marked for replacement, minus the open
	 * replacement orders. With free true the free-of-charge quantities are used.
	 */
	public int getQuantityToOrder(boolean free) {
		// The free branch uses the *Free fields but shares quantitySubstitute with the charged
		// branch.
		if (free) {
			return quantityMaxFree - quantityCircFree + quantitySubstitute - quantityWoNoReplacementFree
					+ quantityMarkedForReplacementFree - quantityWoReplacementFree;
		}
		// Example: max 10, circ 6, substitute 1, open without replacement 2, marked 3, open
		// replacement 1 gives 10-6+1-2+3-1 = 5. The result can be negative when open orders exceed
		// the need, and int arithmetic wraps silently at extreme values.
		return quantityMax - quantityCirc + quantitySubstitute - quantityWoNoReplacement
				+ quantityMarkedForReplacement - quantityWoReplacement;
	}

	/**
	 * True when there is still something to order (charged or, with free true, free of charge).
	 */
	public boolean canBeOrdered(boolean free) {
		// Treats zero and negative results alike as nothing to order.
		return getQuantityToOrder(free) > 0;
	}

}
