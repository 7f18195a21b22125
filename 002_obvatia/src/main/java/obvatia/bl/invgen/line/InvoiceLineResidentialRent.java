/*
 * Builds residential-rent invoice lines (line type 30) from client rent adjustments.
 * doGeneratePeriodicalLines checks that the type is defined and the PWBRENT module is active, then
 * calls createResidentialRentInvoiceLines. That method gets its data from
 * getClientRentAdjustments: a map keyed by a '*'-joined budget/product/size/finishing/BU string,
 * whose values map each client to quantities per year-week. For each key it loads product data,
 * resolves an inventory category and a price, and sums each client's weekly quantities into rent
 * records. Along the way it fills cost-center report and invoice budgets, then emits one product
 * invoice line per budget code with those records attached.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineClientRent;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.ClientInvoiceGenerator;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientRentAdjustment;
import obvatia.dal.pwb.IPDInventoryCategoryProduct;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring hand out a new instance per lookup, so per-invoice state in the
 * inherited fields is not shared between generators.
 */
@Service
@Scope("prototype")
public class InvoiceLineResidentialRent extends AbstractInvoiceLineGenerator {

	//Data Layer Properties
	IPDClientRentAdjustment pdClientRentAdjustment;

	IPDClient pdClient;

	IPDInventoryCategoryProduct pdInventoryCategoryProduct;

	/**
	 * The 30 passed up matches the line type this class checks with isInvoiceLineTypeDefined(30)
	 * and fetches from getInvoiceLineTypes().get(30).
	 */
	InvoiceLineResidentialRent() {
		super(30, 0);
	}

	protected void createResidentialRentInvoiceLines(ClientInvoiceGenerator clientInvoiceGenerator, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		//1.Get ClientRentAdjustments for PeriodInvoice
		HashMap clientRentAdjustmentLines = getClientRentAdjustments(invoiceHeader);

		//create InvoiceLineClientRent and instantiate/evaluate all necessary parameters
		if (clientRentAdjustmentLines != null && !clientRentAdjustmentLines.isEmpty()) {
			// Read per product activity below to choose a process business unit when the key
			// carries none.
			HashMap allProcessingBUPerActivity = new HashMap();
			boolean defaultBUisProcessBU = false;
			Iterator itBudgetPSFM = clientRentAdjustmentLines.keySet().iterator();
			String budget = "";
			// Declared outside the key loop, so a key with fewer than five tokens keeps the
			// previous key's values for the missing fields.
			long productID = -1, sizeID = -1, fmID = -1, residentialRentBuId = -1;
			CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
			CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);

			while (itBudgetPSFM.hasNext()) {
				String keyBudgetPSFM = (String) itBudgetPSFM.next();
				StringTokenizer st = new StringTokenizer(keyBudgetPSFM, "*");//budget*product*size*fm*processBU
				if (st.hasMoreTokens()) {
					budget = st.nextToken().trim();
				}
				if (st.hasMoreTokens()) {
					productID = Long.parseLong(st.nextToken());
				}
				if (st.hasMoreTokens()) {
					sizeID = Long.parseLong(st.nextToken());
				}
				if (st.hasMoreTokens()) {
					fmID = Long.parseLong(st.nextToken());
				}
				if (st.hasMoreTokens()) {
					residentialRentBuId = Long.parseLong(st.nextToken());
				}

				InventoryCategory ic = null;
				ArrayList invoiceLineClientRents = new ArrayList();
				HashMap costCenterReportLinesBudget = new HashMap();
				HashMap costCenterInvoiceLinesBudget = new HashMap();

				// -999 marks "no price found"; it stays so when findPrice returns null, and the
				// invoice amount is then left at 0.
				double price = -999;

				Product product = new Product(productID);
				SizeDefinition sizeDef = new SizeDefinition(sizeID);
				FinishingMethod fm = new FinishingMethod(fmID);
				iL_UtilityBean.loadProductFromList(product);
				iL_UtilityBean.loadSizeDefinitionFromList(sizeDef);
				iL_UtilityBean.loadFinishingMethodFromList(fm);
				invoiceEntities.getProductGroupFromList(product.getProductGroup());
				custInvGen.write_debugMessage(2, new StringBuilder("PROCESS ").append(product.getCode()).append(", ").append(sizeDef.getCode()).append(", ").append(fm.getCode()).toString());

				// Without a client generator the category is -1; in the no-client case it is
				// replaced per client inside the client loop.
				long clientCategoryID = clientInvoiceGenerator != null?clientInvoiceGenerator.getInvoiceParametersForClientDTO().getClientCategoryID():-1;
				boolean customerIsCappedClientInvoice = hasModule("CAPPEDCLIENTINVOICES") || hasModule("CLIENTCEILINGAMOUNT");
				//inventory category of the invoiced client
				if (invoiceHeader.getDocumentType() == 3 && invoiceEntities.getClient() != null && invoiceEntities.getClient().getBillingInfo().getInvoiceCategory().getInvoiceTo() == 2) {
					ic = iL_UtilityBean.getInventoryCategory(invoiceEntities.getAllInventoryCategory(), invoiceHeader, productID, clientCategoryID, customerIsCappedClientInvoice, 1);
				}
				// A category whose client-category invoiceTo is 0 drops this whole
				// product/size/finishing key from the invoice.
				if (ic != null && ic.getClientCategoryInventoryInvoiceTo() == 0) {
					continue;
				}

				GenericPrice gPrice = null;
				ResidentialRent rr = new ResidentialRent();
				rr.setCustomer(invoiceHeader.getCustomer());
				rr.setProduct(product);
				rr.setSizedefinition(sizeDef);
				rr.setFinishingMethod(fm);
				iL_UtilityBean.updateStrDescription(product, invoiceHeader.getCustomer().getLanguage(), invoiceEntities);

				//GETALLPROCESSBUPERACTIVITY
				ArrayList allProcessingBU = (ArrayList) allProcessingBUPerActivity.get(product.getProductGroup().getActivity());
				// A positive BU id from the key wins; otherwise the per-activity list decides, and
				// the first entry is taken whenever the list is non-empty.
				long processBU_ID = residentialRentBuId > 0 ? residentialRentBuId : defaultBUisProcessBU ? invoiceHeader.getCustomer().getDefaultBU().getID() : -1;
				if (processBU_ID == -1) {
					if (allProcessingBU.size() > 1) {
						processBU_ID = ((BusinessUnit) allProcessingBU.get(0)).getID();
					} else if (allProcessingBU.size() == 1) {
						processBU_ID = ((BusinessUnit) allProcessingBU.get(0)).getID();
					}
				}
				// The price is looked up for price type 106 on the rent record built above, valid
				// at the invoice end date.
				gPrice = pdPrices.findPrice(106, rr, invoiceHeader.getEndDate(), true);
				if (gPrice != null) {
					price = gPrice.getPrice();
				}

				HashMap qtyPerYearWeekForClientsPerPSFM = (HashMap) clientRentAdjustmentLines.get(keyBudgetPSFM);
				Iterator itClients = qtyPerYearWeekForClientsPerPSFM.keySet().iterator();
				while (itClients.hasNext()) {
					Client cl = (Client) itClients.next();
					//no specific client invoiced: resolve the inventory category per client
					if (invoiceEntities.getClient() == null) {
						if (cl instanceof ClientResident) {
							ClientResident cr = (ClientResident) cl;
							if (cr.getClientCategory() != null) {
								clientCategoryID = cr.getClientCategory().getID();
							}
						} else {
							clientCategoryID = -1L;
						}
						if (cl.getBillingInfo().getInvoiceCategory().getInvoiceTo() == 2) {
							ic = iL_UtilityBean.getInventoryCategory(invoiceEntities.getAllInventoryCategory(), invoiceHeader, productID, clientCategoryID, customerIsCappedClientInvoice, 1);
						}
						if (cl.getBillingInfo().getInvoiceCategory().getInvoiceTo() == 2 && ic != null && ic.getClientCategoryInventoryInvoiceTo() != 0) {
							continue;
						}
					}

					HashMap qtyPerYearWeek = (HashMap) qtyPerYearWeekForClientsPerPSFM.get(cl);
					// Clients without a distribution point get no rent record and add nothing to
					// the cost-center budgets.
					DistributionPoint dp = getClientDistributionPoint(cl.getID());
					if (dp == null) {
						continue;
					}
					CostCenter costCenter = dp.getCostCenter();
					double quantity = 0;
					// Year-week keys are encoded as year*100+week: 202314 gives year 2023, week
					// 14. Weeks {202301: 3, 202302: 5} give quantity 8 and two report rows.
					Iterator itYearWeek = qtyPerYearWeek.keySet().iterator();
					while (itYearWeek.hasNext()) {
						Long yearWeek = (Long) itYearWeek.next();
						quantity += (double) (Long) qtyPerYearWeek.get(yearWeek);
						// Report entries are kept per week; invoice entries below are accumulated
						// per cost center only. Both are grouped under the key's budget code.
						ccrp.insertOrUpdateCostCenterReportBudget(costCenterReportLinesBudget, costCenter, (int) (yearWeek / 100), (int) (yearWeek % 100), (Long) qtyPerYearWeek.get(yearWeek), budget);
						ccil.insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesBudget, costCenter, (Long) qtyPerYearWeek.get(yearWeek), false, budget);
					}

					InvoiceLineClientRent clr = new InvoiceLineClientRent();
					clr.setClient(cl);
					clr.setQuantity(quantity);
					invoiceLineClientRents.add(clr);
				}

				// One invoice line is produced per budget code found in the report map. The
				// invoice-budget list for that same code is fetched alongside it.
				if (costCenterReportLinesBudget != null && costCenterReportLinesBudget.size() > 0) {
					Iterator itCostCenterReportLinesPerBudget = costCenterReportLinesBudget.keySet().iterator();
					while (itCostCenterReportLinesPerBudget.hasNext()) {
						String budgetCode = (String) itCostCenterReportLinesPerBudget.next();
						ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesBudget.get(budgetCode);
						ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesBudget.get(budgetCode);
						// Processing uses two more decimals than the currency's invoice amount
						// decimals, leaving final rounding to later stages.
						double billQuantity = ccrp.processCostCenterReport(costCenterReportLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true, 1, 1);

						double notRoundedAmount = 0;
						if (price != -999) {
							notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1, 1);
						}

						// Billed quantity and unrounded amount come from the cost-center
						// processing above. The process BU is the one chosen for this key.
						InvoiceLineProduct invLine = createProductInvoiceLine(custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(30), invoiceHeader,
								product, sizeDef, fm, "", "", 0, 0, price, 0, billQuantity, 0, 0, notRoundedAmount, processBU_ID, 0, budgetCode, null, 0, 0);

						if (ic != null) {
							invLine.setInventoryCategoryID(ic.getID());
							invLine.setInventoryCategoryCode(ic.getCategoryCode());
						}

						//attach cost center and client rent lines
						invLine.setAllCostCenterReportLines(costCenterReportLines);
						invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
						// The same client rent list is attached to every budget line of this key.
						invLine.setAllInvoiceLineClientRents(invoiceLineClientRents);
					}
				}

			} /*per PSFM*/
		}
	}

	/**
	 * Returns null when neither branch applies; the caller then creates no lines. The first branch
	 * queries by client (customer id -1), the second by customer (client id -1).
	 */
	private HashMap getClientRentAdjustments(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		HashMap clientRentAdjustmentLines = null;
		//CLIENT RENT ADJUSMENTS
		if (invoiceEntities.getClient() != null && invoiceHeader.getCustomer().getCustomerResidentialSettings() != null && invoiceHeader.getCustomer().getCustomerResidentialSettings().getRentForClients() == 1 && invoiceEntities.getClient().getBillingInfo().getInvoiceCategory().getInvoiceTo() != 0) {
			// For invoice type 4 the period instead starts the day after the client's last rent
			// date. The query runs only if that date is still before the invoice end date.
			Date lastClientRentdate = invoiceHeader.getStartDate();
			if (invoiceHeader.getInvoiceType() == 4) {
				lastClientRentdate = ABSUtil.getDatePlusDays(pdClient.getLastClientRentdate(invoiceEntities.getClient().getID()), 1);
			}
			if (ABSUtil.compareSQLDates(lastClientRentdate, invoiceHeader.getEndDate()) < 0) {
				clientRentAdjustmentLines = pdClientRentAdjustment.getClientRentAdjustmentsForInvoicePerPSFMYearWeek(-1, invoiceEntities.getClient().getID(), invoiceHeader.getStartDate(), invoiceHeader.getEndDate(), invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate());
				//empty check is in createResidentialRentInvoiceLines
			}
		} else if (invoiceEntities.getClient() == null) {
			clientRentAdjustmentLines = pdClientRentAdjustment.getClientRentAdjustmentsForInvoicePerPSFMYearWeek(invoiceHeader.getCustomer().getID(), -1, invoiceHeader.getStartDate(), invoiceHeader.getEndDate(), invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate());
		}
		return clientRentAdjustmentLines;
	}

	/**
	 * Leaves without any line when line type 30 is not defined or the PWBRENT module is absent.
	 */
	public void doGeneratePeriodicalLines(ClientInvoiceGenerator clientInvoiceGenerator, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!isInvoiceLineTypeDefined(30) || !custInvGen.hasModule("PWBRENT")) {
			return;
		}
		custInvGen.write_debugMessage(1, "Create RESIDENTIAL RENT Invoice Lines");
		createResidentialRentInvoiceLines(clientInvoiceGenerator, invoiceHeader);
	}
}
