/*
 * Builds wash invoice lines for one customer product entry (PLPC). It makes one line per matching
 * delivery scan, so each line can carry its wearer, and then one remainder line for quantity that
 * no scan covered. doGenerate first works out the quantity to bill from per-PLPC delivered
 * amounts. It then uses up the shared wash scan list held by custInvGen, removing each scan it
 * bills and handing the shortened list back through reduceDataToProcess, so later calls see only
 * unbilled scans. The checkCOG argument picks the pass: 0 takes all scans, 1 only scans without
 * the charge-washing flag, and 2 only flagged scans, billed from the COG amount.
 */
package obvatia.bl.invgen.line.wash;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator_PLPCbased;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.DeliveryScan;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring create a new instance on each request for this bean.
 */
@Service
@Scope("prototype")

public class InvoiceLineWashPerWearer extends AbstractInvoiceLineGenerator
{

	InvoiceLineWashPerWearer()
	{
		// Line type 2 is the value checked with isInvoiceLineTypeDefined and used to look up the
		// line type for every line created below.
		super(2, 0);
	}

	public void doGenerate(ProductListPerCustomer plpc,
			InvoiceHeader invoiceHeader, HashMap<AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS, Double> deliveredAmounts,
			ArrayList deliveryNotes, int checkCOG, double price,
			double discount, TaxGroup taxGroup,
			HashMap<SpecialCharge, Double> custSpecChargeAmounts, ArrayList specialCharges)
			throws ServerArchipelException
	{

		// Nothing is generated unless wash line type 2 is configured for this customer invoice.
		if (!custInvGen.isInvoiceLineTypeDefined(2))
			return;

		ArrayList<DeliveryScan> deliveryScansForWash = (ArrayList<DeliveryScan>) custInvGen.getInitialCollection(CustomerCollection.DELIVERYSCAN_FOR_WASH);
		Customer customer = invoiceHeader.getCustomer();

	// delivered amounts are calculated per PLPC
		
		deliveredAmounts = invoiceEntities.getCalculatedAmounts_perPLPC(
				custInvGen, deliveryNotes, plpc);
		// The deliveredAmounts map passed in has just been replaced by the per-PLPC result, so
		// whatever the caller supplied is not read.
		double deliveredAmount = deliveredAmounts.get(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.DELIVEREDAMOUNT).doubleValue();
		double deliveredAmountCOG = deliveredAmounts.get(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.DELIVEREDAMOUNTCOG).doubleValue();
		double amountToMinus = deliveredAmounts.get(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.AMOUNTTOMINUS).doubleValue();
		
		// Outside BM4 bill-on-billing-day mode, extend is true when the delivery-days setting is
		// on, and otherwise only for customers with payment method 1. In that mode it follows
		// whether the PLPC bills on the invoice date, and a false value zeroes the billed quantity
		// of every line.
		boolean extend = (!settingsAndModules.isBM4AndSSBm4BillOnBDayOnly(plpc.getBillingMethod()))?
				(settingsAndModules.isDeliveryDaysUS() ?true: customer.getPaymentMethod() == 1) :
				plpc.isBilledOnDate(invoiceHeader.getInvoiceDate());
		// The ternary binds looser than the minus, so for checkCOG 0 or 1 this is deliveredAmount
		// minus amountToMinus: 10 and 3 give 7. The int cast drops any fraction.
		int billedQty = (int) (checkCOG==2? deliveredAmountCOG : deliveredAmount - amountToMinus);
		
		// In BM4 billing-day mode, on a billing day, quantities already delivered for this garment
		// wash are added, with the last argument true only when checkCOG is 1.
		if(plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) &&
				settingsAndModules.isBM4AndSSBm4BillOnBDayOnly(plpc.getBillingMethod())){
			billedQty += pdInvoiceLine.sumOfDeliveredQtysForGarmentWash(invoiceHeader.getCustomer().getID(),
																  plpc.getProduct().getID(),
																  plpc.getSizeDefinition().getID(),
																  plpc.getFinishingMethod().getID(),
																  invoiceHeader.getInvoiceDate(), checkCOG == 1);
		}
		// In BM4 billing-day mode nothing is billed on a non-billing day; in any other mode the
		// quantity stays as computed.
		billedQty = (!settingsAndModules.isBM4AndSSBm4BillOnBDayOnly(plpc.getBillingMethod()))?
				billedQty : (plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))? billedQty : 0;

		if (deliveryScansForWash != null && deliveryScansForWash.size() != 0)
		{
			// Merging happens only when checkCOG is 0, because the other passes select scans by
			// the charge-washing flag below and a merge would mix the two kinds.
			if (checkCOG == 0)
			{
				// merge consecutive scans of the same item and wearer that differ only in the charge-washing flag
				Iterator iter = deliveryScansForWash.iterator();
				DeliveryScan prevDS = null;
				while (iter.hasNext())
				{
					DeliveryScan currentDS = (DeliveryScan) iter.next();
					if (iL_UtilityBean.lineBelongToPLPC(plpc, new Product(currentDS.getProductLink().getID()),
									new SizeDefinition(currentDS.getSizeDefinitionLink().getID()),
									new FinishingMethod(currentDS.getFinishingMethod().getID())))
					{
						// prevDS is replaced only after a merge resets it, so later matching scans
						// are all compared with that same earlier scan until one merges. The
						// merged scan keeps prevDS's flag and the summed pieces: 2 and 3 pieces
						// become one scan of 5.
						if (prevDS != null
								&& prevDS.getProductLink().getID() == currentDS.getProductLink().getID()
								&& prevDS.getSizeDefinitionLink().getID() == currentDS.getSizeDefinitionLink().getID()
								&& prevDS.getFinishingMethod().getID() == currentDS.getFinishingMethod().getID()
								&& prevDS.getWearerEmploymentLink().getID() == currentDS.getWearerEmploymentLink().getID()
								&& prevDS.isChargeWashing() != currentDS.isChargeWashing())
						{
							prevDS.setTotalNumberOfPieces(currentDS.getTotalNumberOfPieces() + prevDS.getTotalNumberOfPieces());
							// Iterator.remove deletes from the list itself, so the merged-away
							// scan is gone from the collection stored back by reduceDataToProcess.
							iter.remove();
							
							prevDS = null;
							continue;
						}
						if (prevDS == null)
							prevDS = currentDS;
					}
				}
				custInvGen.reduceDataToProcess(CustomerCollection.DELIVERYSCAN_FOR_WASH, deliveryScansForWash);
			}
			
			// A negative quantity, as when amountToMinus exceeds the delivered amount, is treated
			// as nothing to bill.
			if (billedQty < 0)
				billedQty = 0;

			Iterator deliveryScanIterator = deliveryScansForWash.iterator();
			DeliveryScan deliveryScan = null;
	
			// Scans are billed while quantity remains. In BM4 billing-day mode the loop walks
			// every scan whatever billedQty is, since billedQty can be zero there.
			while (deliveryScanIterator.hasNext() &&
					(billedQty > 0 || 
							 settingsAndModules.isBM4AndSSBm4BillOnBDayOnly(plpc.getBillingMethod()))) 
			{
				deliveryScan = (DeliveryScan) deliveryScanIterator.next();
				// A scan qualifies if it belongs to this PLPC and its charge-washing flag suits
				// the pass: not set for checkCOG 1, set for 2, either for 0.
				if (iL_UtilityBean.lineBelongToPLPC(plpc, new Product(deliveryScan.getProductLink().getID()),
								new SizeDefinition(deliveryScan.getSizeDefinitionLink().getID()),
								new FinishingMethod(deliveryScan.getFinishingMethod().getID()))
								&& ((checkCOG == 1 && !deliveryScan.isChargeWashing())
										|| (checkCOG == 2 && deliveryScan.isChargeWashing()) 
										||  checkCOG == 0))					
				{
					int billTotalQuantity = deliveryScan.getTotalNumberOfPieces();

					// In BM4 billing-day mode the same earlier-delivery sum is added, but keyed by
					// the scan's own size and finishing method.
					if(plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) &&
							settingsAndModules.isBM4AndSSBm4BillOnBDayOnly(plpc.getBillingMethod())){
						
						billTotalQuantity += pdInvoiceLine.sumOfDeliveredQtysForGarmentWash(invoiceHeader.getCustomer().getID(),
															  plpc.getProduct().getID(),
															  deliveryScan.getSizeDefinitionLink().getSizeDefinition().getID(),
															  deliveryScan.getFinishingMethod().getID(),
															  invoiceHeader.getInvoiceDate(), checkCOG == 1);
					}
					
					// Delivered quantity and size come from the scan; product and finishing method
					// come from the PLPC. The billed quantity is the scan's pieces, or in BM4 mode
					// billTotalQuantity when extend holds and 0 otherwise.
					InvoiceLineProduct washInvoiceLine =
							createProductInvoiceLineUS(invoiceEntities.getInvoiceLineTypes().get(2),
															invoiceHeader,
															plpc.getProduct(),
															deliveryScan.getSizeDefinitionLink().getSizeDefinition(),
															plpc.getFinishingMethod(),
															plpc.getCustomCode(),
															plpc.getCustomDescription(),
															plpc.getBillingMethod(),
															plpc.getSoilCountMethod(),
															price,
															discount,
															deliveryScan.getTotalNumberOfPieces(),
															(!settingsAndModules.isBM4AndSSBm4BillOnBDayOnly(plpc.getBillingMethod()))?
																	deliveryScan.getTotalNumberOfPieces() :
																	(extend? billTotalQuantity : 0),
															0,
															extend,
															taxGroup,
															null,
															PersistentObject.union(specialCharges, (ArrayList) invoiceEntities.getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer()).get(2)),
															custSpecChargeAmounts,
															plpc.getCurrentPriceValue(3), true,
															plpc.getProcessBU_ID(),
															plpc,
															false);

					// Subtype 1 is set first and overwritten with 15 in the checkCOG 2 pass.
					washInvoiceLine.setInvoiceLineSubType(1L);
					if (checkCOG == 2)
						washInvoiceLine.setInvoiceLineSubType(15L);
					washInvoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
					washInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
					// A scan without a wearer link still produces a line, just with no wearer
					// attached.
					if (deliveryScan.getWearerEmploymentLink() != null)
					{
						washInvoiceLine.setWearerEmployment(new WearerEmployment(deliveryScan.getWearerEmploymentLink().getID()));
						pdWearerEmploymentLink.loadRelatedInfoForInvoice(washInvoiceLine.getWearerEmployment());
					}
					invoiceHeader.getInvoiceLines().add(washInvoiceLine);
					custInvGen.write_debugMessage(6,
							"DeliveryScans:  ,Wearer=" + (washInvoiceLine.getWearerEmployment() != null ? washInvoiceLine.getWearerEmployment().getWearer().getWearerNumber() : "") + " ,Quantity="
									+ deliveryScan.getTotalNumberOfPieces());

					// Both running totals shrink by what this line billed and stop at zero: a
					// billedQty of 7 after a 3-piece scan becomes 4. What is left feeds the
					// remainder line.
					billedQty -= billTotalQuantity;
					if (billedQty < 0)
						billedQty = 0;
					deliveredAmountCOG -= billTotalQuantity;
					if (deliveredAmountCOG < 0)
						deliveredAmountCOG = 0;

					// Removing the billed scan and storing the list back keeps a later pass or
					// PLPC from billing it again.
					deliveryScanIterator.remove();
				}
			}

			custInvGen.reduceDataToProcess(CustomerCollection.DELIVERYSCAN_FOR_WASH, deliveryScansForWash);
		}

		// Quantity not matched by scans is billed once, at the PLPC size with no wearer, with the
		// delivered quantity taken from what remains of deliveredAmountCOG. For billedQty 7 and
		// scans of 3 and 2, this line bills 2. Unlike scan lines, a subtype is set here only in
		// the COG pass.
		if ( billedQty > 0)
		{
						
		 	InvoiceLineProduct washInvoiceLine =
		 		createProductInvoiceLineUS(invoiceEntities.getInvoiceLineTypes().get(2),
									invoiceHeader,
									plpc.getProduct(),									
									plpc.getSizeDefinition(),
									plpc.getFinishingMethod(),
									plpc.getCustomCode(),
									plpc.getCustomDescription(),
									plpc.getBillingMethod(),
									plpc.getSoilCountMethod(),
									price,
									discount,
									deliveredAmountCOG,
									(!settingsAndModules.isBM4AndSSBm4BillOnBDayOnly(plpc.getBillingMethod()))?
											billedQty :
											(extend? billedQty : 0),
									0,
									extend,
									taxGroup,
									null,
									PersistentObject.union(specialCharges, (ArrayList) invoiceEntities.getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer()).get(2)),
									custSpecChargeAmounts,
									plpc.getCurrentPriceValue(3), true,
									plpc.getProcessBU_ID(),
									plpc,
									false								
								);
			washInvoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
			washInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
			
			if (checkCOG == 2)			
				washInvoiceLine.setInvoiceLineSubType(15L);			
			
			invoiceHeader.getInvoiceLines().add(washInvoiceLine);
			
		} // if billedQty > 0
		
	}

	/**
	 * Empty: this generator creates lines only through doGenerate.
	 */
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoices)
			throws ServerArchipelException
	{
		
	}

}
