/*
 * Imports the settlement and statement data that a route device sends for invoices, and writes it
 * into invoice headers, invoice lines and route transactions.
 * processAllInvoicesAdjAndSettleTransactions walks a map of invoice ID to transaction list, and
 * the private helpers handle each invoice in turn. For each invoice they create any missing lines,
 * apply adjustment and order entries line by line, total the amounts, store the header and then
 * apply the settle entry. The per-invoice totals live in instance fields that the helpers add to
 * while the lines are processed. processAllStatementsTransactions stores statement and payment
 * entries as route transactions and returns the invoice headers to be emailed.
 */
package obvatia.bl.webservices.ra;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineAdjust;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServer;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSUtil;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring create a new instance for each request to the container, so the
 * per-invoice running totals held in the fields below are not shared with other instances.
 */
@Service
@Scope("prototype")
public class RAMobileInvoicing extends RouteAssistantMobileBasicWS
{
	/**
	 * Set for each invoice from whether its header carries an adjustment reason. When true, the
	 * line and header amounts are zeroed rather than summed, and no route transactions are created
	 * for adjustments or orders.
	 */
	private boolean isInvoiceUndeliverable = false;
	/**
	 * The three sums are per-invoice accumulators. They are reset before the lines of each invoice
	 * are processed, added to by the line-processing helpers, then rounded to two decimals and
	 * written to the header by updateInvoiceHeaderAmounts.
	 */
	private double sumPayThisAmount = 0.00;
	private double sumTotalPlusAdjustments = 0.00;
	private double sumTotalMinusAdjustments = 0.00;
	/**
	 * Replaced with a new list on each non-empty call to processAllStatementsTransactions. That
	 * list is returned, so the caller and this field refer to the same list.
	 */
	private List<InvoiceHeader> invoicesToBeEmailed;


	/**
	 * Keys must be Long invoice IDs and values lists of TransactionDTO, or the casts below throw.
	 * Any exception inside the loop is logged and rethrown as WebServicesException "999", which
	 * stops the remaining invoices. A null or empty map only logs a message.
	 */
	public void processAllInvoicesAdjAndSettleTransactions(Map allInvoiceAdjTransHM) throws WebServicesException
	{
		if (allInvoiceAdjTransHM != null &&	allInvoiceAdjTransHM.size() > 0){

			try {

				InvoiceHeader invoice = null;
				RouteControl routeControl = null;
				Map allInvTrans = allInvoiceAdjTransHM;
				Iterator itHash = allInvTrans.entrySet().iterator();

				// Inherited flag. It is cleared before the loop, and while it is true the route
				// control of the previous invoice is stored with straight-even return status 1.
				// The final route control is handled after the loop.
				this.updateSTRAIGHTEVENRETURNSTATUS=false;
				//start loop for Map allInvoiceAdjTransHM
				boolean foundTransForInvLine = true;
				
				AppServer appServer = AppServer.getInstance();
				
				// The settled status is looked up once, outside the loop, and compared with each
				// loaded header so that invoices already settled are skipped.
				long statusSettledInvoiceID = appServer.getStatusID("IN", "2", session.getLocale());
				Status statusSettledInvoice = new Status(statusSettledInvoiceID);
				
				// Map iteration order decides the order in which invoices, and so their route
				// controls, are processed.
				while(itHash.hasNext())
				{
					
					Map.Entry pairsHash = (Map.Entry)itHash.next();
					long invoiceID = ((Long)pairsHash.getKey()).longValue();
					
					invoice = new InvoiceHeader(invoiceID);
					
					// This runs before routeControl is reassigned, so the value stored is the
					// route control of the invoice handled in the previous pass.
					if (this.updateSTRAIGHTEVENRETURNSTATUS){
						routeControl.setStraightEvenReturnStatus(1);
						pdRouteControl.storeInfo(routeControl);
					}
					
					pdInvoiceHeader.loadInfo(invoice);
					
					routeControl = new RouteControl(invoice.getRouteControl().getID());
					pdRouteControl.loadInfo(routeControl);
					
					// Routes whose settlement has started or finished, or that were already
					// imported from the device, are skipped entirely, along with their
					// transactions.
					if(! canBeRouteImported(routeControl)) continue;
					
					if (invoice.getStatus().equals(statusSettledInvoice)) {
						writeError("Invoice header is already settled, import is not done for it !! "+ invoice.getInvoiceNumber());
						continue;
					}
					
					writeMessage("Start of Import invoice number "+ invoice.getInvoiceNumber());
					
					// The list is changed in place: the settle entry and every adjustment or order
					// entry matched to a line are removed from it as they are processed.
					List<TransactionDTO> invoiceAdjustmentTransList = (List<TransactionDTO>)pairsHash.getValue();
					ArrayList<InvoiceLine> allInvoiceLines = new ArrayList<InvoiceLine>();
					ListIterator<InvoiceLine> itInvoiceLine = null;
					
					SelectionCriteria scInvHeadID = new SelectionCriteria();
					scInvHeadID.addCondition("invoiceHeader", 1, Long.valueOf(invoice.getID()), 9);
					allInvoiceLines = pdInvoiceLine.getCollection(scInvHeadID,true);

					// First pass: an entry of type 703 or 705 with invoice line ID -1 gets a new
					// product line. That line is stored at once and appended, so the line loop
					// below also visits it.
					ListIterator<TransactionDTO> itTransList = invoiceAdjustmentTransList.listIterator();

					// Create new invoice lines for adjustments that are not linked to an existing invoice line
					while (itTransList.hasNext()) {
						TransactionDTO invoiceAdjTrans = itTransList.next();
						if ((invoiceAdjTrans.getType().intValue() == 703
								|| invoiceAdjTrans.getType().intValue() == 705)
								&& invoiceAdjTrans.getInvoiceLineID() == -1) {
							InvoiceLine invoiceLine = processNewInvoiceLine(invoice, routeControl, invoiceAdjTrans);
							allInvoiceLines.add(invoiceLine);
						}
					}

					// find the settle transaction
					itTransList = invoiceAdjustmentTransList.listIterator();
					// Only the first entry of type 700 is taken as the settle entry. It is removed
					// so it is not seen again during the line loop, and it is applied only after
					// the header totals are stored.
					TransactionDTO settleTrans = null;
					while (itTransList.hasNext()) {
						TransactionDTO invAdjTransOrSettle = itTransList.next();
						if (invAdjTransOrSettle.getType().intValue() == 700) {
							settleTrans = invAdjTransOrSettle;
							itTransList.remove();
							break;
						}
					}

					// The totals are reset here for each invoice, because the fields keep their
					// values from the previous invoice in the map.
					this.isInvoiceUndeliverable = null != invoice.getAdjustmentReason();
					this.sumPayThisAmount = 0.00;
					this.sumTotalPlusAdjustments = 0.00;
					this.sumTotalMinusAdjustments = 0.00;

					// go through each InvoiceLine
					itInvoiceLine = allInvoiceLines.listIterator();
					while (itInvoiceLine.hasNext()) {
						InvoiceLine currentInvoiceLine = itInvoiceLine.next();
						// Each line is reloaded by its own ID through a second query before use.
						// If the first result is null, the copy from the header query is kept. An
						// empty result makes get(0) throw, which ends the whole import.
						SelectionCriteria sc = new SelectionCriteria();
						sc.addCondition("invoiceLine_id", 1, Long.valueOf(currentInvoiceLine.getID()), 9);
						ArrayList<InvoiceLine> result = pdInvoiceLine.getCollection(sc, false);
						InvoiceLine resultInvoiceLine = result.get(0);
						currentInvoiceLine = resultInvoiceLine != null ? resultInvoiceLine : currentInvoiceLine;

						itTransList = invoiceAdjustmentTransList.listIterator();
						// Only adjustment entries matched by filterAndProcessInvoiceAdjTrans set
						// this flag. Order entries of type 310 leave it false, so a line that has
						// only an order still adds its own amount below.
						foundTransForInvLine = false;

						while (itTransList.hasNext()) {
							TransactionDTO currentTrans = itTransList.next();
							int transType = currentTrans.getType();
							// For every line the whole remaining list is scanned again. Entries
							// matched to an earlier line were already removed, so each adjustment
							// entry is applied to at most one line.
							if (transType == 701
									|| transType == 702
									|| transType == 703
									|| transType == 704
									|| transType == 705) {
								if (isDamageInvTransactionForCurrentInvLine(currentInvoiceLine, currentTrans,
										transType))
									continue;
								// A true result means the entry was matched to this line, processed
								// and removed. An unmatched entry stays in the list and is tried
								// again on the next invoice line.
								if (filterAndProcessInvoiceAdjTrans(invoice, currentInvoiceLine, currentTrans,
										itTransList)) {
									foundTransForInvLine = true;
									continue;
								}
							}
							// An order entry is matched only by exact invoice line ID. It is
							// removed once processed, whether or not processOrderTransaction acted
							// on it.
							if (transType == 310) {
								if (currentTrans.getInvoiceLineID() == currentInvoiceLine.getID()) {
									TransactionDTO invLineOrderTrans = currentTrans;
									processOrderTransaction(invoice, currentInvoiceLine, invLineOrderTrans);
									itTransList.remove();
								}

							}
						}


						// Lines with no adjustment still count toward pay-this-amount. Adjusted
						// lines instead add their base amount inside the adjustment helpers, and
						// only when their adjustment amount is still 0. This keeps a line's base
						// amount from being counted twice.
						if (!foundTransForInvLine && currentInvoiceLine.isExtend() && !this.isInvoiceUndeliverable) {
							this.sumPayThisAmount += currentInvoiceLine.getAmount();
						}
					}

					// The header is stored here with the summed amounts, before the settle entry
					// adds the check number, cash collected and signature and stores it again.
					updateInvoiceHeaderAmounts(invoice);

					processSettleTransaction(settleTrans, invoice);
				}
				//end loop for Map allInvoiceAdjTransHM
				
				if (this.updateSTRAIGHTEVENRETURNSTATUS &&
					routeControl!=null && routeControl.getID()>0L)
				{
					// This covers the route control of the last invoice processed, which the check
					// at the top of the loop never reaches.
					routeControl.setStraightEvenReturnStatus(1);
					pdRouteControl.storeInfo(routeControl);
				}
			} catch (Exception e) {
				// The message is logged with the cause, and the caller receives only the generic
				// code "999".
				writeError("Error while processing Invoice Adjustments", e );
				throw new WebServicesException("999");
			}
		}else
			writeMessage("No Invoice Transactions found to import!");
	}

	/**
	 * Returns true when a 705 entry without a line ID should be skipped for this line because its
	 * price (double3) differs from the line price. For example, a 705 entry with double3 12.50 is
	 * not tried against a line priced 10.00. A 703 entry is never skipped here.
	 */
	private boolean isDamageInvTransactionForCurrentInvLine(InvoiceLine currentInvoiceLine, TransactionDTO currentTrans,
			int transType) {
		if (transType == 705
				&& currentTrans.getInvoiceLineID() == -1
				&& currentTrans.getDouble3() != currentInvoiceLine.getPrice()) {
			return true;
		}
		return false;
	}

	/**
	 * Rounds the three sums to two decimals, writes them to the header or zeros for an
	 * undeliverable invoice, checks them, then recomputes the total excluding VAT from the stored
	 * lines and stores the header.
	 */
	private void updateInvoiceHeaderAmounts(InvoiceHeader invoice) throws ServerArchipelException {

		this.sumPayThisAmount = ABSUtil.round(this.sumPayThisAmount, 2);
		this.sumTotalPlusAdjustments = ABSUtil.round(this.sumTotalPlusAdjustments, 2);
		this.sumTotalMinusAdjustments = ABSUtil.round(this.sumTotalMinusAdjustments, 2);

		// For an undeliverable invoice, cash collected is zeroed as well. A settle entry processed
		// afterwards still sets cash collected from its own value.
		if (!this.isInvoiceUndeliverable) {
			invoice.setTotalPlusAdjustment(this.sumTotalPlusAdjustments);
			invoice.setTotalMinusAdjustment(this.sumTotalMinusAdjustments);
			invoice.setPayThisAmount(this.sumPayThisAmount);
		} else {
			invoice.setTotalPlusAdjustment(0.00);
			invoice.setTotalMinusAdjustment(0.00);
			invoice.setPayThisAmount(0.00);
			invoice.setCashCollected(0.00);
		}
		// This checks that prebilled = pay this amount - plus adjustments + minus adjustments. For
		// example, pay this 110.00, plus 15.00 and minus 5.00 give 110 - 15 + 5 = 100.00, so a
		// prebilled amount of 100.00 passes. A mismatch only logs warnings and does not stop the
		// import.
		if (!this.isInvoiceUndeliverable && (ABSUtil
				.round(invoice.getPreBilledAmount(), 2) != ABSUtil.round((invoice.getPayThisAmount() - invoice.getTotalPlusAdjustment()+ invoice.getTotalMinusAdjustment()), 2))) {
			writeWarning(new StringBuilder("Invoice ").append(invoice.getInvoiceNumber()).append(" ").append("pay this amount != prebilled + plus - minus")
					.append(" ").append("invoice.getPayThisAmount()=").append(invoice.getPayThisAmount()).append(" ")
					.append("invoice.getTotalPlusAdjustment() =").append(invoice.getTotalPlusAdjustment()).append(" ")
					.append("invoice.getTotalMinusAdjustment() =").append(invoice.getTotalMinusAdjustment()).append(" ")
					.append("invoice.getPreBilledAmount() = ").append(invoice.getPreBilledAmount()).toString());
			writeWarning("Please solve this problem in settlement form!");
		}

		// The selection is limited to lines of this header whose extend flag is "Y", with two
		// further conditions on invoiceLineType_id using operator code 2 and the values 18 and 14.
		SelectionCriteria scInvHeader = new SelectionCriteria();
		scInvHeader.addCondition("invoiceHeader", 1, Long.valueOf(invoice.getID()), 9);
		scInvHeader.addCondition("invoiceLineType_id", 2, Long.valueOf(18L), 9);
		scInvHeader.addCondition("extend", 1, "Y", 9);
		scInvHeader.addCondition("invoiceLineType_id", 2, Integer.valueOf(14),	9);

		// This sum is read from the database, so it covers the line adjustments stored by the line
		// loop before this call.
		double totalAmtExclVAT = ABSUtil.round(pdInvoiceLine.getSumOfAmountsOrAdjustments(scInvHeader), 2);
		invoice.setTotalAmountExclVAT(totalAmtExclVAT);

		pdInvoiceHeader.storeInfo(invoice);

	}

	/**
	 * Returns true, and removes the entry through the caller's iterator, when the entry belongs to
	 * this line. The entry matches when its invoice line ID equals the line ID. An entry with ID
	 * -1 matches a product line of type 9 or 10 whose wearer employment, product, size and
	 * finishing method agree with the entry's wearer and wearer inventory.
	 */
	private boolean filterAndProcessInvoiceAdjTrans(InvoiceHeader invoice, InvoiceLine currentInvoiceLine, TransactionDTO currentTrans, ListIterator<TransactionDTO> itTransList) throws ServerArchipelException {
		// discriminate between the given transactions based on the invoiceLineID
		if (currentTrans.getInvoiceLineID() == currentInvoiceLine.getID()) {
			TransactionDTO invLineAdjTrans = currentTrans;
			processInvoiceAdjustmentTransaction(invoice, currentInvoiceLine, invLineAdjTrans);
			itTransList.remove();

			return true;
		}
		else if (currentTrans.getInvoiceLineID() == -1
				&& (currentInvoiceLine.getInvoiceLineType().getID() == 9L
						|| currentInvoiceLine.getInvoiceLineType().getID() == 10L)) {
			// Lines created earlier from entries with ID -1 are product lines of type 9 or 10
			// whose product, size and finishing method come from the wearer inventory of the
			// entry. This makes them candidates for this match.
			if (currentInvoiceLine instanceof InvoiceLineProduct) {
				WearerInventory wi = new WearerInventory(currentTrans.getWearerInvID());
				pdWearerInventory.loadProdSizeFmIDs(wi);

				// The wearer employment is resolved from the wearer ID of the entry, not from its
				// wearer inventory, and must equal the employment stored on the line.
				long wearerEmploymentID = pdWearerEmployment.getFirstSequenceNumberWearerEmploymentForWearer(currentTrans.getWearerID());

				InvoiceLineProduct cilProduct = (InvoiceLineProduct) currentInvoiceLine;
				if (wearerEmploymentID == cilProduct.getWearerEmployment().getID() && cilProduct.getProduct().getID() == wi.getProduct().getID()
						&& cilProduct.getSizeDefinition().getID() == wi.getSizeDefinition().getID()
						&& cilProduct.getFinishingMethod().getID() == wi.getFinishingMethod().getID()) {
					TransactionDTO invLineAdjTrans = currentTrans;
					processInvoiceAdjustmentTransaction(invoice, currentInvoiceLine, invLineAdjTrans);
					itTransList.remove();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The order entry is ignored when its reason code or quantity (long1) is null, when the
	 * invoice is undeliverable, when the reason code ID is 0 or less, or when the quantity is 0.
	 */
	private void processOrderTransaction(InvoiceHeader invoice, InvoiceLine currentInvoiceLine, TransactionDTO invLineOrderTrans) throws Exception {
		if (invLineOrderTrans.getReasonCodeID() == null 
				|| invLineOrderTrans.getLong1() == null ) return;

		
		if (!this.isInvoiceUndeliverable && invLineOrderTrans.getReasonCodeID().longValue() > 0 && invLineOrderTrans.getLong1().longValue() != 0)
		{
			// useRouteCheckInScreen chooses where the order goes. When false, an invoice line
			// adjust record is written directly. When true, a type 310 route transaction is
			// created or updated instead.
			if (!useRouteCheckInScreen) {
				processInvoiceLineOrderTrans(invoice, currentInvoiceLine, invLineOrderTrans);
			}
			else {
				createRouteTransactionForOneTimeOrder(invoice, currentInvoiceLine, invLineOrderTrans);
			}
		}
		
	}

	/**
	 * Sends 701 and 702 to the manual handler and 703, 704 and 705 to the other handler. Any other
	 * type does nothing.
	 */
	private void processInvoiceAdjustmentTransaction(InvoiceHeader invoice, InvoiceLine currentInvoiceLine, TransactionDTO invLineAdjTrans) throws ServerArchipelException {
		int transType = invLineAdjTrans.getType();
		if (transType == 701 || transType == 702)
		{
			processManualInvoiceLineAdjustmentTransaction(invoice, currentInvoiceLine, invLineAdjTrans);
		}
		else if (transType == 703
				|| transType == 704
				|| transType == 705) {
			processOtherInvoiceLineAdjustmentTransaction(invoice, currentInvoiceLine, invLineAdjTrans);
		}

	}

	/**
	 * Applies a 701 or 702 entry to one line: it updates the billed and delivered quantity, reason
	 * and adjustment amount, adds the amount to the invoice sums, optionally records route
	 * transactions, and stores the line.
	 */
	private void processManualInvoiceLineAdjustmentTransaction(InvoiceHeader invoice, InvoiceLine currentInvoiceLine, TransactionDTO invLineAdjTrans)
			throws ServerArchipelException {
		Long reasonCodeIDFromTrans = null;
		Double adjAmountFromTrans = null;
		// For an undeliverable invoice, adjustmentAmountFromTrans stays null, so nothing below
		// adds to the sums.
		if (!this.isInvoiceUndeliverable) {
			// If current Invoice Line was not adjusted previously, we need to add the value of invoice amount, as it not taken before in pay this
			// amount
			if (currentInvoiceLine.isExtend() && !this.isInvoiceUndeliverable && currentInvoiceLine.getAdjustmentAmount() == 0.00) {
				this.sumPayThisAmount += currentInvoiceLine.getAmount();
			}
			// The billed quantity adjustment is cumulative: long1 is added to the value already on
			// the line. A null long1 leaves it unchanged.
			Long adjBilledQtyFromTrans = invLineAdjTrans.getLong1();
			currentInvoiceLine.setAdjustmentBilledQty(
					adjBilledQtyFromTrans != null ? (currentInvoiceLine.getAdjustmentBilledQty() + adjBilledQtyFromTrans) : currentInvoiceLine.getAdjustmentBilledQty());

			// Unlike the billed quantity, the delivered quantity adjustment is replaced by long2,
			// not added to.
			Long adjDelivQtyFromTrans = invLineAdjTrans.getLong2();
			if (currentInvoiceLine instanceof InvoiceLineProduct)
				if (adjDelivQtyFromTrans != null)
					((InvoiceLineProduct) currentInvoiceLine).setAdjustmentDeliveredQty(adjDelivQtyFromTrans);

			reasonCodeIDFromTrans = invLineAdjTrans.getReasonCodeID();
			currentInvoiceLine.setAdjustmentReason(
					reasonCodeIDFromTrans != null ? new ReasonCode(reasonCodeIDFromTrans) : null);

			adjAmountFromTrans = invLineAdjTrans.getDouble1();
			// The first adjustment starts from the line amount and later ones add to the existing
			// adjustment. For example, a line amount of 50.00 with no prior adjustment and double1
			// -10.00 gives 40.00, and a further -5.00 gives 35.00.
			if (currentInvoiceLine.getAdjustmentAmount() == 0)
				currentInvoiceLine.setAdjustmentAmount(
						adjAmountFromTrans != null ? (currentInvoiceLine.getAmount() + adjAmountFromTrans) : currentInvoiceLine.getAdjustmentAmount());
			else
				currentInvoiceLine.setAdjustmentAmount(
						adjAmountFromTrans != null ? (currentInvoiceLine.getAdjustmentAmount() + adjAmountFromTrans) : currentInvoiceLine.getAdjustmentAmount());

			currentInvoiceLine.setAdjustmentAmount(ABSUtil.round(currentInvoiceLine.getAdjustmentAmount(), 2));
		} else {
			// marking the right values to be 0
			currentInvoiceLine.setAdjustmentBilledQty(0.00);
			currentInvoiceLine.setAdjustmentAmount(0.00);
		}
		// for Over amounts
		Double overAmountFromTrans = invLineAdjTrans.getDouble2();
		// The over amount (double2) applies only to various lines. It is set to 0 when the invoice
		// is undeliverable or double2 is null.
		if (currentInvoiceLine instanceof InvoiceLineVarious) {
			if (!this.isInvoiceUndeliverable && overAmountFromTrans != null)
				((InvoiceLineVarious) currentInvoiceLine).setOverAmount(overAmountFromTrans);
			else
				((InvoiceLineVarious) currentInvoiceLine).setOverAmount(0.00);

		}

		// The signed amount adjusts pay-this-amount and goes to the plus or minus sum by its sign.
		// For example, -10.00 subtracts 10 from pay this and adds 10.00 to the minus sum. An
		// amount of exactly 0 counts as plus.
		if (currentInvoiceLine.isExtend() && !this.isInvoiceUndeliverable && adjAmountFromTrans != null) {
			this.sumPayThisAmount += (adjAmountFromTrans);
			double adjAmountValueFromTrans = adjAmountFromTrans.doubleValue();
			if (adjAmountValueFromTrans >= 0)
				this.sumTotalPlusAdjustments += (adjAmountValueFromTrans);
			else
				this.sumTotalMinusAdjustments -= (adjAmountValueFromTrans);
		}

		// A reason code is loaded only here, to read its inventory trigger. Route transactions are
		// written only when the route check-in screen is in use.
		if (!this.isInvoiceUndeliverable && useRouteCheckInScreen) {
			createRouteTransactionForInvoiceLineAdjustment(invoice, currentInvoiceLine, invLineAdjTrans);
			if (reasonCodeIDFromTrans != null) {
				ReasonCode adjReasoncode = new ReasonCode(reasonCodeIDFromTrans.longValue());
				pdReasonCode.loadInfo(adjReasoncode);
				int reasonCodeInventoryTrigger = adjReasoncode.getInventoryTrigger();
				int typeOfMerchandise = -1;
				if (currentInvoiceLine instanceof InvoiceLineProduct
						&& ((InvoiceLineProduct) currentInvoiceLine).getProduct() != null)
					typeOfMerchandise = ((InvoiceLineProduct) currentInvoiceLine).getProduct().getTypeOfMerchandise();
				// Inventory route transactions are made only for triggers 1 to 4 or 6, on product
				// lines whose product has type of merchandise 1 and that have no wearer
				// employment. The cast is reached only after the instanceof check.
				if ((reasonCodeInventoryTrigger >= 1 && reasonCodeInventoryTrigger <= 4 || reasonCodeInventoryTrigger == 6)
						&& typeOfMerchandise == 1 && currentInvoiceLine instanceof InvoiceLineProduct
						&& ((InvoiceLineProduct) currentInvoiceLine).getWearerEmployment() == null)
					createRtForInvLineInvDecreaseOrIncrease(invoice, currentInvoiceLine, invLineAdjTrans, reasonCodeInventoryTrigger);
			}
		}

		// The line is stored even for an undeliverable invoice, so its zeroed adjustment values
		// are saved.
		pdInvoiceLine.storeInfo(currentInvoiceLine);
	}
	
	/**
	 * Applies a 703, 704 or 705 entry to one line. It differs from the manual handler in how new
	 * lines (entry line ID -1) are treated, and it writes no delivered quantity, over amount or
	 * inventory route transaction.
	 */
	private void processOtherInvoiceLineAdjustmentTransaction(InvoiceHeader invoice, InvoiceLine currentInvoiceLine, TransactionDTO adjustmentTransaction)
			throws ServerArchipelException {
		Double adjAmountFromTrans = null;
		if (!this.isInvoiceUndeliverable) {
			if (null != adjustmentTransaction) {
				// The base amount is added before markInvoiceLineAsBilled runs. A line that is not
				// yet extended adds nothing here, and it is then extended with its amount set to
				// 0.
				if (currentInvoiceLine.isExtend()) {
					if (currentInvoiceLine.getAdjustmentAmount() == 0.0)
						this.sumPayThisAmount += currentInvoiceLine.getAmount();
				}
				markInvoiceLineAsBilled(invoice, currentInvoiceLine, adjustmentTransaction);
				Long adjBilledQtyFromTrans = adjustmentTransaction.getLong1();
				// For an entry with ID -1, the billed quantity adjustment is not added because
				// processNewInvoiceLine already set it from long1.
				if (adjustmentTransaction.getInvoiceLineID() != -1) {
					currentInvoiceLine.setAdjustmentBilledQty(adjBilledQtyFromTrans != null
							? (currentInvoiceLine.getAdjustmentBilledQty() + adjBilledQtyFromTrans)
							: currentInvoiceLine.getAdjustmentBilledQty());
				}

				Long reasonCodeIDFromTrans = adjustmentTransaction.getReasonCodeID();
				currentInvoiceLine.setAdjustmentReason(reasonCodeIDFromTrans != null ? new ReasonCode(reasonCodeIDFromTrans) : null);
				adjAmountFromTrans = adjustmentTransaction.getDouble1();
				// For an entry with ID -1 the amount is always the line amount plus double1, which
				// avoids doubling the value already copied in. For example, a new line with amount
				// 0.00, adjustment 25.00 and double1 25.00 ends at 0 + 25 = 25.00, not 50.00.
				if (adjAmountFromTrans != null) {
					if (currentInvoiceLine.getAdjustmentAmount() != 0 
							&& adjustmentTransaction.getInvoiceLineID() != -1)
						currentInvoiceLine.setAdjustmentAmount(currentInvoiceLine.getAdjustmentAmount() + adjAmountFromTrans);
					else
						currentInvoiceLine.setAdjustmentAmount(currentInvoiceLine.getAmount() + adjAmountFromTrans);
						
				}
				currentInvoiceLine.setAdjustmentAmount(ABSUtil.round(currentInvoiceLine.getAdjustmentAmount(), 2));
			}
		} else {
			// marking the right values to be 0
			currentInvoiceLine.setAdjustmentBilledQty(0.00);
			currentInvoiceLine.setAdjustmentAmount(0.00);
		}
		if (currentInvoiceLine.isExtend() && !this.isInvoiceUndeliverable && adjAmountFromTrans != null) {
			this.sumPayThisAmount += (adjAmountFromTrans);
			double adjAmountValueFromTrans = adjAmountFromTrans.doubleValue();
			if (adjAmountValueFromTrans >= 0)
				this.sumTotalPlusAdjustments += (adjAmountValueFromTrans);
			else
				this.sumTotalMinusAdjustments -= (adjAmountValueFromTrans);
		}
		if (!this.isInvoiceUndeliverable && null != adjustmentTransaction && useRouteCheckInScreen) {
			createRouteTransactionForInvoiceLineAdjustment(invoice, currentInvoiceLine, adjustmentTransaction);
		}
		pdInvoiceLine.storeInfo(currentInvoiceLine);
		
	}

	/**
	 * Only 703 and 705 entries change the line. A line that is not extended becomes extended with
	 * billed quantity and amount 0. Only 703 then marks the related garments as invoiced.
	 */
	private void markInvoiceLineAsBilled(InvoiceHeader invoice, InvoiceLine currentInvoiceLine, TransactionDTO adjustmentTransaction) {
		if (adjustmentTransaction.getType().intValue() == 703
				|| adjustmentTransaction.getType().intValue() == 705) {
			if (!currentInvoiceLine.isExtend()) {
				currentInvoiceLine.setExtend(true);
				currentInvoiceLine.setBilledQty(0.00);
				currentInvoiceLine.setAmount(0.00);
			}

			if (adjustmentTransaction.getType().intValue() == 703) {
				markItemsAsInvoiced(invoice, currentInvoiceLine);
			}
		}
	}

	/**
	 * Returns false, after logging, when settlement status is above 1, with a separate message for
	 * status 2. Otherwise it returns false when the pocket PC status is 2. In all other cases the
	 * route may be imported.
	 */
	private boolean canBeRouteImported(RouteControl routeControl)
	{
		if (routeControl.getSettlementstatus() > 1)
		{
			if (routeControl.getSettlementstatus() == 2)
			{
				writeMessage("Route "+routeControl.getRoute().getRouteNumber()+" not imported. Settlement is in progress!");
				return false;
			}else{
				writeMessage("Route"+routeControl.getRoute().getRouteNumber() + " not imported.Settlement in complete!");
				return false;
			}
		}else if (routeControl.getSettlementstatus() == 3)
		{
			writeMessage("Route "+routeControl.getRoute().getRouteNumber() + " it is already completed!");
			return false;
		}else if (routeControl.getPocketPCStatus() == 2)
		{
			// Reached only when settlement status is 1 or less.
			writeMessage("Route "+routeControl.getRoute().getRouteNumber() + " it is already imported!");
			return false;
		}
		return true;
	}


	/**
	 * Builds an invoice line adjust from an order entry, keyed by the entry's line ID, with the
	 * entry's quantity and loaded reason code. It then tries to create the record and stores it
	 * instead if creation fails. An error outside the inner try blocks is logged and rethrown.
	 */
	private void processInvoiceLineOrderTrans(InvoiceHeader invoice, InvoiceLine currentInvoiceLine, TransactionDTO invLineOrderTrans) throws Exception
	{
		
		
		if ( invLineOrderTrans == null )	{
			writeMessage("No Order Transactions found to import for for invoiceLineID "+ currentInvoiceLine.getID(), 1);
			return;
		}

		
		
		try 
		{
			writeMessage("Create invoiceline adjustment for invoice "+ invoice.getInvoiceNumber() + ", invoice line "+ currentInvoiceLine.getLineNumber(), 1);

			DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
			InvoiceLineAdjust invoiceLineAdjust = new InvoiceLineAdjust(invLineOrderTrans.getInvoiceLineID());
			invoiceLineAdjust.setQuantity(invLineOrderTrans.getLong1());

			ReasonCode reasoncode = null;
			reasoncode =  new ReasonCode(invLineOrderTrans.getReasonCodeID().longValue());
			pdReasonCode.loadInfo(reasoncode);

			invoiceLineAdjust.setReasonCode(reasoncode);				
			try
			{
				// If no default start date is found, the invoice date plus 7 days is used. If the
				// lookup throws, the error is logged and the adjust is still written, without
				// dates.
				Date startdate = billingService.getDefaultStartDateForInvoiceLineAdjust(currentInvoiceLine.getID());
				if (startdate == null)
				{
					startdate = ABSUtil.getDatePlusDays (invoice.getInvoiceDate( ), 7 );
				}
				invoiceLineAdjust.setStartDate(startdate);
				// With inventory trigger 3 the adjust gets an end date 7 days after its start. For
				// example, a start of the 10th gives an end of the 17th.
				if (reasoncode.getInventoryTrigger()== 3)
					invoiceLineAdjust.setEndDate(ABSUtil.getDatePlusDays(startdate,7));
			}catch (ServerArchipelException ex)
			{
				writeError("Error customer has no visit days or No delivery scheme found for customer!",ex);
			}
			//create the adjustment
			try
			{
				// If create throws, which may happen when a record with this ID already exists,
				// the same object is stored as an update. If that fails too, the error is only
				// logged.
				pdInvoiceLineAdjust.create(invoiceLineAdjust, false);
			} catch (Exception e1)
			{
				try
				{
					pdInvoiceLineAdjust.storeInfo(invoiceLineAdjust);
				} catch (Exception e2)
				{
					writeError("Error while processing Invoice Line Order Transaction for invoicelineID ", e2 );
				}
			}
		}catch (Exception ex) {
			writeError("Error while processing Invoice Line Order Transaction for invoicelineID "+ currentInvoiceLine.getID(), ex );
			throw ex;
		}

	}

	/**
	 * Creates or updates the type 310 route transaction for this invoice and line. Errors are
	 * logged and not rethrown, so the import continues.
	 */
	private void createRouteTransactionForOneTimeOrder (InvoiceHeader invoice, InvoiceLine currentInvoiceLine, TransactionDTO invLineOrderTrans)
	{
		Timestamp nowTS = new Timestamp(System.currentTimeMillis());
		
		if ( invLineOrderTrans == null )	{
			writeMessage("No Order Transactions found to import for for invoiceLineID "+ currentInvoiceLine.getID(), 1);
			return;
		}

		try
		{
			
			boolean createTrans=false;
			// An existing 310 transaction for the same invoice and line is reused. Its approval
			// fields are set only when it is new, and the remaining fields are overwritten from
			// the latest entry.
			RouteTransaction rt = pdRouteTransaction.getRouteTransactionForInvoiceLineAndTransType(invoice, currentInvoiceLine, 310);
			
			if (rt==null){
				rt=new RouteTransaction();
				createTrans=true;
				
				rt.setRouteTransactionType(new RouteTransactionType(310L));
				pdRouteTransactionType.load(rt.getRouteTransactionType());
				
				if (rt.getRouteTransactionType().isApproveManually_YN())
				{
					rt.setApprovalStatus(0);
				}else
				{
					rt.setApprovalStatus(1);
					rt.setApprovalTimestamp(nowTS);
					rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
				}
			}
			
			// The route transaction uses the route ID of the entry, not the route control loaded
			// for the invoice.
			rt.setRouteControl(new RouteControl(invLineOrderTrans.getRouteID()));
			rt.setMobileDevice(this.mobileDevice);
			rt.setStop(new Stop(invLineOrderTrans.getStopID()));
			rt.setInvoiceHeader(invoice);
			rt.setInvoiceLine(currentInvoiceLine);
			rt.setReasonCode(new ReasonCode(invLineOrderTrans.getReasonCodeID()));
			rt.setCreationSystemUserID(invLineOrderTrans.getCreationSystemUserID());
			
			rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(invLineOrderTrans.getCreationTimestamp()));
			rt.setImportedTimestamp(nowTS);
			
			rt.setDeviceTransaction_ID(invLineOrderTrans.getTransactionDtoID());
			rt.setNumberValue1(invLineOrderTrans.getLong1());
			
			// For product lines, numbers 3, 4 and 5 hold the product, size and finishing method
			// IDs, with -1 when absent. The same -1 convention is passed to the product-list
			// lookup.
			if (currentInvoiceLine instanceof InvoiceLineProduct)
			{
				rt.setNumberValue3((((InvoiceLineProduct)currentInvoiceLine).getProduct() != null?((InvoiceLineProduct)currentInvoiceLine).getProduct().getID() : -1));
				rt.setNumberValue4((((InvoiceLineProduct)currentInvoiceLine).getSizeDefinition() != null?((InvoiceLineProduct)currentInvoiceLine).getSizeDefinition().getID() : -1));
				rt.setNumberValue5((((InvoiceLineProduct)currentInvoiceLine).getFinishingMethod() != null?((InvoiceLineProduct)currentInvoiceLine).getFinishingMethod().getID() : -1));
				if (((InvoiceLineProduct)currentInvoiceLine).getProductListPerCustomer()!=null)
				{
					rt.setPlpc(((InvoiceLineProduct)currentInvoiceLine).getProductListPerCustomer());
				}else {
					// When the line has no product list entry, the first active one for the
					// customer is looked up with wearer -1. A failed lookup is logged and leaves
					// the link null.
					ProductListPerCustomer plpc = null;
					try {
						plpc = pdProductListPerCustomer.getFirstActiveProductListPerCustomer(invoice.getCustomer().getID(),
								(((InvoiceLineProduct)currentInvoiceLine).getProduct() != null?((InvoiceLineProduct)currentInvoiceLine).getProduct().getID() : -1),
								-1, // we don't have wearerID
								(((InvoiceLineProduct)currentInvoiceLine).getSizeDefinition() != null?((InvoiceLineProduct)currentInvoiceLine).getSizeDefinition().getID() : -1),
								(((InvoiceLineProduct)currentInvoiceLine).getFinishingMethod() != null?((InvoiceLineProduct)currentInvoiceLine).getFinishingMethod().getID() : -1)
								);
						
					} catch (Exception ex) {
						writeError("",ex);
					}
					rt.setPlpc(plpc);
				}	
				
			}
			
			try
			{
				// The createTrans flag set above decides between insert and update.
				if (createTrans)
				{
					pdRouteTransaction.create(rt);
				}else
				{
					pdRouteTransaction.store(rt);
				}
				
			} catch (Exception ex)
			{
				writeError("Error occurred while creating RouteTransaction for INVENTORY_TRANSACTION_ONE_TIME_ORDER transactiontype ", ex);
			}
		}catch (Exception ex) {
			writeError("Error occurred while creating RouteTransaction for INVENTORY_TRANSACTION_ONE_TIME_ORDER transactiontype ", ex);
		}

	}

	/**
	 * Records one adjustment entry as a new route transaction whose type follows the entry type.
	 * Each optional value is copied only when it is not null. Any failure is logged and does not
	 * stop the import.
	 */
	private void createRouteTransactionForInvoiceLineAdjustment (InvoiceHeader invoice, InvoiceLine currentInvoiceLine, TransactionDTO invLineAdjustTrans)
	{
		try
		{
			RouteTransaction rt = new RouteTransaction();
			
			RouteTransactionType rtType = new RouteTransactionType(invLineAdjustTrans.getType());
			
			if ((invLineAdjustTrans.getType() == 701 || invLineAdjustTrans.getType()==702)
					&& invLineAdjustTrans.getDouble1() != null)
			{
				// For 701 and 702 with an amount, the stored type follows the sign of the amount:
				// zero or more gives 702, less than zero gives 701, and the type sent by the
				// device is ignored. Without an amount the type sent by the device is kept.
				rtType.setID((invLineAdjustTrans.getDouble1().doubleValue() >= 0 ? 702 : 701));
			}
			rt.setRouteTransactionType(rtType);
			
			pdRouteTransactionType.load(rt.getRouteTransactionType());
			
			Timestamp nowTS = new Timestamp(System.currentTimeMillis());
			
			// Types flagged for manual approval get status 0 with no approver. Others get status
			// 1, stamped with the current time and the current system user.
			if (rt.getRouteTransactionType().isApproveManually_YN())
			{
				rt.setApprovalStatus(0);
			}else
			{
				rt.setApprovalStatus(1);
				rt.setApprovalTimestamp(nowTS);
				rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
			}
			
			rt.setRouteControl(new RouteControl(invLineAdjustTrans.getRouteID()));
			rt.setMobileDevice(this.mobileDevice);
			rt.setStop(new Stop(invLineAdjustTrans.getStopID()));
			rt.setInvoiceHeader(invoice);
			rt.setInvoiceLine(currentInvoiceLine);
			if (invLineAdjustTrans.getReasonCodeID()!=null)
				rt.setReasonCode(new ReasonCode(invLineAdjustTrans.getReasonCodeID()));
			rt.setCreationSystemUserID(invLineAdjustTrans.getCreationSystemUserID());
			
			rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(invLineAdjustTrans.getCreationTimestamp()));
			rt.setImportedTimestamp(nowTS);
			
			rt.setDeviceTransaction_ID(invLineAdjustTrans.getTransactionDtoID());
			
			// Unlike the order route transaction, this one carries the wearer and wearer inventory
			// and all the generic number, double and string values sent by the device.
			if (invLineAdjustTrans.getWearerID() != null)
				rt.setWearer(new Wearer (invLineAdjustTrans.getWearerID()));
			if (invLineAdjustTrans.getWearerInvID()!= null)
				rt.setWearerInventory(new WearerInventory (invLineAdjustTrans.getWearerInvID()));
			if (invLineAdjustTrans.getLong1() != null)
				rt.setNumberValue1(invLineAdjustTrans.getLong1());
			if (invLineAdjustTrans.getLong2() != null)
				rt.setNumberValue2(invLineAdjustTrans.getLong2());
			if (invLineAdjustTrans.getDouble1() != null)
				rt.setDoubleValue1(invLineAdjustTrans.getDouble1());
			if (invLineAdjustTrans.getDouble2() != null)
				rt.setDoubleValue2(invLineAdjustTrans.getDouble2());
			if (invLineAdjustTrans.getDouble3() != null)
				rt.setDoubleValue3(invLineAdjustTrans.getDouble3());
			if (invLineAdjustTrans.getString1() != null)
				rt.setStringValue1(invLineAdjustTrans.getString1());
			if (invLineAdjustTrans.getString2() != null)
				rt.setStringValue2(invLineAdjustTrans.getString2());
			if (invLineAdjustTrans.getString3() != null)
				rt.setStringValue3(invLineAdjustTrans.getString3());
			
			pdRouteTransaction.create(rt);
			
			}catch (Exception ex) {
				writeError("Error occurred while creating RouteTransaction for invoice line adjustment ", ex);
			}
		
	}
	
	/**
	 * Records an inventory route transaction for a product line. Type 309 is used when long1 is 0
	 * or more and 308 when it is negative. The date values hold the next delivery date and, for
	 * trigger 3, a date 7 days later. Errors are logged only.
	 */
	private void createRtForInvLineInvDecreaseOrIncrease(InvoiceHeader invoice, InvoiceLine currentInvoiceLine, TransactionDTO invLineAdjustTrans, int reasonCodeInventoryTrigger)
	{
		try
		{
			InvoiceLineProduct ilp = (InvoiceLineProduct)currentInvoiceLine;
			
			RouteTransaction rt = new RouteTransaction();
			// long1 is unboxed here, so a null quantity throws. The outer catch then logs it, and
			// no transaction is written.
			RouteTransactionType rtType = new RouteTransactionType((invLineAdjustTrans.getLong1()>= 0
					?
					309:
					308
					));
			rt.setRouteTransactionType(rtType);
			
			pdRouteTransactionType.load(rt.getRouteTransactionType());
			
			Timestamp nowTS = new Timestamp(System.currentTimeMillis());
			
			if (rt.getRouteTransactionType().isApproveManually_YN())
			{
				rt.setApprovalStatus(0);
			}else
			{
				rt.setApprovalStatus(1);
				rt.setApprovalTimestamp(nowTS);
				rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
			}
			
			rt.setRouteControl(new RouteControl(invLineAdjustTrans.getRouteID()));
			rt.setMobileDevice(this.mobileDevice);
			rt.setStop(new Stop(invLineAdjustTrans.getStopID()));
			rt.setInvoiceHeader(invoice);
			rt.setInvoiceLine(currentInvoiceLine);
			rt.setReasonCode(new ReasonCode(invLineAdjustTrans.getReasonCodeID()));
			rt.setCreationSystemUserID(invLineAdjustTrans.getCreationSystemUserID());
			
			rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(invLineAdjustTrans.getCreationTimestamp()));
			rt.setImportedTimestamp(nowTS);
			
			rt.setDeviceTransaction_ID(invLineAdjustTrans.getTransactionDtoID());
			
			// A missing product list link is looked up for the invoice date and set on the line
			// object through both setters. This changes the in-memory line that the caller stores
			// afterwards.
			if (ilp.getProductListPerCustomer() == null)
			{
				ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(
						ilp.getInvoiceHeader().getInvoiceDate(), 
						ilp.getInvoiceHeader().getCustomer().getID(),
						ilp.getProduct().getID(),
						(ilp.getSizeDefinition() != null?ilp.getSizeDefinition().getID() : -1),
						(ilp.getFinishingMethod() != null?ilp.getFinishingMethod().getID() : -1));
				ilp.setProductListPerCustomer(plpc);
				ilp.setPLPC(plpc);
			}
			rt.setPlpc(ilp.getProductListPerCustomer());
			
			rt.setNumberValue1(invLineAdjustTrans.getLong1());
			rt.setNumberValue3((ilp.getProduct() != null?ilp.getProduct().getID() : -1));
			rt.setNumberValue4((ilp.getSizeDefinition() != null?ilp.getSizeDefinition().getID() : -1));
			rt.setNumberValue5((ilp.getFinishingMethod() != null?ilp.getFinishingMethod().getID() : -1));
			
			DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
			// The delivery search starts the day after the invoice date. For example, an invoice
			// on the 10th searches from the 11th, and with trigger 3 dateValue2 becomes that
			// delivery date plus 7 days.
			Date nextDeliveryDate = deliverySchemeProcedures.getNextDeliveryDate(ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), 1), invoice.getCustomer().getID(), -1L,0,false);
			rt.setDateValue1(nextDeliveryDate);
			
			if (reasonCodeInventoryTrigger ==3)
				rt.setDateValue2(ABSUtil.getDatePlusDays(nextDeliveryDate,7));
			
			try
			{
				pdRouteTransaction.create(rt);
			}catch (Exception ex)
			{
				writeError("Error occurred while creating RouteTransaction for INVENTORY_TRANSACTION_INCREASE_OR_DECREASE_INVENTORY or  transactiontype ", ex );
			}
			
		}catch (Exception ex) {
			writeError("Error occurred while creating RouteTransaction for INVENTORY_TRANSACTION_INCREASE_OR_DECREASE_INVENTORY transactiontype ", ex );
		}
		
	}
	
	/**
	 * Applies the settle entry to the header: check number from string2, cash collected from
	 * double2, and an optional Base64 signature. It then stores the header and updates the check
	 * number separately. A null entry only logs a message, and failures become
	 * WebServicesException "999".
	 */
	private void processSettleTransaction (TransactionDTO settleTrans, InvoiceHeader invoice) throws WebServicesException
	{
		if (settleTrans == null)
		{
			writeMessage("No Settle Transactions found to import for for invoice "+ invoice.getInvoiceNumber());
			return;
		}

		try
		{
			invoice.setCheckNumber(settleTrans.getString2());
			invoice.setCashCollected(settleTrans.getDouble2());

			// The signature is Base64 text. An invalid value makes the decoder throw
			// IllegalArgumentException, which the catch turns into "999".
			if (settleTrans.getImageSignature() != null)
			{
				byte[] mydata = Base64.getDecoder().decode (settleTrans.getImageSignature());
								
				InternalImage signature = new InternalImage();
				
				signature.setInternalImageSize(mydata.length);
				signature.setInternalImageData(mydata);

				// The person identification is cut to its first 6 characters. For example,
				// "ABCDEFGH" is stored as "ABCDEF", while a null or shorter value is kept as it
				// is.
				String personIdentification = settleTrans.getString3();
				if (personIdentification != null && personIdentification.length() > 6 )
					personIdentification = settleTrans.getString3().substring(0, 6);
				pdInvoiceHeader.createInvoiceSignature(invoice.getID(),personIdentification,signature);

				writeMessage("Create signature for invoice "+ invoice.getInvoiceNumber(), 1);
			}

			pdInvoiceHeader.storeInfo(invoice);
			pdInvoiceHeader.updateInvoiceCheckNumber(invoice.getID(), invoice.getCheckNumber());
		} catch (Exception e) {
			writeError("Error while processing Settle Transaction for invoice "+ invoice.getInvoiceNumber(), e );
			throw new WebServicesException("999");
		}
	}

	/**
	 * Creates and stores a product line for an unlinked 703 or 705 entry. The line is filled from
	 * the entry and from the wearer inventory it names, with amount 0 and the adjustment taken
	 * from the entry, and the stored line is returned to be appended to the invoice's lines.
	 */
	private InvoiceLine processNewInvoiceLine(InvoiceHeader invoiceHeader, RouteControl routeControl, TransactionDTO transaction) throws ServerArchipelException {

		Language plantLanguage = plant.getLanguage();

		InvoiceLineProduct newInvoiceLine = new InvoiceLineProduct();
		int taxType = 0;
		TaxGroup taxGroup = null;

		newInvoiceLine.setInvoiceHeader(invoiceHeader);

		int nextInvoiceLineNumber = pdInvoiceHeader.getNextInvoiceLineNumber(invoiceHeader.getID());
		newInvoiceLine.setLineNumber(nextInvoiceLineNumber);
		// A 703 entry gives line type 9 and any other type gives 10, which is how 705 entries are
		// mapped.
		newInvoiceLine.setInvoiceLineType(new InvoiceLineType((transaction.getType().intValue() == 703 ? 9
				: 10)));
		// The return value of this call is not used, and the tax group and tax type below are read
		// by line type ID.
		pdInvoiceLineType.getInvoiceLineTypeForType(newInvoiceLine.getInvoiceLineType().getType());

		taxGroup = pdInvoiceLineType.getDefaultMiscTaxGroup(newInvoiceLine.getInvoiceLineType().getID());
		taxType = pdInvoiceLineType.getTaxType(newInvoiceLine.getInvoiceLineType().getID());

		// The wearer inventory ID is unboxed, so a null ID throws. That exception reaches the
		// outer catch of the import.
		WearerInventory currentWearerInventory = new WearerInventory(Long.valueOf(transaction.getWearerInvID()).longValue());
		pdWearerInventory.loadRelatedInfoForInvoiceLine(currentWearerInventory, plantLanguage);

		Wearer currentWearer = currentWearerInventory.getWearerEmployment().getWearer();

		newInvoiceLine.setInvoiceLineSubType(retrieveInvoiceLineSubType(routeControl, transaction, currentWearer));

		newInvoiceLine.setProduct(currentWearerInventory.getProduct());
		newInvoiceLine.setSizeDefinition(currentWearerInventory.getSizeDefinition());
		newInvoiceLine.setFinishingMethod(currentWearerInventory.getFinishingMethod());
		newInvoiceLine.setWearerEmployment(currentWearerInventory.getWearerEmployment());

		newInvoiceLine.setCode(transaction.getString1());
		newInvoiceLine.setDescription(transaction.getString2());

		newInvoiceLine.setDeliveredQty(0.00);
		newInvoiceLine.setBilledQty(0.00);
		newInvoiceLine.setInventoryQty(currentWearerInventory.getCircInventory());
		newInvoiceLine.setInvoiceQtyColumn(0L);
		// The entry's double3 is used both as the price and as the replacement price. It is also
		// the price that isDamageInvTransactionForCurrentInvLine compares for 705 entries.
		newInvoiceLine.setPrice(transaction.getDouble3());
		newInvoiceLine.setDiscountPercentage(0.00);
		newInvoiceLine.setExtend(true);
		newInvoiceLine.setAmount(0.00);
		// long1 and double1 become the line's adjustment quantity and amount. A null long1 throws
		// here.
		newInvoiceLine.setAdjustmentBilledQty(transaction.getLong1().longValue());
		newInvoiceLine.setAdjustmentPrice(0.00);
		newInvoiceLine.setAdjustmentAmount(transaction.getDouble1());
		newInvoiceLine.setAdjustmentReason(new ReasonCode(transaction.getReasonCodeID()));
		newInvoiceLine.setSubjectToMinimum(newInvoiceLine.getInvoiceLineType().isIncludeInMinimumCalc());
		newInvoiceLine.setTaxType(taxType);
		newInvoiceLine.setTaxGroup(taxGroup);
		newInvoiceLine.setBillingMethod(0);
		newInvoiceLine.setMinPercentage(0.0);
		newInvoiceLine.setSoilCountMethod(0);
		newInvoiceLine.setSoilQuantity(0L);
		newInvoiceLine.setAbusedQuantity(0L);
		newInvoiceLine.setProductGroup(currentWearerInventory.getProduct().getProductGroup());
		newInvoiceLine.setReplacementPrice(transaction.getDouble3());
		newInvoiceLine.setPriceFactor(currentWearerInventory.getFinishingMethod().getPriceFactor());

		// The processing business unit comes from the invoice header when it has one, and
		// otherwise from the session's current business unit.
		if (invoiceHeader.getInvoiceBusinessUnit() != null)
			newInvoiceLine.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
		else
			newInvoiceLine.setProcessingBusinessUnit(session.getCurrentBusinessUnit());

		pdInvoiceLine.create(newInvoiceLine);

		return newInvoiceLine;
	}

	/**
	 * Returns 48 for 705 entries. Otherwise it returns 35 when the wearer exists and
	 * compareSQLDates(date inactive, driving date) gives 0 or less, and 34 in every other case,
	 * including a null wearer.
	 */
	private int retrieveInvoiceLineSubType(RouteControl routeControl, TransactionDTO transaction, Wearer currentWearer) {
		if (transaction.getType().intValue() == 705) {
			return 48;
		} else if (currentWearer != null && ABSUtil.compareSQLDates(currentWearer.getDateInactive(), routeControl.getDrivingDate()) <= 0)
			return 35;
		else
			return 34;
	}

	/**
	 * Finds the wearer inventory behind the line and marks its garments as invoiced according to
	 * the line sub type: 33, 34 or 35, 36, or 39. Other sub types change nothing, and each failure
	 * is logged without stopping the import.
	 */
	private void markItemsAsInvoiced(InvoiceHeader invoiceHeader, InvoiceLine currentInvoiceLine) {
		long wearerInventoryID = -1;
		try {
			wearerInventoryID = pdInvoiceLine.getWearerInventoryIdForInvoiceLine(currentInvoiceLine.getID());
		} catch (ServerArchipelException e) {
			writeError("Error occurred while determining the wearerinventory of invoiceline with ID =  "+ currentInvoiceLine.getID(), e);
		}

		// -1 means either no wearer inventory was found or the lookup failed. In both cases
		// nothing is marked.
		if (wearerInventoryID == -1) return;

		WearerInventory wearerInventory = new WearerInventory(wearerInventoryID);
		try {
			pdWearerInventory.loadInfo(wearerInventory);
			wearerInventory.setLossChargeInvoiceLine((InvoiceLineProduct) currentInvoiceLine);
		} catch (ServerArchipelException e) {
			writeError("Error loading wearerinventory for id = " + wearerInventoryID, e);
		}

		try {
			// If loading failed above, the unloaded wearer inventory object is still passed on.
			if (currentInvoiceLine.getInvoiceLineSubType() == 33L
					|| currentInvoiceLine.getInvoiceLineSubType() == 34L
					|| currentInvoiceLine.getInvoiceLineSubType() == 35L) {
				markAsInvoicedLossChargeGarmentsForQuit(wearerInventory, invoiceHeader);

			} else if (currentInvoiceLine.getInvoiceLineSubType() == 36L) {
				markAsInvoicedLossChargeGarmentsForReplacement(wearerInventory, invoiceHeader);

			} else if (currentInvoiceLine.getInvoiceLineSubType() == 39L) {
				markAsInvoicedLossChargeGarmentsForDecrease(wearerInventory, invoiceHeader);
			}

		} catch (Exception e) {
			writeError("Error occurred while marking items as invoiced belonging to wearerinventory of invoiceline with ID =  "
					+ currentInvoiceLine.getID(), e);
		}

	}

	/**
	 * Each of the three helpers wraps the single wearer inventory in a one-element list, because
	 * the update methods take collections. They differ in which persistence updates they call and
	 * in which argument slot the list is passed.
	 */
	private void markAsInvoicedLossChargeGarmentsForQuit(WearerInventory wearerInventory, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		ArrayList processedLossWearerInventories = null;
		processedLossWearerInventories = new ArrayList();
		processedLossWearerInventories.add(wearerInventory);
		pdWearerInventory.updateLossInvoiceLine(processedLossWearerInventories);
		pdUniqueItemFixedInfo.updateLossInvoiceLine(processedLossWearerInventories, false);
		pdUniqueItemNonPool.updateChargedForLoss(processedLossWearerInventories, null, invoiceHeader.getInvoiceDate(), false);
		pdNonUniqueItem.updateChargedForLoss(processedLossWearerInventories, null, invoiceHeader.getInvoiceDate());
	}

	/**
	 * The list is passed as the second argument of updateChargedForLoss, with null in the first,
	 * which is the reverse of the helper above.
	 */
	private void markAsInvoicedLossChargeGarmentsForReplacement(WearerInventory wearerInventory, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		ArrayList processedLossWearerInventoriesR = null;
		processedLossWearerInventoriesR = new ArrayList();
		processedLossWearerInventoriesR.add(wearerInventory);
		pdUniqueItem.updateLossInvoiceLine(processedLossWearerInventoriesR, invoiceHeader.getInvoiceDate());
		pdUniqueItemNonPool.updateChargedForLoss(null, processedLossWearerInventoriesR, invoiceHeader.getInvoiceDate(), false);
		pdNonUniqueItem.updateChargedForLoss(null, processedLossWearerInventoriesR, invoiceHeader.getInvoiceDate());
	}

	/**
	 * Uses the decrease-specific update methods, and passes true rather than false as the last
	 * argument for unique non-pool items.
	 */
	private void markAsInvoicedLossChargeGarmentsForDecrease(WearerInventory wearerInventory, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		ArrayList processedLossDecreaseWearerInventories = null;
		processedLossDecreaseWearerInventories = new ArrayList();
		processedLossDecreaseWearerInventories.add(wearerInventory);
		pdUniqueItemFixedInfo.updateLossInvoiceLine(processedLossDecreaseWearerInventories, false);
		pdUniqueItem.updateLossDecreaseInvoiceLine(processedLossDecreaseWearerInventories, invoiceHeader.getInvoiceDate());
		pdUniqueItemNonPool.updateChargedForLossDecreaseMaxInv(processedLossDecreaseWearerInventories, invoiceHeader.getInvoiceDate(), true);
		pdNonUniqueItem.updateChargedForLossDecreaseInv(processedLossDecreaseWearerInventories, invoiceHeader.getInvoiceDate());

	}

	/**
	 * Stores each statement entry as a route transaction and collects the invoice headers to
	 * email. A null or empty input returns a new empty list and leaves the field untouched.
	 */
	public List<InvoiceHeader> processAllStatementsTransactions(List<TransactionDTO> listTransaction) throws WebServicesException {
		if (listTransaction == null || listTransaction.isEmpty()){
			return new ArrayList<InvoiceHeader>();
		}else{
			invoicesToBeEmailed = new ArrayList<>();
			for (TransactionDTO transDTO:listTransaction) {
				// Type 752 entries produce only a payment route transaction and are never added to
				// the email list.
				if (transDTO.getType().intValue() == 752) {
					createRouteTransactionApplyPayment(transDTO);
				} else {
					RouteTransaction routeTransaction = createRouteTransactionStatementRelated(transDTO);
					if (routeTransaction != null) {
						InvoiceHeader ih = null;
						// For type 750 the header is the reference built from the entry's invoice
						// ID, holding only that ID. The email address comes from string5.
						if (transDTO.getType().intValue() == 750) {
							ih = routeTransaction.getInvoiceHeader();
							ih.setEmaiAddress(routeTransaction.getStringValue5());
							invoicesToBeEmailed.add(ih);
						} else {
							// Other types resolve the header through the AR transaction ID held in
							// numberValue1. A failed lookup is logged and that entry is skipped.
							try {
								ih = pdInvoiceHeader.getInvoiceHeaderForARTransaction(routeTransaction.getNumberValue1());
							} catch (ServerArchipelException ex) {
								writeError("Error occurred while getting Invoice Header for arTransactionID: " + routeTransaction.getNumberValue1(), ex);
							}
							if (ih != null) {
								ih.setEmaiAddress(routeTransaction.getStringValue5());
								invoicesToBeEmailed.add(ih);
							}
						}
					}
				}
			}
			return invoicesToBeEmailed;
		}
	}
  		
	/**
	 * Builds and stores a statement route transaction, already approved, from the entry. The stop,
	 * customer link, invoice and number 1 are set only when present. It returns null on any
	 * failure, so the caller skips it.
	 */
	public RouteTransaction createRouteTransactionStatementRelated(TransactionDTO transDTO) {
		try {
			RouteTransaction rt = new RouteTransaction();
			rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());
			rt.setRouteControl(new RouteControl(transDTO.getRouteID()));
			if (transDTO.getStopID() != null) {
				rt.setStop(new Stop(transDTO.getStopID()));
			}
			if (transDTO.getCustomerID() != null) {
				rt.setCustomerLink(new CustomerLink(transDTO.getCustomerID()));
			}
			rt.setRouteTransactionType(new RouteTransactionType(transDTO.getType()));
			if (transDTO.getInvoiceID()!=null) {
				rt.setInvoiceHeader(new InvoiceHeader(transDTO.getInvoiceID()));
			}
			if (transDTO.getLong1()!=null) {
				rt.setNumberValue1(transDTO.getLong1());
			}
			rt.setStringValue5(transDTO.getString5());
			// Approved at import with approver -1, and the approval time is the device creation
			// time rather than the import time.
			rt.setApprovalStatus(1);
			rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
			rt.setApprovedBySystemUserID(-1L);
			rt.setImportedTimestamp(new Timestamp(System.currentTimeMillis()));
			rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(transDTO.getCreationTimestamp()));
			rt.setApprovalTimestamp(ABSUtil.fromLongToTimestamp(transDTO.getCreationTimestamp()));
			rt.setMobileDevice(new MobileDevice(transDTO.getMobileUserDtoID()));
			rt.setSystemUserID(transDTO.getCreationSystemUserID());
			rt.setTimestamp(new Timestamp(System.currentTimeMillis()));
			rt.setProcessStatus(0);
			rt.setProcessErrorMessage(null);
			pdRouteTransaction.create(rt); 
			return rt;
		} catch (Exception ex) {
			writeError("Error occurred while creating RouteTransaction for transactiontype: " + transDTO.getType(), ex);
		}
		return null;
	}

	/**
	 * Stores a payment route transaction from a 752 entry, with number 1 from long1 and double 1
	 * from double1. It uses the same approval convention as statement transactions, and failures
	 * are logged only.
	 */
	public void createRouteTransactionApplyPayment(TransactionDTO transDTO) {
		try {
			RouteTransaction rt = new RouteTransaction();
			rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());
			rt.setRouteControl(new RouteControl(transDTO.getRouteID()));
			if (transDTO.getStopID() != null) {
				rt.setStop(new Stop(transDTO.getStopID()));
			}
			rt.setRouteTransactionType(new RouteTransactionType(transDTO.getType()));
			// Unlike the statement version, long1 and double1 are passed on without a null check.
			rt.setNumberValue1(transDTO.getLong1());
			rt.setDoubleValue1(transDTO.getDouble1());
			rt.setApprovalStatus(1);
			rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
			rt.setApprovedBySystemUserID(-1L);
			rt.setImportedTimestamp(new Timestamp(System.currentTimeMillis()));
			rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(transDTO.getCreationTimestamp()));
			rt.setApprovalTimestamp(ABSUtil.fromLongToTimestamp(transDTO.getCreationTimestamp()));
			rt.setMobileDevice(new MobileDevice(transDTO.getMobileUserDtoID()));
			rt.setSystemUserID(transDTO.getCreationSystemUserID());
			rt.setTimestamp(new Timestamp(System.currentTimeMillis()));
			rt.setProcessStatus(0);
			rt.setProcessErrorMessage(null);
			pdRouteTransaction.create(rt);
		} catch (Exception ex) {
			writeError("Error occurred while creating RouteTransaction for transactiontype: " + transDTO.getType(), ex);
		}
	}
}
