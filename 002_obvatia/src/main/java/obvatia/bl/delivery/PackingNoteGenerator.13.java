package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import java.util.Iterator;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {

	/**
	 * EXCEPTION for maxcart usage violation.
	 */
	static public class MaxCartException extends RuntimeException {
		public MaxCartException(String message) {
			super(message);
		}
	}

	/**
	 * Database handler working on a Product.
	 */
	private IPDProduct pdProduct;

	/**
	 * Old way of making a packing note: moves the lines of the given packing
	 * sequence into a new note until the maximum cart quantity is reached.
	 * 
	 * @param packNote
	 *            The packing note whose lines are moved.
	 * @param sequence
	 *            The packing sequence of the lines to move.
	 * @return The new packing note, or null if it has no lines.
	 * @throws ServerArchipelException
	 */
	@SuppressWarnings({ "cast", "rawtypes", "unchecked" })
	private PackingNote old_makePackingNote(PackingNote packNote, int sequence) throws ServerArchipelException {
		// The new note copies the header of the given note but starts with an empty line list and
		// shares the same container list, so lines are moved into it one at a time.
		PackingNote pn = (PackingNote) packNote.makeCopy();
		pn.setAllPackingNoteLines(new ArrayList());
		pn.setAllPNContainers(packNote.getAllPNContainers());
		int currentPercentage = 0;
		Iterator it = packNote.getAllPackingNoteLines().iterator();
		while (it.hasNext()) {
			PackingNoteLine pnl = (PackingNoteLine) it.next();
			if (pnl.getPackingSequence() == sequence) {
				// Lines with sequence 0 are moved without any cart limit; only the other sequences
				// are checked against the maximum cart quantity.
				if (sequence != 0) {
					if (pnl.getProduct().getMaxCartQty() == 0) {
						// The product info is loaded before throwing so that its code can be put
						// in the message.
						pdProduct.loadInfo(pnl.getProduct());
						throw new MaxCartException("Product " + pnl.getProduct().getCode() + ": Max Cart Quantity is 0 !");
					}
					// Share of the cart this line takes, rounded to a whole percent. For example,
					// 30 to deliver with a maximum cart quantity of 120 gives 25.
					int newPerc = (int) Math.round((double) (pnl.getToBeDeliveredAmount() * 100) / (pnl.getProduct().getMaxCartQty()));
					if (newPerc + currentPercentage <= 100) {
						if (pnl.getDeliveredAmount() > 0)
							pnl.setDeliveredAmount(pnl.getToBeDeliveredAmount());
						if (pnl.getDeliveredCogQty() > 0)
							pnl.setDeliveredCogQty(pnl.getDeliveredAmount());

						pnl.setVariationAmount(pnl.getToBeDeliveredAmount() - pnl.getStandardAmount());

						pn.getAllPackingNoteLines().add(pnl);
						// Removing through the iterator moves the line out of the given note
						// without breaking the loop. What is left in that note is packed by later
						// calls.
						it.remove();
						currentPercentage += newPerc;
						if (currentPercentage == 100)
							return pn;

					} else {
						// The first line that does not fit ends this note. It and all following
						// lines stay in the given note.
						return pn;
					}
				} else {
					pn.getAllPackingNoteLines().add(pnl);
					it.remove();
				}
			}
		}
		if (pn.getAllPackingNoteLines().isEmpty())
			return null;
		return pn;
	}

	/**
	 * Fills a new packing note with lines of the given packing note until the
	 * cart is full (100%). Lines that do not fit entirely are split; the part
	 * that fits goes into the new note, the rest stays in the given note.
	 * 
	 * @param packNote
	 *            The packing note.
	 * @param onlyBase
	 *            Only the base products.
	 * @return The filled packing note, or null if it has no lines.
	 * @throws ServerArchipelException
	 */
	@SuppressWarnings("unchecked")
	private PackingNote makePackingNote(PackingNote packNote, boolean onlyBase) throws ServerArchipelException {
		PackingNote pn = (PackingNote) packNote.makeCopy();
		pn.setAllPackingNoteLines(new ArrayList());
		pn.setAllPNContainers(packNote.getAllPNContainers());
		double currentPercentage = 0;
		Iterator<PackingNoteLine> it = packNote.getAllPackingNoteLines().iterator();
		boolean isBase = false;
		PackingNoteLine prevPnl = null;
		PackingNoteLine pnl;
		while (it.hasNext()) {
			pnl = it.next();
			// packing product type 1 is a base product
			if (pnl.getProduct().getPackingProductType() == 1)
				isBase = true;
			else {
				if (onlyBase) {
					// In base-only mode, a non-base line is replaced by the base line held back
					// earlier. If none is held back, the note is finished.
					pnl = prevPnl;
					prevPnl = null;
					if (pnl == null)
						return pn;
				}
			}
			PackingNoteLine pnl2 = (PackingNoteLine) pnl.makeCopy();
			pnl2.setVariationAmount(pnl.getVariationAmount());
			int prevRejects = pnl2.getNoChargePrevRejected();
			int prevShortages = pnl2.getNoChargePrevShortage();
			pnl.setHeavySoilQty(0);
			double volumeFactor = (pnl.isIgnoreVolumeFactorFromTransportArticle()) ? 1 : packNote.getTransportArticle().getVolumeFactor();
			double fillPerc = volumeFactor * packNote.getTransportArticle().getMaxFillPercentage() / 100.0;
			// Percentage of the cart this line would use. Base products (type 1) also count the
			// maximum fill percentage. For example, 40 to deliver in bundles of 4, a maximum cart
			// quantity of 20, a volume factor of 1 and a maximum fill of 80 gives 10 * 100 / (20 *
			// 0.8) = 62.5.
			double newPerc = (double) pnl.getToBeDeliveredAmount() / (double) pnl.getBundleQty() * 100.0 / (pnl.getProduct().getMaxCartQty() * ((pnl.getProduct().getPackingProductType() == 1) ? fillPerc : volumeFactor));
			int maxFillPerc = packNote.getTransportArticle().getMaxFillPercentage();
			double aux = (pnl.getProduct().getMaxCartQty() * volumeFactor * maxFillPerc);
			int maxFillQty = (int) aux;
			// A product of factors between 0 and 1 truncates to 0. Using 1 keeps the divisor below
			// non-zero.
			if (maxFillQty == 0 && aux > 0)
				maxFillQty = 1; // Won't fill a cart...
			// Integer division, so this is 0 whenever the line holds less than one full fill in
			// whole bundles.
			int noOfNotes  = pnl.getToBeDeliveredAmount() / (maxFillQty * pnl.getBundleQty());
			if (isBase && pnl.getProduct().getPackingProductType() == 2) {
				// filling percentage
				currentPercentage = packNote.getTransportArticle().getMaxFillPercentage() * currentPercentage / 100.00;
				isBase = false;
			}
			boolean overfill = false;

			if (newPerc > 100) {
				// 100% minus percentage already spent
				newPerc = 100.0 - currentPercentage;

				// quantity that fits in the remaining percentage of the cart
				int qtyToFit = (int) (pnl.getProduct().getMaxCartQty() * pnl.getBundleQty() * newPerc * volumeFactor / 100.0);
				// only whole bundles are packed
				int noOfBundles = qtyToFit / pnl.getBundleQty();
				
				// If not even one whole bundle fits, the line stays untouched in the given note.
				if (noOfBundles <= 0)
					continue;

				int qtyToBeDelivered = noOfBundles * pnl.getBundleQty();

				pnl2.setToBeDeliveredAmount(qtyToBeDelivered);
				// An exact fit means the remaining space is used completely.
				overfill = qtyToFit == qtyToBeDelivered;
				// scale the percentage to the whole bundles actually packed
				if (!overfill && qtyToFit != 0)
					newPerc = newPerc * qtyToBeDelivered / qtyToFit;
				
			}
			if (newPerc > 0 && newPerc + currentPercentage <= 100) {
				if (pnl2.getDeliveredAmount() > 0)
					pnl2.setDeliveredAmount(pnl2.getToBeDeliveredAmount());
				if (pnl.getDeliveredCogQty() > 0)
					pnl2.setDeliveredCogQty(pnl2.getDeliveredAmount());
				pn.getAllPackingNoteLines().add(pnl2);
				// The whole remaining quantity fits, so the line leaves the given note. Otherwise
				// it is split, and the rest stays on the original line.
				if (pnl.getToBeDeliveredAmount() <= pnl2.getToBeDeliveredAmount()) {
					// the variation quantity may not exceed the quantity to be
					// delivered
					if (pnl2.getToBeDeliveredAmount() <= pnl.getVariationAmount() + pnl2.getStandardAmount())
						pnl2.setVariationAmount(pnl2.getToBeDeliveredAmount() - pnl2.getStandardAmount());
					else
						pnl2.setVariationAmount(pnl.getVariationAmount());
					it.remove();
				} else {
					// The new line takes standard quantity up to its own delivery quantity. The
					// remainder is written back to the original line.
					int stdQty = pnl.getStandardAmount();
					if (stdQty > 0) {
						if (pnl2.getToBeDeliveredAmount() <= stdQty) {
							pnl2.setStandardAmount(pnl2.getToBeDeliveredAmount());
							stdQty -= pnl2.getStandardAmount();
						} else {
							pnl2.setStandardAmount(stdQty);
							pnl.setStandardAmount(0);
							stdQty = 0;
						}
					} else {
						pnl2.setStandardAmount(0);
					}
					if (pnl2.getToBeDeliveredAmount() <= pnl.getVariationAmount() + pnl2.getStandardAmount())
						pnl2.setVariationAmount(pnl2.getToBeDeliveredAmount() - pnl2.getStandardAmount());
					else
						pnl2.setVariationAmount(pnl.getVariationAmount());
					pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() - pnl2.getToBeDeliveredAmount());
					pnl.setVariationAmount(pnl.getVariationAmount() - pnl2.getVariationAmount());
					pnl.setStandardAmount(stdQty);
				}
				// Previously rejected quantity that is free of charge is spread the same way. The
				// new line takes at most its delivery quantity, and the rest stays on the original
				// line.
				if (prevRejects > 0) {
					if (pnl2.getToBeDeliveredAmount() <= prevRejects) {
						pnl2.setNoChargePrevRejected(pnl2.getToBeDeliveredAmount());
						prevRejects -= pnl2.getNoChargePrevRejected();
					} else {
						pnl2.setNoChargePrevRejected(prevRejects);
						prevRejects = 0;
					}
				} else {
					pnl2.setNoChargePrevRejected(0);
				}
				if (prevShortages > 0) {
					if (pnl2.getToBeDeliveredAmount() <= prevShortages) {
						pnl2.setNoChargePrevShortage(pnl2.getToBeDeliveredAmount());
						prevShortages -= pnl2.getNoChargePrevShortage();
					} else {
						pnl2.setNoChargePrevShortage(prevShortages);
						prevShortages = 0;
					}
				} else {
					pnl2.setNoChargePrevShortage(0);
				}

				currentPercentage += newPerc;

				pnl.setNoChargePrevRejected(prevRejects);
				pnl.setNoChargePrevShortage(prevShortages);

				// Exact comparison on a double. The note is returned only when the sum reaches
				// exactly 100.
				if (currentPercentage == 100)
					return pn;
			} else {

				if (newPerc > 0 && newPerc + currentPercentage > 100) {

					// 100% minus percentage already spent
					newPerc = 100.0 - currentPercentage;
					// quantity that fits in the remaining percentage of the cart
					int qtyToFit = (int) (pnl.getProduct().getMaxCartQty() * pnl.getBundleQty() * newPerc * volumeFactor / 100.0);
					// A line that is too large, that does not fill even one note, and that is
					// followed by more lines is held back in prevPnl and left in the given note.
					// Base-only mode can then return to it.
					if (qtyToFit < pnl.getToBeDeliveredAmount() && noOfNotes == 0 && it.hasNext()) {
						prevPnl = pnl;
						continue;
					}

					// only whole bundles are packed
					int noOfBundles = qtyToFit / pnl.getBundleQty();
					// Nothing is packed when less than one whole bundle fits in the remaining
					// space.
					if (noOfBundles > 0) {
						int qtyToBeDelivered = noOfBundles * pnl.getBundleQty();

						pnl2.setToBeDeliveredAmount(qtyToBeDelivered);
						overfill = qtyToFit == qtyToBeDelivered;

						if (pnl2.getDeliveredAmount() > 0)
							pnl2.setDeliveredAmount(pnl2.getToBeDeliveredAmount());
						if (pnl.getDeliveredCogQty() > 0)
							pnl2.setDeliveredCogQty(pnl2.getDeliveredAmount());
						pn.getAllPackingNoteLines().add(pnl2);
						if (pnl.getToBeDeliveredAmount() <= pnl2.getToBeDeliveredAmount()) {
							// the variation quantity may not exceed the
							// quantity to be delivered
							if (pnl2.getToBeDeliveredAmount() <= pnl.getVariationAmount() + pnl2.getStandardAmount())
								pnl2.setVariationAmount(pnl2.getToBeDeliveredAmount() - pnl2.getStandardAmount());
							else
								pnl2.setVariationAmount(pnl.getVariationAmount());
							it.remove();
						} else {
							int stdQty = pnl.getStandardAmount();
							if (stdQty > 0) {
								if (pnl2.getToBeDeliveredAmount() <= stdQty) {
									pnl2.setStandardAmount(pnl2.getToBeDeliveredAmount());
									stdQty -= pnl2.getStandardAmount();
									// A negative variation lowers the standard quantity given to
									// the new line.
									if (pnl2.getVariationAmount() < 0)
										pnl2.setStandardAmount(pnl2.getStandardAmount() + pnl2.getVariationAmount());
								} else {
									pnl2.setStandardAmount(stdQty);
									pnl.setStandardAmount(0);
									stdQty = 0;
								}
							} else {
								pnl2.setStandardAmount(0);
							}
							if (pnl2.getToBeDeliveredAmount() <= pnl.getVariationAmount() + pnl2.getStandardAmount())
								pnl2.setVariationAmount(pnl2.getToBeDeliveredAmount() - pnl2.getStandardAmount());
							else
								pnl2.setVariationAmount(pnl.getVariationAmount());
							pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() - pnl2.getToBeDeliveredAmount());
							pnl.setVariationAmount(pnl.getVariationAmount() - pnl2.getVariationAmount());
							pnl.setStandardAmount(stdQty);
						}
						if (prevRejects > 0) {
							if (pnl2.getToBeDeliveredAmount() <= prevRejects) {
								pnl2.setNoChargePrevRejected(pnl2.getToBeDeliveredAmount());
								prevRejects -= pnl2.getNoChargePrevRejected();
							} else {
								pnl2.setNoChargePrevRejected(prevRejects);
								prevRejects = 0;
							}
						} else {
							pnl2.setNoChargePrevRejected(0);
						}
						if (prevShortages > 0) {
							if (pnl2.getToBeDeliveredAmount() <= prevShortages) {
								pnl2.setNoChargePrevShortage(pnl2.getToBeDeliveredAmount());
								prevShortages -= pnl2.getNoChargePrevShortage();
							} else {
								pnl2.setNoChargePrevShortage(prevShortages);
								prevShortages = 0;
							}
						} else {
							pnl2.setNoChargePrevShortage(0);
						}

						pnl.setNoChargePrevRejected(prevRejects);
						pnl.setNoChargePrevShortage(prevShortages);

						// The new line takes the quantity delivered excluding excess, capped at
						// its own delivery quantity. The original line keeps the difference.
						pnl2.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() > pnl2.getToBeDeliveredAmount() ? pnl2.getToBeDeliveredAmount() : pnl.getDeliveredExclExcessQty());
						pnl.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() - pnl2.getDeliveredExclExcessQty());

						// scale the percentage to the whole bundles actually
						// packed; an exact fit fills the cart
						if (!overfill && qtyToFit != 0) {
							// For example, 20 percent remaining, 12 fitting and 8 packed adds 20 *
							// 8 / 12, about 13.3.
							currentPercentage += newPerc * qtyToBeDelivered / qtyToFit;
						} else {
							// An exact fit counts as a full cart, so the note is returned.
							currentPercentage = 100;
						}

						if (currentPercentage == 100) {
							return pn;
						}

					}
				}

			}
		}
		// A note that received no lines is reported as null, not as an empty note.
		if (pn.getAllPackingNoteLines().isEmpty())
			return null;
		return pn;
	}

	/**
	 * Note lines that have zero maximum cart quantity will come in a separate
	 * note. [if there are any]
	 * 
	 * @param pn0
	 *            The packing note which will contain all the specified product
	 *            lines.
	 * @param packNote
	 *            The original packing note.
	 * @return The packing note, or null if it has no lines.
	 */
	@SuppressWarnings("unchecked")
	private PackingNote addProductsWithZeroMaxCartQty(PackingNote pn0, PackingNote packNote) {
		// Without a note passed in, a fresh one is made from the header and containers of the
		// given note.
		if (pn0 == null) {
			pn0 = (PackingNote) packNote.makeCopy();
			pn0.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());
			pn0.setAllPNContainers(packNote.getAllPNContainers());
		}
		for (Iterator<PackingNoteLine> it = packNote.getAllPackingNoteLines().iterator(); it.hasNext();) {
			PackingNoteLine pnl = it.next();
			// Every line with a zero maximum cart quantity is moved here, whatever its packing
			// sequence.
			if (pnl.getProduct().getMaxCartQty() == 0) {
				pn0.getAllPackingNoteLines().add(pnl);
				it.remove();
			}
		}
		if (pn0.getAllPackingNoteLines().isEmpty())
			return null;
		return pn0;
	}

	/**
	 * Finds applicable packing note that can contain the specified delivery
	 * variations.
	 * 
	 * @param delVars
	 *            The current delivery variations.
	 * @param notes
	 *            All packing notes.
	 * @return The matching {@link PackingNote}, the first note if none
	 *         matches, or null if there are no notes.
	 */
	@SuppressWarnings("unchecked")
	private PackingNote getMatchingPackingNote(DeliveryVariations delVars, ArrayList<PackingNote> notes) {
		if (notes.isEmpty())
			return null;
		for (PackingNote pn : notes) {
			for (Iterator<PackingNoteLine> it = pn.getAllPackingNoteLines().iterator(); it.hasNext();) {
				PackingNoteLine pnl = it.next();
				if (isSameDVAndPNLProductSizeFM(delVars, pnl)) {
					return pn;
				}
			}
		}
		// When no line matches, the first note is used as the default.
		return notes.get(0);
	}

	/**
	 * Matches a product of the delivery variations to a packing note line with
	 * the same product.
	 * 
	 * @param delVars
	 *            The delivery variations.
	 * @param notes
	 *            The packing notes.
	 * @return The matching packing note line, or null if none matches.
	 */
	@SuppressWarnings("unchecked")
	private PackingNoteLine getMatchingPackingNoteLine(DeliveryVariations delVars, ArrayList<PackingNote> notes) {
		if (notes == null || notes.isEmpty())
			return null;

		for (PackingNote pn : notes) {
			// Notes with a null or empty line list are skipped.
			if (pn.getAllPackingNoteLines() != null && pn.getAllPackingNoteLines().size() > 0) {
				for (Iterator<PackingNoteLine> it = pn.getAllPackingNoteLines().iterator(); it.hasNext();) {
					PackingNoteLine pnl = it.next();
					if (isSameDVAndPNLProductSizeFM(delVars, pnl)) {
						return pnl;
					}
				}
			}
		}
		return null;
	}
}
