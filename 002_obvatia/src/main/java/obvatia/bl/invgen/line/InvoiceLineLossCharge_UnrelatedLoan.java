/*
 * Creates loss-charge product invoice lines (line type 9) for the customer's unrelated loans
 * collected as of the invoice date. For each loan it loads product and size descriptions, takes
 * the product's first finishing method, builds a temporary product-list entry to look up a price,
 * and creates a product line that is marked as extended once the loan has been out for at least
 * the configured warning number of weeks. Each line gets a remark, a sub type, weeks-to-go and the
 * next line number, and is then appended to the header's invoice lines. Loans whose product has no
 * finishing method, or whose data fails the line check, produce no line.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.product.FinishingMethod;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineLossCharge_UnrelatedLoan extends AbstractInvoiceLineGenerator {
	IPDUnrelatedLoan pdUnrelatedLoan;

	InvoiceLineLossCharge_UnrelatedLoan() {
		super(9, 1);
	}

	@Override
	public void doGenerateDirectLines(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Lines are built when type 9 is defined and the buyout module is absent, or the customer
		// has no extra info, or that extra info allows buyout charges.
		if (isInvoiceLineTypeDefined(9)) {
			// without the buyout module, or when the customer allows buyout charges
			if (!settingsAndModules.hasModule("MERCHANDISEBUYOUTCHARGE")
					|| invoiceHeader.getCustomer().getCustomerExtraInfo() == null 
					|| invoiceHeader.getCustomer().getCustomerExtraInfo().isMerchandiseBuyoutCharge()) {
				Customer customer = invoiceHeader.getCustomer();
				ArrayList unrelatedLoans = pdUnrelatedLoan.getCollectionForLossCharges(customer.getID(), 
						invoiceHeader.getInvoiceDate());
					
				if (unrelatedLoans != null && unrelatedLoans.size() != 0) {
					Iterator itLoans;
					UnrelatedLoan ul;
					TaxGroup taxGroup;
					InvoiceLineProduct lossInvoiceLine;
					// Price lists are fetched once, before the loop, and reused for every loan.
					ArrayList priceLists = pdPrices.getAllActivePriceLists(customer, 3,
							invoiceHeader.getInvoiceDate(), true);
					GenericPrice gPrice;
					ProductListPerCustomer dummyPlpc;
					ArrayList prodFinMeths;
					ArrayList specialCharges = null;
					HashMap<SpecialCharge, Double> custSpecChargeAmounts = null;
					int noOfWeeks;
					boolean extend;
					int replaceLineNumber;
					// The warning threshold in weeks is read once and drives both the extend flag
					// and the remark.
					int weeksWarnLossCharge = settingsAndModules.getWeeksWarnLossCharge();
					/*
					 * Finishing methods are only related to the product. So one price for all finishing methods!
					 * we take the first available finishing method */
					FinishingMethod fm;
					itLoans = unrelatedLoans.iterator();
					while (itLoans.hasNext()) {
						ul = (UnrelatedLoan) itLoans.next();
						invoiceEntities.getProductFromList(ul.getProduct());
						iL_UtilityBean.updateStrDescription(ul.getProduct(), customer.getLanguage(), invoiceEntities);
						invoiceEntities.getSizeDefinitionFromList(ul.getSizeDefinition());
						iL_UtilityBean.updateStrDescription(ul.getSizeDefinition(), customer.getLanguage(), invoiceEntities);
						prodFinMeths = pdProductFinishingMethod.loadAll(ul.getProduct().getID());
						// Without a finishing method, prodFinMeths.get(0) below would fail, so the
						// loan is logged and skipped.
						if (prodFinMeths == null || prodFinMeths.size() == 0) {
							custInvGen.write_warningLOG("\t\tCustomer " + customer.getNumber() + ": "
									+ "Product " + ul.getProduct().getCode() + " without finishing methods");
							continue;
						}
						
						custInvGen.write_debugMessage(3, "Process loan " + ul.getProduct().getCode() + ", "
								+ ul.getSizeDefinition().getCode());
						
						taxGroup = iL_UtilityBean.getTaxGroup(custInvGen, invoiceEntities, customer, 2, ul.getProduct().getID());

						// replaceLineNumber stays 0 for every loan, so the data check below runs
						// for every loan whether or not it is extended.
						replaceLineNumber = 0;
							
								// build a product list entry for the loan to look up its price
								dummyPlpc = new ProductListPerCustomer();
								dummyPlpc.setCustomer(customer);
								dummyPlpc.setProduct(ul.getProduct());
								dummyPlpc.setSizeDefinition(ul.getSizeDefinition());
								fm = (FinishingMethod) prodFinMeths.get(0);
								invoiceEntities.getFinishingMethodFromList(fm);
								iL_UtilityBean.updateStrDescription(fm, customer.getLanguage(), invoiceEntities);
								dummyPlpc.setFinishingMethod(fm);
								dummyPlpc.setBillingMethod(1);

								// find the first priceList with at least one loss charge
								gPrice = pdPrices.findPrice(3, priceLists, dummyPlpc, invoiceHeader.getInvoiceDate());
	
								// Integer division truncates partial weeks: 20 days between start
								// and invoice date gives 2 weeks, so with a threshold of 4, extend
								// is false.
								noOfWeeks = ABSUtil.getNoDaysInBetween(ul.getStartDate(), invoiceHeader.getInvoiceDate()) / 7;
								extend = (noOfWeeks >= weeksWarnLossCharge ? true : false);
	
								// When no price is found, -999 is passed to the check. A failed
								// check skips the loan without creating a line.
								if (replaceLineNumber == 0 || extend) {
									// only check data when new invoiceLine has to be created
									if (!iL_UtilityBean.checkInvoiceLineData(custInvGen, dummyPlpc.getProduct(), dummyPlpc.getSizeDefinition(), 
											dummyPlpc.getFinishingMethod(), (gPrice == null ? -999 : gPrice.getPrice()), 
											ul.getDeliveredQty(), "Loss charges", customer.getNumber()))
										// mistakes were made concerning the data set up...
										continue;
								}
								// Special charge amounts are looked up again for every loan, using
								// the customer and the invoice date.
								custSpecChargeAmounts = (HashMap) invoiceEntities.getCustSpecChargeAmounts(customer, invoiceHeader.getInvoiceDate());
								lossInvoiceLine = createProductInvoiceLineUS(
										invoiceEntities.getInvoiceLineTypes().get(9), 
										invoiceHeader,
										dummyPlpc.getProduct(),
										dummyPlpc.getSizeDefinition(),
										dummyPlpc.getFinishingMethod(),
										null,
										null,
										9,
										0, // replaceType
										(gPrice == null ? -999d : gPrice.getPrice()),
										0d,
										0d,
										ul.getDeliveredQty(), 
										ul.getDeliveredQty(), 
										// extend invoice line?
										extend,
										taxGroup,
										null, // compensationReport
										PersistentObject.union(specialCharges,
											(ArrayList) invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(9)),
										custSpecChargeAmounts,
										(gPrice == null ? -999d : gPrice.getPrice()),
										true, // related to invoiceHeader?
										dummyPlpc.getProcessBU_ID(),
										null, // postProcessing
										false // create zero billing category?
										);
								// At or past the threshold the remark reports unreturned
								// merchandise; otherwise it counts down, e.g. threshold 4 and 1
								// week gives "3" weeks left.
								if (noOfWeeks >= weeksWarnLossCharge)
									lossInvoiceLine.setRemark(res.getString("msgUnreturnedMerch"));
									
								else
									lossInvoiceLine.setRemark(res.getString("msgLossChargesBilledIn") + " " + (weeksWarnLossCharge-noOfWeeks) + " " + res.getString("msgWeeks"));
								// Sub type is 0 when the product's type of merchandise is 1, and 1
								// for any other value.
								lossInvoiceLine.setInvoiceLineSubType(ul.getProduct().getTypeOfMerchandise() == 1 ? 0 : 1);
								// Clamped at zero, so a loan out 6 weeks with threshold 4 stores 0
								// rather than -2.
								lossInvoiceLine.setLossWeeksToGo(Math.max(weeksWarnLossCharge - noOfWeeks, 0));
								lossInvoiceLine.setParentInvoiceLineType(invoiceEntities.getInvoiceLineTypes().get(1));
								lossInvoiceLine.setDelayedEvenExchange(0);
								lossInvoiceLine.setRelatedProduct(2);
								// The shared counter is incremented on each call, so every
								// appended line gets the next number.
								lossInvoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		
								invoiceHeader.getInvoiceLines().add(lossInvoiceLine);
					}
				}
			}
		}
	}
}
