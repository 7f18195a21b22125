package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ServerArchipelException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each use its own instance.
 */
@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {
	public static class MaxCartException extends RuntimeException {
		public MaxCartException(String s) {
			super(s);
		}
	}

	private ArrayList<PackingNote> old_splitPackingNotesToCarts(PackingNote packNote) throws ServerArchipelException {
		ArrayList<PackingNote> packNotes = new ArrayList<PackingNote>();
		PackingNote pn0 = old_makePackingNote(packNote, 0);
		pn0 = addProductsWithZeroMaxCartQty(pn0, packNote);

		for (Iterator<PackingNoteLine> it = packNote.getAllPackingNoteLines().iterator(); it.hasNext();) {
			PackingNoteLine pnl = it.next();

			// A zero maximum cart quantity would divide by zero below, so it is reported as an
			// error instead.
			if (pnl.getProduct().getMaxCartQty() == 0) {
				pdProduct.loadInfo(pnl.getProduct());
				throw new MaxCartException("Product " + pnl.getProduct().getCode() + ": Max Cart Quantity is 0 !");
			}

			int noOfNotes = pnl.getToBeDeliveredAmount() / pnl.getProduct().getMaxCartQty();
			int stdQty = pnl.getStandardAmount();
			int updateRentQtyOrg = pnl.getUpdateRentQty();
			// Units that do not fill a whole cart; e.g. 25 to deliver with maxCartQty 10 makes 2
			// carts and a rest of 5.
			int restToBeDelivered = pnl.getToBeDeliveredAmount() - (pnl.getProduct().getMaxCartQty() * noOfNotes);
			for (int i = 0; i < noOfNotes; i++) {
				PackingNote pn = (PackingNote) packNote.makeCopy();
				pn.setAllPackingNoteLines(new ArrayList<>());
				pn.setAllPNContainers(packNote.getAllPNContainers());

				PackingNoteLine pnl1 = (PackingNoteLine) pnl.makeCopy();
				pnl1.setToBeDeliveredAmount(pnl.getProduct().getMaxCartQty());

				if (pnl1.getDeliveredAmount() > 0) {
					pnl1.setDeliveredAmount(pnl.getProduct().getMaxCartQty());
				}

				if (pnl1.getDeliveredCogQty() > 0) {
					pnl1.setDeliveredCogQty(pnl1.getDeliveredAmount());
				}

				if (stdQty > 0) {
					if (pnl1.getToBeDeliveredAmount() <= stdQty) {
						pnl1.setStandardAmount(pnl1.getToBeDeliveredAmount());
						stdQty -= pnl1.getStandardAmount();
					} else {
						pnl1.setStandardAmount(stdQty);
						stdQty = 0;
					}
				} else {
					pnl1.setStandardAmount(0);
				}

				pnl1.setVariationAmount(pnl.getProduct().getMaxCartQty() - pnl1.getStandardAmount());

				if (i < noOfNotes - 1) {
					pnl1.setUpdateRentQty(Math.min(pnl1.getVariationAmount(), updateRentQtyOrg));
				} else {
					if (restToBeDelivered > 0) {
						pnl1.setUpdateRentQty(Math.min(pnl1.getVariationAmount(), updateRentQtyOrg));
					} else {
						pnl1.setUpdateRentQty(updateRentQtyOrg);
					}
				}
				if (updateRentQtyOrg > pnl1.getUpdateRentQty()) {
					updateRentQtyOrg -= pnl1.getUpdateRentQty();
				} else {
					updateRentQtyOrg = 0;
				}

				pnl1.setStockCountQty(0);
				pnl1.setNormStockLevel(0);
				pnl1.setPrevDeliveredQty(0);
				pnl1.setPrevStandardQty(0);
				// Replacement quantity stays only on the first cart.
				if (i > 0) {
					pnl1.setReplacementQty(0);
				}

				pn.getAllPackingNoteLines().add(pnl1);
				packNotes.add(pn);
			}

			pnl.setToBeDeliveredAmount(restToBeDelivered);
			if (stdQty > 0) {
				pnl.setStandardAmount(stdQty);
			}
			pnl.setUpdateRentQty(updateRentQtyOrg);
			if (pnl.getToBeDeliveredAmount() == 0) {
				it.remove();
			}
		}

		Collections.sort(packNote.getAllPackingNoteLines(), new Old_MySequenceComparator());

		// The loop relies on old_makePackingNote removing the lines it takes from the note,
		// otherwise it would never end.
		while (!packNote.getAllPackingNoteLines().isEmpty()) {
			PackingNoteLine pnl = packNote.getAllPackingNoteLines().get(0);

			PackingNote pn = old_makePackingNote(packNote, pnl.getPackingSequence());
			packNotes.add(pn);
		}

		if (packNotes.size() > 0) {
			// Notes are ordered by the packing sequence of their first line, so every note sorted
			// here needs at least one line.
			Collections.sort(packNotes, new MyPNSequenceComparator());
		}

		if (pn0 != null) {
			packNotes.add(pn0);
		}

		return packNotes;
	}

	private ArrayList splitPackingNotesToCarts(PackingNote packNote) throws ServerArchipelException {
		ArrayList<PackingNote> packNotes = new ArrayList<PackingNote>();
		int loadSequenceNr = 1;
		PackingNote pn0 = makePackingNoteNotonCart(packNote);

		double maxFillPerc = packNote.getTransportArticle().getMaxFillPercentage() / 100.0;

		Collections.sort(packNote.getAllPackingNoteLines(), new MyLoadOptimizerComparator());

		// Group the lines by packing group, each group gets its own packing note
		Iterator<PackingNoteLine> it = packNote.getAllPackingNoteLines().iterator();
		int packGroup = -1;
		PackingNote packNoteTemp = null;
		ArrayList<PackingNote> packingNotesPerGroup = new ArrayList<PackingNote>();
		while (it.hasNext()) {
			PackingNoteLine pnl = it.next();
			if (pnl.getProduct().getPackingGroup() != packGroup) {
				packNoteTemp = (PackingNote) packNote.makeCopy();
				packGroup = pnl.getProduct().getPackingGroup();
				packingNotesPerGroup.add(packNoteTemp);
			}
			packNoteTemp.addPackingNoteLine(pnl);
		}

		for (int j = 0; j < packingNotesPerGroup.size(); j++) {
			ArrayList<PackingNote> packNotesGroup = new ArrayList<PackingNote>();
			PackingNote packNoteGroup = packingNotesPerGroup.get(j);
			it = packNoteGroup.getAllPackingNoteLines().iterator();
			boolean hasBaseProduct = false;
			while (it.hasNext()) {
				PackingNoteLine pnl = it.next();
				if (!hasBaseProduct && pnl.getProduct().getPackingProductType() == 1) {
					hasBaseProduct = true;
				}
				// Lines come sorted by packing group, so once a base product was seen the first
				// supplementary product (type 2) stops full-cart splitting; it and the lines after
				// it are left for the spreading step below.
				if (pnl.getProduct().getPackingProductType() == 2
						&& hasBaseProduct) {
					break;
				}

				double volumeFactor = (pnl.isIgnoreVolumeFactorFromTransportArticle() ? 1 : packNoteGroup.getTransportArticle()
						.getVolumeFactor());
				// The fill percentage is applied only once a base product (type 1) has been seen
				// in this group, so supplementary lines before it may fill a whole cart.
				double aux = (pnl.getProduct().getMaxCartQty() * volumeFactor * (hasBaseProduct ? maxFillPerc : 1));
				int maxFillQty = (int) aux;
				// Casting to int truncates, so a small fraction would give 0 and every unit would
				// go to the rest; any positive capacity is raised to at least one.
				if (maxFillQty == 0 && aux > 0) {
					maxFillQty = 1;
				}
				// Each full cart takes maxFillQty * bundleQty units; e.g. 25 to deliver,
				// maxFillQty 4, bundle 2 gives 3 full carts and a rest of 1. A zero divisor
				// (bundleQty 0) throws ArithmeticException.
				int noOfNotes = pnl.getToBeDeliveredAmount() / (maxFillQty * pnl.getBundleQty());
				int restToBeDelivered = pnl.getToBeDeliveredAmount() % (maxFillQty * pnl.getBundleQty());
				int stdQty = pnl.getStandardAmount();
				int updateRentQtyOrg = pnl.getUpdateRentQty();
				int variationAmount = pnl.getVariationAmount();
				int prevRejects = pnl.getNoChargePrevRejected();
				int prevShortages = pnl.getNoChargePrevShortage();

				for (int i = 0; i < noOfNotes; i++) {
					PackingNote pn = (PackingNote) packNoteGroup.makeCopy();
					pn.setAllPackingNoteLines(new ArrayList<>());
					pn.setAllPNContainers(packNote.getAllPNContainers());

					PackingNoteLine pnl1 = (PackingNoteLine) pnl.makeCopy();
					pnl1.setToBeDeliveredAmount(maxFillQty * pnl.getBundleQty());
					// Delivered-excl-excess and sold quantities are capped at the cart amount and
					// subtracted from the source line, so their total across all carts stays equal
					// to the original.
					pnl1.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() > pnl1.getToBeDeliveredAmount() ? pnl1
							.getToBeDeliveredAmount() : pnl.getDeliveredExclExcessQty());
					pnl.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() - pnl1.getDeliveredExclExcessQty());
					pnl1.setQtySold(pnl.getQtySold() > pnl1.getToBeDeliveredAmount() ? pnl1.getToBeDeliveredAmount() : pnl.getQtySold());
					pnl.setQtySold(pnl.getQtySold() - pnl1.getQtySold());
					// Heavy soil, replacement and replacement loss go only to the first cart; the
					// source line is zeroed so later carts and the rest do not repeat them.
					pnl1.setHeavySoilQty(pnl.getHeavySoilQty());
					pnl.setHeavySoilQty(0);
					pnl.setReplacementQty(0);
					pnl.setReplacementLossQty(0);

					if (pnl1.getDeliveredAmount() > 0) {
						pnl1.setDeliveredAmount(maxFillQty * pnl.getBundleQty());
					}
					if (pnl1.getDeliveredCogQty() > 0) {
						pnl1.setDeliveredCogQty(pnl1.getDeliveredAmount());
					}

					// Standard, variation, rejected and shortage quantities are handed out
					// greedily: each cart takes as much as fits its amount until the running total
					// runs out, and what is left goes back to the source line below.
					if (stdQty > 0) {
						if (pnl1.getToBeDeliveredAmount() <= stdQty) {
							pnl1.setStandardAmount(pnl1.getToBeDeliveredAmount());
							stdQty -= pnl1.getStandardAmount();
						} else {
							pnl1.setStandardAmount(stdQty);
							stdQty = 0;
						}
					} else {
						pnl1.setStandardAmount(0);
					}
					if (variationAmount > 0 && pnl1.getStandardAmount() < pnl1.getToBeDeliveredAmount()) {
						if (pnl1.getToBeDeliveredAmount() <= variationAmount + pnl1.getStandardAmount()) {
							pnl1.setVariationAmount(pnl1.getToBeDeliveredAmount() - pnl1.getStandardAmount());
							variationAmount -= pnl1.getVariationAmount();
						} else {
							pnl1.setVariationAmount(variationAmount);
							variationAmount = 0;
						}
					} else {
						pnl1.setVariationAmount(0);
					}
					if (prevRejects > 0) {
						if (pnl1.getToBeDeliveredAmount() <= prevRejects) {
							pnl1.setNoChargePrevRejected(pnl1.getToBeDeliveredAmount());
							prevRejects -= pnl1.getNoChargePrevRejected();
						} else {
							pnl1.setNoChargePrevRejected(prevRejects);
							prevRejects = 0;
						}
					} else {
						pnl1.setNoChargePrevRejected(0);
					}
					if (prevShortages > 0) {
						if (pnl1.getToBeDeliveredAmount() <= prevShortages) {
							pnl1.setNoChargePrevShortage(pnl1.getToBeDeliveredAmount());
							prevShortages -= pnl1.getNoChargePrevShortage();
						} else {
							pnl1.setNoChargePrevShortage(prevShortages);
							prevShortages = 0;
						}
					} else {
						pnl1.setNoChargePrevShortage(0);
					}

					// Rent updates are capped by the variation amount on every cart except the
					// final one when nothing remains; that cart takes the whole remaining rent
					// quantity so none is lost.
					if (i < noOfNotes - 1) {
						pnl1.setUpdateRentQty(Math.min(pnl1.getVariationAmount(), updateRentQtyOrg));
					} else {
						if (restToBeDelivered > 0) {
							pnl1.setUpdateRentQty(Math.min(pnl1.getVariationAmount(), updateRentQtyOrg));
						} else {
							pnl1.setUpdateRentQty(updateRentQtyOrg);
						}
					}
					if (updateRentQtyOrg > pnl1.getUpdateRentQty()) {
						updateRentQtyOrg -= pnl1.getUpdateRentQty();
					} else {
						updateRentQtyOrg = 0;
					}

					pnl1.setStockCountQty(0);
					pnl1.setNormStockLevel(0);
					pnl1.setPrevDeliveredQty(0);
					pnl1.setPrevStandardQty(0);

					if (pnl1.getToBeDeliveredAmount() != 0) {
						pn.getAllPackingNoteLines().add(pnl1);
					}
					if (pn.getCustomer().getPrintLoadOptimizerDocument() == 1) {
						pn.setPackingNoteReportType((short) 1);
					}

					pn.setLoadSequenceNr(loadSequenceNr++);

					if (pn.getAllPackingNoteLines() != null && pn.getAllPackingNoteLines().size() > 0) {
						packNotesGroup.add(pn);
					}
				}

				// The source line keeps only the rest; fully split lines are removed so the
				// following loops see just the leftovers.
				pnl.setToBeDeliveredAmount(restToBeDelivered);
				pnl.setStandardAmount(stdQty);
				pnl.setVariationAmount(variationAmount);

				pnl.setUpdateRentQty(updateRentQtyOrg);
				pnl.setNoChargePrevRejected(prevRejects);
				pnl.setNoChargePrevShortage(prevShortages);
				if (pnl.getToBeDeliveredAmount() == 0) {
					it.remove();
				}
			}

			Collections.sort(packNoteGroup.getAllPackingNoteLines(), new MySequenceComparator(packNoteGroup));

			while (!packNoteGroup.getAllPackingNoteLines().isEmpty()) {
				PackingNoteLine pnl = packNoteGroup.getAllPackingNoteLines().get(0);

				// Supplementary products are never given their own note here; they are spread over
				// existing notes first.
				if (pnl.getProduct().getPackingProductType() == 2) {
					break;
				}

				PackingNote pn = makePackingNote(packNoteGroup, true);
				if (pn != null) {
					if (pn.getCustomer().getPrintLoadOptimizerDocument() == 1) {
						pn.setPackingNoteReportType((short) 1);
					}
					pn.setLoadSequenceNr(loadSequenceNr++);
					packNotesGroup.add(pn);
				}
			}

			// Spread the remaining lines over the notes that still have room left
			Iterator<PackingNoteLine> itRest = packNoteGroup.getAllPackingNoteLines().iterator();
			// Reversed so leftovers go into the most recently made, least filled notes first;
			// reversed back afterwards to restore load sequence order.
			Collections.reverse(packNotesGroup);
			while (itRest.hasNext()) {
				PackingNoteLine pnl = itRest.next();

				Iterator<PackingNote> itNotes = packNotesGroup.iterator();
				while (itNotes.hasNext() && pnl.getToBeDeliveredAmount() > 0) {
					PackingNote pnn = itNotes.next();

					int newPerc = 0;
					int percBase = 0;
					int percSupp = 0;
					for (PackingNoteLine noteLine : pnn.getAllPackingNoteLines()) {
						double volumeFactor = (noteLine.isIgnoreVolumeFactorFromTransportArticle() ? 1 : pnn.getTransportArticle()
								.getVolumeFactor());
						double fillPerc = volumeFactor * pnn.getTransportArticle().getMaxFillPercentage() / 100.0;
						// Fill is in percent of a cart per line: base products against the capped
						// capacity, supplementary ones against the plain volume factor. E.g. 6
						// units, bundle 1, maxCartQty 10, factor 1, max fill 80 gives 6*100/8 = 75
						// percent.
						if (noteLine.getProduct().getPackingProductType() == 1) {
							percBase += (int) Math.round((double) noteLine.getToBeDeliveredAmount()
									/ noteLine.getBundleQty() * 100.0 / (noteLine.getProduct().getMaxCartQty() * fillPerc));
						} else {
							percSupp += (int) Math.round((double) noteLine.getToBeDeliveredAmount()
									/ noteLine.getBundleQty() * 100.0 / (noteLine.getProduct().getMaxCartQty() * volumeFactor));
						}
					}

					// For a supplementary line the base fill is scaled back to the full cart
					// before both fills are subtracted from 100; a base line only sees room left
					// by other base lines.
					if (pnl.getProduct().getPackingProductType() == 2) {
						newPerc = 100 - (int) Math.round(((double) pnn.getTransportArticle().getMaxFillPercentage()) * percBase / 100.0)
								- percSupp;
					} else {
						newPerc = 100 - percBase;
					}

					if (newPerc > 0) {
						double volumeFactor = (pnl.isIgnoreVolumeFactorFromTransportArticle() ? 1 : packNoteGroup
								.getTransportArticle().getVolumeFactor());
						int maxFillQty = (int) (pnl.getProduct().getMaxCartQty() * volumeFactor * newPerc / 100.0);

						PackingNoteLine pnl2 = (PackingNoteLine) pnl.makeCopy();

						int prevRejects = pnl2.getNoChargePrevRejected();
						int prevShortages = pnl2.getNoChargePrevShortage();

						pnl2.setHeavySoilQty(pnl.getHeavySoilQty());
						pnl.setHeavySoilQty(0);

						// The amount placed is rounded down to whole bundles and never exceeds
						// what is left on the line.
						if (maxFillQty * pnl.getBundleQty() > pnl.getToBeDeliveredAmount()) {
							maxFillQty = pnl.getToBeDeliveredAmount() / pnl.getBundleQty();
						}
						pnl2.setToBeDeliveredAmount(maxFillQty * pnl.getBundleQty());
						pnl2.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() > pnl2.getToBeDeliveredAmount() ? pnl2
								.getToBeDeliveredAmount() : pnl.getDeliveredExclExcessQty());
						pnl.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() - pnl2.getDeliveredExclExcessQty());
						pnl2.setQtySold(pnl.getQtySold() > pnl2.getToBeDeliveredAmount() ? pnl2.getToBeDeliveredAmount() : pnl
								.getQtySold());
						pnl.setQtySold(pnl.getQtySold() - pnl2.getQtySold());
						if (pnl2.getDeliveredAmount() > 0) {
							pnl2.setDeliveredAmount(maxFillQty * pnl.getBundleQty());
						}
						if (pnl2.getDeliveredCogQty() > 0) {
							pnl2.setDeliveredCogQty(pnl2.getDeliveredAmount());
						}
						// Standard amount is only lowered to the placed amount, not subtracted
						// from the source line, unlike the full-cart split.
						if (pnl2.getStandardAmount() > 0) {
							if (pnl2.getToBeDeliveredAmount() <= pnl2.getStandardAmount()) {
								pnl2.setStandardAmount(pnl2.getToBeDeliveredAmount());
							}
						} else {
							pnl2.setStandardAmount(0);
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

						pnl2.setVariationAmount(pnl2.getToBeDeliveredAmount() - pnl2.getStandardAmount());
						pnl.setVariationAmount(pnl.getVariationAmount() - pnl2.getVariationAmount());
						pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() - pnl2.getToBeDeliveredAmount());
						pnl.setNoChargePrevRejected(prevRejects);
						pnl.setNoChargePrevShortage(prevShortages);
						if (pnl2.getToBeDeliveredAmount() != 0) {
							pnn.addPackingNoteLine(pnl2);
						}
					}
				}

				if (pnl.getToBeDeliveredAmount() == 0) {
					itRest.remove();
				}
			}
			Collections.reverse(packNotesGroup);

			// Whatever did not fit in existing notes gets new notes, each with the next load
			// sequence number.
			while (!packNoteGroup.getAllPackingNoteLines().isEmpty()) {
				PackingNote pn = makePackingNote(packNoteGroup, false);
				if (pn != null) {
					if (pn.getCustomer().getPrintLoadOptimizerDocument() == 1) {
						pn.setPackingNoteReportType((short) 1);
					}
					pn.setLoadSequenceNr(loadSequenceNr++);
					packNotesGroup.add(pn);
				}
			}

			packNotes.addAll(packNotesGroup);
		}

		// The note for products not on carts always comes last and takes the final load sequence
		// number.
		if (pn0 != null) {
			pn0.setLoadSequenceNr(loadSequenceNr++);
			packNotes.add(pn0);
		}

		return packNotes;
	}

	private static class Old_MySequenceComparator implements Comparator<PackingNoteLine>, Serializable {
		@Override
		public int compare(PackingNoteLine pnl1, PackingNoteLine pnl2) {
			int val = compareNumbers(pnl1.getPackingSequence(), pnl2.getPackingSequence());
			if (val != 0) {
				return val;
			}
			// Within one packing sequence, lines filling a larger share of a cart come first.
			int perc1 = (int) Math.round(((double) (pnl1.getToBeDeliveredAmount() * 100)) / pnl1.getProduct().getMaxCartQty());
			int perc2 = (int) Math.round(((double) (pnl2.getToBeDeliveredAmount() * 100)) / pnl2.getProduct().getMaxCartQty());
			return -compareNumbers(perc1, perc2);
		}
	}

	private static class MyPNSequenceComparator implements Comparator<PackingNote>, Serializable {
		@Override
		public int compare(PackingNote pn1, PackingNote pn2) {
			PackingNoteLine pnl1, pnl2;
			pnl1 = pn1.getAllPackingNoteLines().get(0);
			pnl2 = pn2.getAllPackingNoteLines().get(0);
			return compareNumbers(pnl1.getPackingSequence(), pnl2.getPackingSequence());
		}
	}

	private IPDProduct pdProduct;
}
