package obvatia.bl.billing;
import obvatia.bl.HelperService;
import obvatia.bl.garment.ReasonCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class RouteAssistantMergeWS extends RouteAssistantEUWS {

	private void setInvoiceDelToNameAndBillToNameBasedOnSystemSettings(InvoiceHeader invoiceHeader,
			boolean useDelToLegalName, boolean useBillToLegalName) {
		// The chosen name is copied over the other, so afterwards both name fields hold the same
		// value.
		if (invoiceHeader.getCustomer() != null) {
			if (useDelToLegalName) {
				invoiceHeader.getCustomer().setName(invoiceHeader.getCustomer().getLegalName());
			} else {
				invoiceHeader.getCustomer().setLegalName(invoiceHeader.getCustomer().getName());
			}
		}
		if (invoiceHeader.getDebtor() != null) {
			if (!useBillToLegalName) {
				invoiceHeader.getDebtor().setLegalName(invoiceHeader.getDebtor().getName());
			} else {
				invoiceHeader.getDebtor().setName(invoiceHeader.getDebtor().getLegalName());
			}
		}
	}

	/**
	 * Records safety check results from routes. A null list does nothing. A persistence error is
	 * logged and ends the whole import, and rows stored before it remain.
	 */
	private void importSafetyCheck20(ArrayList safetyCheckRoutes) {
		if (safetyCheckRoutes == null) {
			return;
		}
		if (debugLevel >= 1)
			writeInLog(log, "  import safety per routes ", 5);
		try {
			RouteControl routeControl;
			SafetyCheckPerTruck safetyCheckPerTruck;
			SafetyCheckHistory safetyCheckHistory;
			SelectionCriteria selectionCriteria = null;
			ArrayList checkPerTruck = null;
			Iterator it = safetyCheckRoutes.iterator();
			SafetyRouteXML safetyRouteXML;
			while (it.hasNext()) {
				safetyRouteXML = (SafetyRouteXML) it.next();
				routeControl = new RouteControl(safetyRouteXML.getRouteID());
				pdRouteControl.loadInfo(routeControl);
				if (debugLevel >= 1)
					writeInLog(log, new StringBuilder(" import safety per route ").append(safetyRouteXML.getID())
							.toString(), 5);
				Iterator itSfty = safetyRouteXML.getSafetyList().iterator();
				SafetyXML safety;
				while (itSfty.hasNext()) {
					safety = (SafetyXML) itSfty.next();
					// Checks that are neither ok nor in need of maintenance are skipped. No date
					// or history record is written for them.
					if (!safety.isOk() && !safety.isNeedsMaintenance()) {
						continue;
					}
					selectionCriteria = new SelectionCriteria();
					selectionCriteria.addCondition("safetycheck_code", 1, safety.getCode(), 9);
					selectionCriteria.addCondition("plant", 1, routeControl.getPlant().getID(), 9);
					selectionCriteria.addCondition("code", 1, routeControl.getTruck().getCode(), 9);
					checkPerTruck = pdSafetyCheckPerTruck.getCollection(selectionCriteria);
					if (checkPerTruck != null && checkPerTruck.size() > 0) {
						Iterator itTrk = checkPerTruck.iterator();
						while (itTrk.hasNext()) {
							safetyCheckPerTruck = (SafetyCheckPerTruck) itTrk.next();
							// Every matching truck check gets the route's driving date, plus one
							// history row per match.
							safetyCheckPerTruck.setLastCheckDate(routeControl.getDrivingDate());
							pdSafetyCheckPerTruck.storeSafetyCheckPerTruck(safetyCheckPerTruck.getTruck().getID(),
									safetyCheckPerTruck);
							// create safety check history
							safetyCheckHistory = new SafetyCheckHistory();
							safetyCheckHistory.setCheckDate(routeControl.getDrivingDate());
							safetyCheckHistory.setTruck(safetyCheckPerTruck.getTruck());
							safetyCheckHistory.setSafetyCheck(safetyCheckPerTruck.getSafetyCheck());
							safetyCheckHistory.setNeedsMaintenance(safety.isNeedsMaintenance());
							pdSafetyCheckHistory.create(safetyCheckHistory);
						}
					}
				}
			}
		} catch (ServerArchipelException aex) {
			ExceptionHandlerServer.handleWithLogOnly(aex, aex.getMessage());
		}
	}

	/**
	 * Builds the XML fragment for one soil ticket and its lines. It returns null on any unexpected
	 * exception, so callers must handle null.
	 */
	public StringBuilder exportSoilTicketXML(SoilTicket soilTicket) {
		try {
			long invNum = -1;
			int billingMethod = -1;
			SoilTicketLine soilTicketLine = null;
			int deliveredQty = 0;

			StringBuilder buff = new StringBuilder(SIZEBUFF);

			// Load failures are only logged, and the export goes on with whatever the ticket
			// already holds.
			try {
				pdSoilTicket.loadInfo(soilTicket);
				pdSoilTicket.loadDetails(soilTicket);
			} catch (Exception ex) {
				writeInLog(ex.getMessage(), 3, ex);
			}

			// If no invoice ID is found or the lookup fails, InvID is exported as -1 and the
			// export continues.
			try {
				invNum = HelperService.getIDByCode(
						"INVOICEHEADER",
						"INVOICENUMBER",
						"INVOICEHEADER_ID",
						Long.valueOf(soilTicket.getInvoiceNumber()));
			} catch (Exception e) {
				writeInLog(log, new StringBuilder("Error when determine invoiceID for invoiceNumber=")
						.append(soilTicket.getInvoiceNumber()).append(",for soilTicket ").append(soilTicket.getID())
						.toString(), 3);
			}

			// add soilticket
			buff.append(new StringBuilder("").append(ST).append("SoilTicketD ID =\"").append(soilTicket.getID())
					.append("\"").append(ED).toString());
			buff.append(new StringBuilder("").append(ST).append("SoilTicket").append(getNameValue("ID",
					soilTicket.getID())).append(getNameValue("InvNr", soilTicket.getInvoiceNumber())).append(
					getNameValue("InvID", invNum)).append(getNameValue("STNr", soilTicket.getSoilTicketNumber()))
					.append(getNameValue("CD", sdf.format(soilTicket.getCountDate()), false)).append(ED).toString());

			// add lines for soilticket

			if (soilTicket.getAllSoilLines() != null && soilTicket.getAllSoilLines().size() > 0) {
				buff.append(new StringBuilder("").append(ST).append("SOIL_TICKET_LINES").append(ED)
						.toString());
				Iterator itSTL = soilTicket.getAllSoilLines().iterator();
				while (itSTL.hasNext()) {
					soilTicketLine = (SoilTicketLine) itSTL.next();
					deliveredQty = 0;
					// calculate billing method
					billingMethod = pdProductListPerCustomer.getPLPCBillingMethod(soilTicket.getCustomer().getID(),
							soilTicketLine.getProduct().getID(), soilTicketLine.getSizeDefinition().getID(),
							soilTicketLine.getFinishingMethod().getID());
					// -1 means no billing method was found for the exact size. The lookup then
					// falls back to the size-star entry, which may also return -1, and that value
					// is exported.
					if (billingMethod == -1) {
						billingMethod = pdProductListPerCustomer.getPLPCBillingMethodForSizeStar(soilTicket
								.getCustomer().getID(), soilTicketLine.getProduct().getID(), soilTicketLine
								.getFinishingMethod().getID());
					}

					try {
						deliveredQty = pdInvoiceLine.getDeliveredQtyForSoilTicketLine(soilTicketLine.getID());
					} catch (Exception ex) {
						writeInLog(ex.getMessage(), 3, ex);
					}
					buff.append(new StringBuilder("")
							.append(ST)
							.append("STL_ROW")
							.append(getNameValue("ID", soilTicketLine.getID()))
							.append(getNameValue("N", soilTicketLine.getInvoiceLineNumber()))
							.append(getNameValue("C", soilTicketLine.getProduct().getCode()))
							.append(getNameValue(
									"DSC",
									getTextToExport(soilTicketLine.getProduct().getDescription(plant.getLanguage())
											.getDescription())))
							.append(getNameValue("SC", soilTicketLine.getSizeDefinition().getCode()))
							.append(getNameValue("FM", soilTicketLine.getFinishingMethod().getCode()))
							.append(getNameValue("DQ", deliveredQty))
							.append(getNameValue("INV", soilTicketLine.getInventory()))
							.append(getNameValue(
									"CKP",
									(soilTicketLine.getCountKeyPad() != -999)
											&& (soilTicketLine.getCountKeyPad() != 0)
											|| soilTicketLine.getAutoSoilQuantity() == -999 ? soilTicketLine
											.getCountKeyPad() : soilTicketLine.getAutoSoilQuantity()))
							.append(getNameValue("CA", soilTicketLine.getCountAbused()))
							.append(getNameValue("CL", soilTicketLine.getCountLoss()))
							.append(getNameValue("BM", billingMethod)).toString());
					buff.append(new StringBuilder("/").append(ED).toString());
				}
				buff.append(new StringBuilder("").append(ST).append("/").append("SOIL_TICKET_LINES")
						.append(ED).toString());
			}
			buff.append(new StringBuilder("").append(ST).append("/").append("SoilTicket").append(ED).toString());
			buff.append(new StringBuilder("").append(ST).append("/").append("SoilTicketD").append(ED).toString());
			return buff;
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3, ex);
			return null;
		}
	}

	/**
	 * Recomputes state, city and county tax lines from the extended lines of the invoice. It
	 * creates missing lines, updates existing ones, and stores each through pdInvoiceLine. Any
	 * exception is only logged, so earlier stores stay in place.
	 */
	protected void updateTaxes(InvoiceHeader invoiceHeader, InvoiceManualMaintenance invoiceManualMaintenance) {
		InvoiceLine invoiceLine = null;
		InvoiceManualMaintenance.InvLineAndIndex invoiceLineAndIndex = null;
		InvoiceLineVarious invoiceLineTax = null;
		States state;
		boolean deleteInvoiceLineTax = false;
		int indexOfInvoiceLineTax = -1;
		int index = -1;
		double[] totalAmount = new double[4];
		double[] adjustmentAmount = new double[4];
		ReasonCode[] reasonCode = new ReasonCode[4];
		double[] totalAmountPerState = new double[4];
		double[] adjustmentAmountPerState = new double[4];
		boolean[] isNotSuppressTaxGroups = new boolean[4];
		try {
			ArrayList taxGroupThatSuppressTax = null;
			invoiceManualMaintenance.loadStatesTaxGroup(invoiceHeader.getCustomer().getStates());
			state = invoiceHeader.getCustomer().getStates();
			// Non-taxable customers, and customers without a state, leave the invoice lines
			// untouched.
			if (state != null && invoiceHeader.getCustomer().isTaxable()) {
				Iterator it1 = invoiceHeader.getInvoiceLines().iterator();
				InvoiceLine invLine = null;
				while (it1.hasNext()) {
					invLine = (InvoiceLine) it1.next();
					// index mirrors the list position. If several type 18 lines exist, the last
					// one wins, and it is deleted only if some type 18 line had line number 0.
					index++;
					if (invLine.getInvoiceLineType().getType() == 18) {
						indexOfInvoiceLineTax = index;
						if (invLine.getLineNumber() == 0) {
							deleteInvoiceLineTax = true;
						}
					}
				}
				for (int i = 0; i < 4; i++) {
					totalAmount[i] = 0;
					adjustmentAmount[i] = 0;
					reasonCode[i] = null;
					totalAmountPerState[i] = 0;
					adjustmentAmountPerState[i] = 0;
					isNotSuppressTaxGroups[i] = false;
				}
				Iterator it = invoiceHeader.getInvoiceLines().iterator();
				while (it.hasNext()) {
					invoiceLine = (InvoiceLine) it.next();
					if (invoiceLine.isExtend()) {
						if (invoiceLine.getTaxGroup() != null) {
							invoiceLine.setTaxType(invoiceLine.getInvoiceLineType().getTaxType());
							if (invoiceLine.getInvoiceLineType().getType() != 17) {
								// Lines of type 17 are adjustments. They are kept out of the
								// totals and added to the adjustment arrays below. Tax type
								// indexes these arrays, so it must be in 0 to 3.
								totalAmount[invoiceLine.getTaxType()] += invoiceLine.getAmount();
							}
							boolean suppressTaxWithTaxGroup = false;
							TaxGroup tmpTG = invoiceLine.getTaxGroup();
							if (tmpTG != null) {
								tmpTG = pdTaxGroup.getTaxGroupForCode(tmpTG.getCode(), invoiceHeader.getCustomer()
										.getCountry().getID());
							}
							// taxGroupThatSuppressTax is null here, so suppressTaxWithTaxGroup is
							// always false as written, and per-state sums equal the overall sums
							// except for adjustment lines.
							suppressTaxWithTaxGroup = (taxGroupThatSuppressTax != null) && tmpTG != null
									&& taxGroupThatSuppressTax.contains(tmpTG);
							if (!suppressTaxWithTaxGroup
									&& invoiceLine.getInvoiceLineType().getType() != 17) {
								totalAmountPerState[invoiceLine.getTaxType()] += invoiceLine.getAmount();
								isNotSuppressTaxGroups[invoiceLine.getTaxType()] = true;
							}
							if (invoiceLine.getInvoiceLineType().getType() == 17) {
								adjustmentAmount[invoiceLine.getTaxType()] += invoiceLine.getAmount();
								adjustmentAmountPerState[invoiceLine.getTaxType()] += invoiceLine.getAmount();
								if (invoiceLine.getAdjustmentReason() != null) {
									reasonCode[invoiceLine.getTaxType()] = invoiceLine.getAdjustmentReason();
								}
							} else {
								if (invoiceLine.getAdjustmentReason() != null) {
									// A non-adjustment line that has a reason counts its amount
									// plus its PDA adjustment as adjustment. For example, an
									// amount of 100 and a PDA amount of -10 adds 90.
									adjustmentAmount[invoiceLine.getTaxType()] += (invoiceLine.getAmount() + invoiceLine
											.getAdjustmentPDAAmount());
									if (!suppressTaxWithTaxGroup) {
										adjustmentAmountPerState[invoiceLine.getTaxType()] += (invoiceLine.getAmount() + invoiceLine
												.getAdjustmentPDAAmount());
									}
									reasonCode[invoiceLine.getTaxType()] = invoiceLine.getAdjustmentReason();
								} else {
									adjustmentAmount[invoiceLine.getTaxType()] += invoiceLine.getAmount();
									if (!suppressTaxWithTaxGroup) {
										adjustmentAmountPerState[invoiceLine.getTaxType()] += invoiceLine.getAmount();
									}
								}
							}
						}
					}

				}
				// for each tax type: state, city and county tax lines
				for (int taxType = 1; taxType <= 3; taxType++) {
					// state tax
					invoiceLineAndIndex = invoiceManualMaintenance
							.getInvoiceLineOfTypeAndCode(invoiceHeader.getInvoiceLines(), invoiceManualMaintenance
									.getInvoiceLineTypeTAX(), state.getCode(), taxType);
					if (invoiceLineAndIndex == null) {
						// A state tax line is created only when some unsuppressed amount or
						// adjustment exists for this tax type. Suppressed tax groups never reach
						// the per-state arrays.
						if (totalAmountPerState[taxType] != 0 || adjustmentAmountPerState[taxType] != 0) {
							invoiceLineTax = invoiceManualMaintenance.createVirtualTaxInvoiceLine(invoiceHeader, state
									.getCode(), new StringBuilder("").append(state.getCode()).append(" Tax")
									.toString(), totalAmountPerState[taxType], adjustmentAmountPerState[taxType],
									reasonCode[taxType], state.getActiveTaxRateValue(taxType, invoiceHeader
											.getInvoiceDate()), taxType);
							if (invoiceLineTax.getLineNumber() == 0) {
								invoiceLineTax.setLineNumber(invoiceManualMaintenance.getNextLineNumber(invoiceHeader
										.getID(), 18));
							}
							long invoiceLineID = pdInvoiceLine.createInfo(invoiceLineTax);
							invoiceLineTax.setID(invoiceLineID);
							invoiceHeader.getInvoiceLines().add(invoiceLineTax);
						}
					} else {
						invoiceLineTax = invoiceLineAndIndex.getInvLineVarious();
						invoiceLineTax.setInvoiceHeader(invoiceHeader);

						// When every line of this tax type had a suppressing tax group, the reason
						// code and rate passed are null and 0. The existing state line is then
						// updated to carry no tax, not left at stale values.
						invoiceManualMaintenance.updateVirtualTaxInvoiceLine(invoiceLineTax, totalAmountPerState[taxType],
								adjustmentAmountPerState[taxType],
								isNotSuppressTaxGroups[taxType] ? reasonCode[taxType] : null, isNotSuppressTaxGroups[taxType] ? state
										.getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate()) : 0);
						// The line is flagged 'X' only when it was never stored ('I') and nothing
						// is left to report for this tax type. Unlike the create branch, this test
						// uses the total adjustment rather than the per-state adjustment.
						if (totalAmountPerState[taxType] == 0 && adjustmentAmount[taxType] == 0
								&& reasonCode[taxType] == null && invoiceLineTax.getDbFlag() == 'I') {
							invoiceLineTax.setDbFlag('X');
						}
						// Removing and re-inserting at the same index keeps the tax line in its
						// original position in the invoice line list, while the list holds the
						// updated object.
						invoiceHeader.getInvoiceLines().remove(invoiceLineAndIndex.getIndexOf());
						invoiceHeader.getInvoiceLines().add(invoiceLineAndIndex.getIndexOf(), invoiceLineTax);
						pdInvoiceLine.storeInfo(invoiceLineTax);
					}

					// city tax
					CityCounty cityTmp = invoiceHeader.getCustomer().getCityTaxAuthority();
					if (cityTmp != null) {
						double taxRate = cityTmp.getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate());
						// A zero rate skips this authority entirely. An existing city line is then
						// neither updated nor flagged.
						if (taxRate != 0) {
							invoiceLineAndIndex = invoiceManualMaintenance.getInvoiceLineOfTypeAndCode(
									invoiceHeader.getInvoiceLines(), invoiceManualMaintenance.getInvoiceLineTypeTAX(),
									cityTmp.getTaxAuthorityCodeOrName(), taxType);
							if (invoiceLineAndIndex == null) {
								if (adjustmentAmount[taxType] != 0 || totalAmount[taxType] != 0
										|| reasonCode[taxType] != null) {
									invoiceLineTax = invoiceManualMaintenance.createVirtualTaxInvoiceLine(invoiceHeader,
											cityTmp.getTaxAuthorityCodeOrName(), new StringBuilder("").append(
													cityTmp.getName()).append(" Tax").toString(), totalAmount[taxType],
											adjustmentAmount[taxType], reasonCode[taxType], taxRate, taxType);
									// cityTax
									invoiceLineTax.setAdjustmentAmount(invoiceLineTax.getAmount()
											+ invoiceLineTax.getAdjustmentAmount());
									if (invoiceLineTax.getLineNumber() == 0) {
										invoiceLineTax.setLineNumber(invoiceManualMaintenance.getNextLineNumber(
												invoiceHeader.getID(), 18));
									}
									long invoiceLineID = pdInvoiceLine.createInfo(invoiceLineTax);
									invoiceLineTax.setID(invoiceLineID);
									invoiceHeader.getInvoiceLines().add(invoiceLineTax);
								}
							} else {
								invoiceLineTax = invoiceLineAndIndex.getInvLineVarious();
								invoiceLineTax.setInvoiceHeader(invoiceHeader);
								invoiceManualMaintenance.updateVirtualTaxInvoiceLine(invoiceLineTax, totalAmount[taxType],
										adjustmentAmount[taxType], reasonCode[taxType], taxRate);
								if (totalAmount[taxType] == 0 && adjustmentAmount[taxType] == 0
										&& reasonCode[taxType] == null
										&& invoiceLineTax.getDbFlag() == 'I') {
									invoiceLineTax.setDbFlag('X');
								}
								invoiceHeader.getInvoiceLines().remove(invoiceLineAndIndex.getIndexOf());
								invoiceHeader.getInvoiceLines().add(invoiceLineAndIndex.getIndexOf(), invoiceLineTax);
								pdInvoiceLine.storeInfo(invoiceLineTax);
							}
						}
					}

					// county tax
					CityCounty countyTmp = invoiceHeader.getCustomer().getCountyTaxAuthority();
					if (countyTmp != null) {
						double taxRate = countyTmp.getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate());
						if (taxRate != 0) {
							invoiceLineAndIndex = invoiceManualMaintenance.getInvoiceLineOfTypeAndCode(
									invoiceHeader.getInvoiceLines(), invoiceManualMaintenance.getInvoiceLineTypeTAX(),
									countyTmp.getTaxAuthorityCodeOrName(), taxType);
							if (invoiceLineAndIndex == null) {
								if (adjustmentAmount[taxType] != 0 || totalAmount[taxType] != 0
										|| reasonCode[taxType] != null) {
									invoiceLineTax = invoiceManualMaintenance.createVirtualTaxInvoiceLine(invoiceHeader,
											countyTmp.getTaxAuthorityCodeOrName(), new StringBuilder("").append(
													countyTmp.getName()).append(" Tax").toString(), totalAmount[taxType],
											adjustmentAmount[taxType], reasonCode[taxType], taxRate, taxType);
									invoiceLineTax.setAdjustmentAmount(invoiceLineTax.getAmount()
											+ invoiceLineTax.getAdjustmentAmount());
									if (invoiceLineTax.getLineNumber() == 0) {
										invoiceLineTax.setLineNumber(invoiceManualMaintenance.getNextLineNumber(
												invoiceHeader.getID(), 18));
									}
									long invoiceLineID = pdInvoiceLine.createInfo(invoiceLineTax);
									invoiceLineTax.setID(invoiceLineID);
									invoiceHeader.getInvoiceLines().add(invoiceLineTax);
								}
							} else {
								invoiceLineTax = invoiceLineAndIndex.getInvLineVarious();
								invoiceLineTax.setInvoiceHeader(invoiceHeader);
								invoiceManualMaintenance.updateVirtualTaxInvoiceLine(invoiceLineTax, totalAmount[taxType],
										adjustmentAmount[taxType], reasonCode[taxType], taxRate);
								if (totalAmount[taxType] == 0 && adjustmentAmount[taxType] == 0
										&& reasonCode[taxType] == null
										&& invoiceLineTax.getDbFlag() == 'I') {
									invoiceLineTax.setDbFlag('X');
								}
								invoiceHeader.getInvoiceLines().remove(invoiceLineAndIndex.getIndexOf());
								invoiceHeader.getInvoiceLines().add(invoiceLineAndIndex.getIndexOf(), invoiceLineTax);
								pdInvoiceLine.storeInfo(invoiceLineTax);
							}
						}
					}
				}

				// remove the existing tax line when a tax line without line number was found
				if (deleteInvoiceLineTax) {
					// Removes by the index recorded in the first scan, which was taken before any
					// tax lines were appended. Appended lines go to the end, and replacements
					// reuse the same index, so the position still points at the same line when
					// this runs.
					invoiceHeader.getInvoiceLines().remove(indexOfInvoiceLineTax);
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
	}
}
