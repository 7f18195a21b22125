package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

@Deprecated
public class InvoiceGeneratorBasic extends AbstractInvoiceGenerator_OldMechanism {
	protected void collapseInvoiceLinesFromModelsToProducts(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() > 0) {
			// load special size definition
			SizeDefinition specialSizeDefinition = new SizeDefinition(pdProductListPerCustomer.getSpecialSizeID());
			loadSizeDefinitionFromList(specialSizeDefinition);
			updateStrDescription(specialSizeDefinition, invoiceHeader.getCustomer().getLanguage());
			// start collapsing invoice lines
			ArrayList collapsedInvLines = new ArrayList();
			// Each pass either moves the head line to the result unchanged or merges every later
			// compatible line into it, removing those lines so they are never visited again as
			// heads.
			while (invoiceHeader.getInvoiceLines().size() > 0) {
				InvoiceLine crtInvoiceLine = (InvoiceLine)invoiceHeader.getInvoiceLines().get(0);
				// The first remaining line is taken off the list before the inner scan, so the
				// scan never sees it and compares only against later lines; the outer loop ends
				// when every line has been taken off and placed once.
				invoiceHeader.getInvoiceLines().remove(0);
				if (!isCollapsableInvoiceLine(crtInvoiceLine)) {
					collapsedInvLines.add(crtInvoiceLine);
					continue;
				}
				Product parentProduct = ((InvoiceLineProduct)crtInvoiceLine).getProduct();
				SizeDefinition commonSizeDef = ((InvoiceLineProduct)crtInvoiceLine).getSizeDefinition();
				if (((InvoiceLineProduct)crtInvoiceLine).getProduct() != null && ((InvoiceLineProduct)crtInvoiceLine).getProduct().isModel()) {
					parentProduct = ((InvoiceLineProduct)crtInvoiceLine).getProduct().getParentProduct();
					loadProductFromList(parentProduct);
					updateStrDescription(parentProduct, invoiceHeader.getCustomer().getLanguage());
				}
				// check if for the current invoice line, there is a PLPC for
				// custom size = special size
				ProductListPerCustomer plpc1 = null;
				try {
					// A failed lookup counts the same as no price list entry for the special size;
					// this flag only decides whether lines of different sizes may still be merged
					// under the special size.
					plpc1 = pdProductListPerCustomer.getProductListPerCustomer(crtInvoiceLine.getInvoiceHeader().getInvoiceDate(), crtInvoiceLine.getInvoiceHeader().getCustomer().getID(), ((InvoiceLineProduct)crtInvoiceLine).getProduct().getID(), pdProductListPerCustomer.getSpecialSizeID(), ((InvoiceLineProduct)crtInvoiceLine).getFinishingMethod().getID());
				} catch (Exception e) {
					plpc1 = null;
				}
				boolean existsPLPCForSpecialSize_crt = (plpc1 != null);
				// cycle invoice lines
				boolean oneMoreCollapsableLineFound = false;
				for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();) {
					InvoiceLine invoiceLineCollapsable = ((InvoiceLine)it.next());
					if (isCollapsableInvoiceLine(invoiceLineCollapsable)) {
						Product parentProductOfInvoiceLineCollapsable = ((InvoiceLineProduct)invoiceLineCollapsable).getProduct();
						if (((InvoiceLineProduct)invoiceLineCollapsable).getProduct() != null && ((InvoiceLineProduct)invoiceLineCollapsable).getProduct().isModel()) {
							parentProductOfInvoiceLineCollapsable = ((InvoiceLineProduct)invoiceLineCollapsable).getProduct().getParentProduct();
						}
						// check if current invoice line is collapsable with
						// <invoiceLineCollapsable>
						if (parentProductOfInvoiceLineCollapsable != null && parentProductOfInvoiceLineCollapsable.equals(parentProduct) && areLinesCollapsable((InvoiceLineProduct)invoiceLineCollapsable, (InvoiceLineProduct)crtInvoiceLine)) {
							// check if this current invoice line can be
							// collapsed with the current one
							commonSizeDef = getCommonSizeDefinition((InvoiceLineProduct)invoiceLineCollapsable, (InvoiceLineProduct)crtInvoiceLine, existsPLPCForSpecialSize_crt);
							if (commonSizeDef != null) {
								// lines are collapsable
								if (!oneMoreCollapsableLineFound) {
									loadProductFromList(parentProduct);
									updateStrDescription(parentProduct, invoiceHeader.getCustomer().getLanguage());
									// first collapsable invoice line found
									if (((InvoiceLineProduct)crtInvoiceLine).getProduct() != null) {
										if (((InvoiceLineProduct)crtInvoiceLine).getProduct().isModel()) {
											String msg = (invoiceLineCollapsable.getInvoiceLineType().getType() == 1 ? "RENT" : "WASH") + " invoice line for MODEL=" + ((InvoiceLineProduct)crtInvoiceLine).getProduct().getCode()+ ", size=" + ((InvoiceLineProduct)crtInvoiceLine).getSizeDefinition().getCode() + ", finMeth=" + ((InvoiceLineProduct)crtInvoiceLine).getFinishingMethod().getCode() + ", billedQty=" + crtInvoiceLine.getBilledQty() + " is collapsed to PRODUCT=" + parentProduct.getCode() + ", size=" + commonSizeDef.getCode();
											showDebugMessage(proxyPL, logProcessing, 2, msg);
										} else {
											String msg = (invoiceLineCollapsable.getInvoiceLineType().getType() == 1 ? "RENT" : "WASH") + " invoice line for PRODUCT=" + ((InvoiceLineProduct)crtInvoiceLine).getProduct().getCode()+ ", size=" + ((InvoiceLineProduct)crtInvoiceLine).getSizeDefinition().getCode() + ", finMeth=" + ((InvoiceLineProduct)crtInvoiceLine).getFinishingMethod().getCode() + ", billedQty=" + crtInvoiceLine.getBilledQty() + " is collapsed to PRODUCT=" + parentProduct.getCode() + ", size=" + commonSizeDef.getCode();
											showDebugMessage(proxyPL, logProcessing, 2, msg);
										}
									}
								}
								// Set after the first match so the head line is logged only once,
								// however many lines are merged into it.
								oneMoreCollapsableLineFound = true;
								// remove invoice line from the list
								it.remove();
								// add quantities to the first invoice line found
								if (((InvoiceLineProduct)invoiceLineCollapsable).getProduct() != null) {
									if (((InvoiceLineProduct)invoiceLineCollapsable).getProduct().isModel()) {
										String msg = (invoiceLineCollapsable.getInvoiceLineType().getType() == 1 ? "RENT" : "WASH") + " invoice line for MODEL=" + ((InvoiceLineProduct)invoiceLineCollapsable).getProduct().getCode()+ ", size=" + ((InvoiceLineProduct)invoiceLineCollapsable).getSizeDefinition().getCode() + ", finMeth=" + ((InvoiceLineProduct)invoiceLineCollapsable).getFinishingMethod().getCode() + ", billedQty=" + invoiceLineCollapsable.getBilledQty() + " is collapsed to PRODUCT=" + parentProduct.getCode() + ", size=" + commonSizeDef.getCode();
										showDebugMessage(proxyPL, logProcessing, 2, msg);
									} else {
										String msg = (invoiceLineCollapsable.getInvoiceLineType().getType() == 1 ? "RENT" : "WASH") + " invoice line for PRODUCT=" + ((InvoiceLineProduct)invoiceLineCollapsable).getProduct().getCode()+ ", size=" + ((InvoiceLineProduct)invoiceLineCollapsable).getSizeDefinition().getCode() + ", finMeth=" + ((InvoiceLineProduct)invoiceLineCollapsable).getFinishingMethod().getCode() + ", billedQty=" + invoiceLineCollapsable.getBilledQty() + " is collapsed to PRODUCT=" + parentProduct.getCode() + ", size=" + commonSizeDef.getCode();
										showDebugMessage(proxyPL, logProcessing, 2, msg);
									}
								}
								// Billed, delivered, abused and inventory quantities are summed
								// into the head line; for example, billed quantities 3 and 5 give
								// 8 on the head line.
								crtInvoiceLine.setBilledQty(crtInvoiceLine.getBilledQty() + invoiceLineCollapsable.getBilledQty());
								((InvoiceLineProduct)crtInvoiceLine).setDeliveredQty(((InvoiceLineProduct)crtInvoiceLine).getDeliveredQty() + ((InvoiceLineProduct)invoiceLineCollapsable).getDeliveredQty());
								((InvoiceLineProduct)crtInvoiceLine).setAbusedQuantity(((InvoiceLineProduct)crtInvoiceLine).getAbusedQuantity() + ((InvoiceLineProduct)invoiceLineCollapsable).getAbusedQuantity());
								((InvoiceLineProduct)crtInvoiceLine).setInventoryQty(((InvoiceLineProduct)crtInvoiceLine).getInventoryQty() + ((InvoiceLineProduct)invoiceLineCollapsable).getInventoryQty());
								// Additions and cost center lists are merged as well, so that
								// per-cost-center totals still match the combined quantities.
								crtInvoiceLine.setAllInvoiceLineAdditions(getCollapsedInvoiceLineAdditions(crtInvoiceLine.getAllInvoiceLineAdditions(), invoiceLineCollapsable.getAllInvoiceLineAdditions()));
								crtInvoiceLine.setAllCostCenterInvoiceLines(getCollapsedCostCenterInvoiceLines(crtInvoiceLine.getAllCostCenterInvoiceLines(), invoiceLineCollapsable.getAllCostCenterInvoiceLines()));
								crtInvoiceLine.setAllCostCenterReportLines(getCollapsedCostCenterReportLines(crtInvoiceLine.getAllCostCenterReportLines(), invoiceLineCollapsable.getAllCostCenterReportLines()));
							}
						}
					}
				}
				// A head line with no matches is kept exactly as it was: product, size and amount
				// are not recomputed.
				if (!oneMoreCollapsableLineFound) {
					// current invoice line is not collapsable with any other
					// invoice line; add it as it is
					collapsedInvLines.add(crtInvoiceLine);
				} else {
					// current invoice line is collapsable with other invoice
					// lines; set the <amount> field
					if (((InvoiceLineProduct)crtInvoiceLine).getProduct() != null) {
						if (((InvoiceLineProduct)crtInvoiceLine).getProduct().isModel()) {
							// price is taken from parent product
							ProductListPerCustomer parentPLPC = null;
							try {
								// The price list entry is looked up for the parent product with
								// the head line's own size, before the size is replaced by the
								// common size further down.
								parentPLPC = pdProductListPerCustomer.getProductListPerCustomer(invoiceHeader.getInvoiceDate(), invoiceHeader.getCustomer().getID(), parentProduct.getID(), ((InvoiceLineProduct)crtInvoiceLine).getSizeDefinition().getID(), ((InvoiceLineProduct)crtInvoiceLine).getFinishingMethod().getID());
							} catch (Exception e) {
								parentPLPC = null;
							}
							((InvoiceLineProduct)crtInvoiceLine).setProduct(parentProduct);
							//customer custom code and description
							crtInvoiceLine.setCode((parentPLPC == null || parentPLPC.getCustomCode() == null || parentPLPC.getCustomCode().equals("")) ? parentProduct.getCode() : parentPLPC.getCustomCode());
							crtInvoiceLine.setDescription((parentPLPC == null || parentPLPC.getCustomDescription() == null || parentPLPC.getCustomDescription().equals("")) ? parentProduct.getStrDescription() : parentPLPC.getCustomDescription());
							if (parentPLPC != null) {
								((InvoiceLineProduct)crtInvoiceLine).setSoilCountMethod(parentPLPC.getSoilCountMethod());
							}
						}
						// set the amount for invoice line
						double amount = 0;
						// A price of -999.0 marks a missing price; such a line gets an amount of
						// zero instead of a negative product.
						if (crtInvoiceLine.getPrice() != -999.0) {
							double coeff = 1;
							coeff = getCoefficientCalculation(invoiceHeader, 1);
							// Amount is price times coefficient times billed quantity, less the
							// discount, rounded to the currency's invoice decimals; for example,
							// 2.50 x 1 x 8 x (100 - 10) / 100 = 18.00.
							amount = ABSUtil.round(crtInvoiceLine.getPrice() * coeff * crtInvoiceLine.getBilledQty() * (100 - crtInvoiceLine.getDiscountPercentage()) / 100, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
							// price per change: multiply by the invoice quantity column
							if (((InvoiceLineProduct)crtInvoiceLine).getBillingMethod() == 1 && setPricePerChange && ((InvoiceLineProduct)crtInvoiceLine).getInvoiceQtyColumn() != 0) {
								// With price per change, the rounded amount is multiplied again by
								// the invoice quantity column; a column of zero leaves the amount
								// unchanged.
								amount *= ((InvoiceLineProduct)crtInvoiceLine).getInvoiceQtyColumn();
							}
						}
						crtInvoiceLine.setAmount(amount);
						if (commonSizeDef != null) {
							// update size definition
							((InvoiceLineProduct)crtInvoiceLine).setSizeDefinition(commonSizeDef);
						}
						// update invoice line in log file
						showDebugMessage(proxyPL, logProcessing, 4, "Collapsed invoice line: PRODUCT=" + ((InvoiceLineProduct)crtInvoiceLine).getProduct().getCode() + ", SIZEDEF=" + ((InvoiceLineProduct)crtInvoiceLine).getSizeDefinition().getCode() + ", BILLEDQTY=" + ((InvoiceLineProduct)crtInvoiceLine).getBilledQty() + ", AMOUNT=" + ((InvoiceLineProduct)crtInvoiceLine).getAmount());
						// add invoice line to the list of collapsed lines
						collapsedInvLines.add(crtInvoiceLine);
					}
				}
			}
			// set the new list of invoice lines
			invoiceHeader.setInvoiceLines(collapsedInvLines);			
		}
	}
	/**
	 * Equal sizes merge under that size. Different sizes merge under the special size only when
	 * both lines' products have a customer price list entry for it; otherwise the result is null
	 * and the lines stay separate.
	 */
	protected SizeDefinition getCommonSizeDefinition(InvoiceLineProduct invoiceLine1, InvoiceLineProduct invoiceLine2, boolean existsPLPCForSpSize2) throws ServerArchipelException {
		if (invoiceLine1.getSizeDefinition().equals(invoiceLine2.getSizeDefinition())) {
			return invoiceLine1.getSizeDefinition();
		} else {
			if (!existsPLPCForSpSize2) {
				return null;
			} else {
				// check if for invoice line1, there is a PLPC for custom size =
				// special size
				ProductListPerCustomer plpcForSpecialSize1 = null;
				try {
					plpcForSpecialSize1 = pdProductListPerCustomer.getProductListPerCustomer(invoiceLine1.getInvoiceHeader().getInvoiceDate(), invoiceLine1.getInvoiceHeader().getCustomer().getID(), invoiceLine1.getProduct().getID(), pdProductListPerCustomer.getSpecialSizeID(), invoiceLine1.getFinishingMethod().getID());
				} catch (Exception e) {
					plpcForSpecialSize1 = null;
				}
				if (plpcForSpecialSize1 == null) {
					return null;
				} else {
					// A new object that carries only the special size ID is returned, not the
					// definition loaded at the start of collapsing.
					return new SizeDefinition(pdProductListPerCustomer.getSpecialSizeID());
				}			
			}
		}
	}
	/**
	 * Returns the earliest cut-off date among the activities, or null for a null or empty list.
	 */
	protected Date calculateMinInvoicedTillDate(ArrayList custActivities) {
		Date minDate = null;
		if (custActivities != null) {
			Iterator it = custActivities.iterator();
			if (it.hasNext()) {
				CustomerActivities custActivity = (CustomerActivities)it.next();
				minDate = custActivity.getCutOffDate();
			}
			// cycle the customer activities list
			while (it.hasNext()) {
				CustomerActivities custActivity = (CustomerActivities)it.next();
				// The first activity's cut-off date is the starting minimum, and later dates
				// replace it only when they are strictly earlier.
				if (ABSUtil.compareSQLDates(minDate, custActivity.getCutOffDate()) > 0) {
					minDate = custActivity.getCutOffDate();
				}
			}
			return minDate;
		} else {
			return minDate;
		}
	}
	/**
	 * Returns, in ascending order, each date from start to end inclusive that is not a closed day
	 * and matches a weekday of an active delivery scheme; null when the customer has no delivery
	 * schemes.
	 */
	protected ArrayList calculateDeliveries(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Customer customer, Date startDate, Date endDate) throws ServerArchipelException {
		ArrayList deliverySchemes = pdCustomerDeliveryScheme.loadAllInfo(customer.getID());
		if (deliverySchemes != null && deliverySchemes.size() != 0) {
			// get non business days for the customer, from startDate
			// to endDate
			ArrayList nonDeliveryDays = pdNonBusinessDay.getClosedDaysForCustomer(customer.getID(), startDate, endDate);
			// The closed days must be sorted, because the loop checks only the head of the list
			// and removes it when it matches the current date.
			Collections.sort(nonDeliveryDays);
			int noOfDeliveryDays = 0;
			Date date = startDate;
			ABSUtil.getABSDayOfWeek(date);
			ABSUtil.getABSDayOfWeek(date);
			// cycle the days
			ArrayList deliveryDates = new ArrayList();
			while (ABSUtil.compareSQLDates(date, endDate) <= 0) {
				boolean bOk = true;
				if (nonDeliveryDays != null && nonDeliveryDays.size() != 0) {
					Date firstNDD = (Date)nonDeliveryDays.get(0);
					// A closed day earlier than the current date is never removed, so it blocks
					// the check of every closed day after it; the sort plus a start date at or
					// before the first closed day keep them in step.
					if (ABSUtil.compareSQLDates(date, firstNDD) == 0) {
						showDebugMessage(proxyPL, logProcessing, 5, "Non Business Day: " + date);
						// the day is non business
						nonDeliveryDays.remove(0);
						// this is not a delivery day
						bOk = false;
					}
				}
				if (bOk) {
					boolean found = false;
					// The search stops at the first matching scheme day, so a date is added at
					// most once even when several schemes cover it.
					for (Iterator it = deliverySchemes.iterator(); it.hasNext() && !found;) {
						CustomerDeliverySchemePerWeek cdsw = (CustomerDeliverySchemePerWeek)it.next();
						if (DeliverySchemeProcedures.isDeliverySchemeActive(cdsw, date) && cdsw.getAllDays() != null) {
							for (Iterator itDays = cdsw.getAllDays().iterator(); itDays.hasNext() && !found;) {
								Day day = (Day)itDays.next();
								if (ABSUtil.getABSDayOfWeek(date) == day.getID()) {
									// appropiate delivery scheme found
									found = true;
									deliveryDates.add(date);
								}
							}
						}
					}
				}
				// get next day
				date = ABSUtil.getDatePlusDays(date, 1);
			}
			return deliveryDates;
		} else {
			return null;
		}
	}
	/**
	 * Only lines whose price is the -999.0 marker are logged and counted; a remark set on the line
	 * is used instead of the generated size, finishing method and changes text.
	 */
	protected void writeLogMissingPrices(ScheduledProcessLogFile logMissingPrices, InvoiceHeader invoiceHeader, InvoiceLine invoiceLine) throws IOException {
		if (invoiceLine.getPrice() == -999.0) {
			String remark = "";
			if (invoiceLine.getRemark() != null) {
				remark = invoiceLine.getRemark();
			} else {
				if (invoiceLine instanceof InvoiceLineProduct) {
					InvoiceLineProduct ilp = (InvoiceLineProduct)invoiceLine;
					if (ilp.getSizeDefinition() != null) {
						remark += " " + res.getString("msgSize") + ilp.getSizeDefinition().getCode();
					}
					if (ilp.getFinishingMethod() != null) {
						remark += " " + res.getString("msgFinMeth") + ilp.getFinishingMethod().getCode();
					}
					// The number of changes is added only for line type ID 1 with a non-zero
					// invoice quantity column.
					if (invoiceLine.getInvoiceLineType().getID() == 1L && ilp.getInvoiceQtyColumn() != 0) {
						remark += " " + res.getString("msgChanges") + ilp.getInvoiceQtyColumn();
					}
				}
			}
			String type = invoiceLine.getInvoiceLineType().getFactoryDescription();
			addToLog(logMissingPrices, invoiceHeader.getCustomer().getNumber() + ";" + type + ";" + invoiceLine.getLineNumber() + ";" + invoiceLine.getCode() + ";" + invoiceLine.getDescription() + ";" + invoiceLine.getBilledQty() + ";" + remark, 3);
			noOfMissingPrices++;
			// for document types 4 and 5 the price is set to zero
			if (invoiceHeader.getDocumentType() == 4 || invoiceHeader.getDocumentType() == 5) {
				invoiceLine.setPrice(0);
			}
		}
	}
	/**
	 * Adds every line's activities, cost center report lines and cost center invoice lines into
	 * the three given totals lists.
	 */
	protected void processPerDelPieceChargedInvLines(ArrayList invoiceLines, ArrayList ccReportLines, ArrayList ccInvoiceLines, ArrayList invLineActivities, BusinessUnit processBU_forInvoiceLine) {
		if (invoiceLines != null && invoiceLines.size() != 0) {
			for (Iterator it = invoiceLines.iterator(); it.hasNext();) {
				InvoiceLine invoiceLine = (InvoiceLine)it.next();
				// invoice line activities
				ArrayList invoiceLineActivities = invoiceLine.getAllInvoiceLineActivities();
				if (invoiceLineActivities != null && invoiceLineActivities.size() != 0) {
					Iterator itLines = invoiceLineActivities.iterator();
					while (itLines.hasNext()) {
						InvoiceLineActivity ccr = (InvoiceLineActivity)itLines.next();
						insertOrUpdateInvoiceLineActivitiesPerProcBU(invLineActivities, ccr.getProcessingBusinessUnit(), null, ccr.getYear(), ccr.getWeek(), ccr.getBilledQty(), 0.0);
					}
				}
				// cost center report lines
				ArrayList ccRLines = invoiceLine.getAllCostCenterReportLines();
				if (ccRLines != null && ccRLines.size() != 0) {
					Iterator itCCRLines = ccRLines.iterator();
					while (itCCRLines.hasNext()) {
						CostCenterReport ccr = (CostCenterReport)itCCRLines.next();
						insertOrUpdateCostCenterReport(ccReportLines, ccr.getCostCenter(), ccr.getYear(), ccr.getWeek(), ccr.getQuantity());
						// A line without its own activities gets activities built from its cost
						// center report lines, using the line's processing business unit.
						if (invoiceLineActivities == null || invoiceLineActivities.size() == 0) {
							insertOrUpdateInvoiceLineActivitiesPerProcBU(invLineActivities, invoiceLine.getProcessingBusinessUnit(), null, ccr.getYear(), ccr.getWeek(), ccr.getQuantity(), 0.0);
						}
					}
				}
				// cost center invoice lines
				ArrayList ccILines = invoiceLine.getAllCostCenterInvoiceLines();
				if (ccILines != null && ccILines.size() != 0) {
					Iterator itCCILines = ccILines.iterator();
					while (itCCILines.hasNext()) {
						CostCenterInvoiceLine cci = (CostCenterInvoiceLine)itCCILines.next();
						insertOrUpdateCostCenterInvoice(ccInvoiceLines, cci.getCostCenter(), cci.getQuantity());
					}
				}
			}
		}
	}
}
