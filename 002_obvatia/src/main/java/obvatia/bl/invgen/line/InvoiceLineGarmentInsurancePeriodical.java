/*
 * Builds the garment insurance lines of a periodical invoice from the customer's items in
 * circulation. doGeneratePeriodicalLines checks the selection, the line type and the customer
 * setting, then a per-week rule, and calls either the per-customer or the per-product builder
 * depending on the customer's insurance price type. The per-customer builder folds all items into
 * a single line without a product. The per-product builder first groups items through
 * getDummyPLPCsForInsurance and bills each group in two passes, removing billed items from the
 * shared item list as it goes. Quantities and amounts are spread over cost centers, and over
 * processing business units when the product group's activity has more than one.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.DTOSQItemsInCirculation;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.rent.InvoiceLineRentInvoiceEntities;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineGarmentInsurancePeriodical extends AbstractInvoiceLineGenerator
{

	/**
	 * Read once when the prototype-scoped instance is built; value 1 bills total circulating
	 * inventory and any other value bills maximum inventory, in all three billing loops below.
	 */
	protected int invoiceInsuranceMethod = settingsAndModules.getInvoiceInsuranceMethod();


	InvoiceLineGarmentInsurancePeriodical()
	{
		super(11, 0);
	}//constructor

	/**
	 * Runs only when the global selection is 0 or 2, line type 11 is defined and the customer's
	 * garment insurance is nonzero. In US delivery-day mode it bills only on the first billed
	 * linen day of the week; otherwise it bills only when no other generated invoice exists for
	 * the invoice date's week. Insurance price type 0 bills per customer and 1 per product; any
	 * other value creates no line.
	 */
	public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException
	{

		InvoiceParametersForPeriodicalInvoiceDTO globalParam = (InvoiceParametersForPeriodicalInvoiceDTO) custInvGen.getGlobalParam();

		boolean includeOther = (globalParam.getPwbSelection() == 0 || globalParam.getPwbSelection() == 2);

		if (!includeOther || !isInvoiceLineTypeDefined(11))
			return;

		Customer customer = invoiceHeader.getCustomer();

		if (customer.getGarmentInsurance() == 0)
			return;


		boolean createInsurace = true;

		//a. check delivery days if USA mode
		//b. check if another invoice already exists for the selected week if NOT USA mode

		ArrayList sqSubTypesRegularOrCombined = new ArrayList();
		sqSubTypesRegularOrCombined.add(0);
		sqSubTypesRegularOrCombined.add(2);


		// A fresh entities bean is attached to the per-customer parameters taken from custInvGen
		// before the item collection is read.
		InvoiceLineRentInvoiceEntities iLR_InvoiceEntities = Main.getBean(InvoiceLineRentInvoiceEntities.class);

		InvoiceParametersForCustomerDTO param = custInvGen.getParam();
		param.setiLR_InvoiceEntities(iLR_InvoiceEntities);

		// The per-product path removes matched entries from this list in place, so after it runs
		// the list holds only items no group matched.
		ArrayList<DTOSQItemsInCirculation> sqItemLines = (ArrayList<DTOSQItemsInCirculation>) custInvGen.getInitialCollection(CustomerCollection.SQITEMSOTHERS);



		// The two delivery-day lists are loaded onto the customer before the first-of-week test,
		// which is given the customer.
		if (settingsAndModules.isDeliveryDaysUS())
		{
			//Get customer's Delivery Days
			customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 2));
			customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 1));

			// Insurance is created only when the invoice date is the customer's first billed linen
			// date of its week.
			createInsurace = utilityBean.isFirstOfWeekBilledLinenOnDate(invoiceHeader.getInvoiceDate(), customer);
			custInvGen.write_debugMessage(6, "Customer GARMENT DELIVERY DAYS=" + customer.getGarmentDeliveryDays());
			custInvGen.write_debugMessage(6, "Customer LINNEN DELIVERY DAYS=" + customer.getLinenDeliveryDays());
			custInvGen.write_debugMessage(6, "Customer isFirstOfWeekBilledLinen On InvoiceDate=" + createInsurace);
			if (!createInsurace)
				custInvGen.write_debugMessage(2, "Customer " + customer.getNumber() + " has no linnen billing date on invoice Date " + ", insurance line(s) not created!");
		}//if - else
		else
		{

			// The value -1 stands for no other invoice; any returned number greater than -1 blocks
			// the insurance lines.
			long existingIHNr = -1;
			// The overload that takes activities is used only when the customer's activities are
			// loaded; both search the Monday-to-Sunday-style week bounds that ABSUtil derives from
			// the invoice date.
			if (invoiceHeader.getCustomer().getAllCustomerActivities() != null)
				existingIHNr = pdInvoiceHeader.existsGeneratedInvoice(customer.getID(), session.getCurrentBusinessUnit().getID(), ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate()), ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate()), customer.getAllCustomerActivities());
			else
				existingIHNr = pdInvoiceHeader.existsGeneratedInvoice(customer.getID(), session.getCurrentBusinessUnit().getID(), ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate()), ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate()));

			boolean existsAnotherInvoice = (existingIHNr > -1);
			if (existsAnotherInvoice)
				custInvGen.write_debugMessage(2, "Another invoice ( " + existingIHNr + ") found the invoice week for customer " + customer.getNumber() + ", insurance line(s) not created!");

			createInsurace = !existsAnotherInvoice;
		}//else


		if (!createInsurace)
			return;

		// The two branches are exclusive, and a price type other than 0 or 1 falls through with no
		// line created.
		if (customer.getInsurancePriceType() == 0)
		{
			createINSURANCEInvoiceLines_PricePerCustomer(invoiceHeader, sqItemLines);
		}//PER CUSTOMER
		else if (customer.getInsurancePriceType() == 1)
		{
			createINSURANCEInvoiceLines_PricePerProduct(invoiceHeader, sqItemLines);
		}//PER PRODUCT

	}//doGeneratePeriodicalLines(InvoiceHeader invoiceHeader)


	/**
	 * Sums every item into one line priced with the customer's insurance price valid on the header
	 * end date. When no price exists, -999 marks the price as missing and the amount stays 0 while
	 * the quantity is still billed. A null or empty item list creates nothing.
	 */
	protected void createINSURANCEInvoiceLines_PricePerCustomer(InvoiceHeader invoiceHeader, ArrayList sqItemLines) throws ServerArchipelException
	{
		if (sqItemLines == null || sqItemLines.size() == 0)
			return;

		custInvGen.write_debugMessage(2, "Create insurance lines defined on customer level");

		IPOPrice poPrice = pdCustomerInsurancePrice.getActualPrice(invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate());
		double price = (poPrice == null) ? -999 : poPrice.getPrice();
		double billQty = 0, crtBilledQty = 0;
		InvoiceLine invLine = null;

		custInvGen.write_debugMessage(2, "InvoiceInsuranceMethod=" + invoiceInsuranceMethod + ", Price=" + price);

		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		for (Iterator it = sqItemLines.iterator(); it.hasNext();)
		{
			// Each item bills its inventory minus its customer-owned count; with method 1, a total
			// of 120 and 20 owned gives 100.
			DTOSQItemsInCirculation sqic = (DTOSQItemsInCirculation) it.next();

			// method 1 bills the total items in circulation, otherwise the maximum inventory
			crtBilledQty = (invoiceInsuranceMethod == 1 ? sqic.getTotalCircInv() : sqic.getMaxInv()) - sqic.getCogCircInv();

			custInvGen.write_debugMessage(5, "ProductID" + sqic.getProductID() + ", sizeDefID=" + sqic.getSizeDefID() + ", finMethID=" + sqic.getFinishingMethodID() + ", QTY=" + crtBilledQty + ", YEAR=" + sqic.getStatusQuoHeader().getYear() + ", WEEK=" + sqic.getStatusQuoHeader().getWeek());
			// The report breakdown is kept per cost center and status-quo year and week, while the
			// invoice breakdown is kept per cost center only.
			ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, new CostCenter(sqic.getCostCenterID()), sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtBilledQty);
			ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, new CostCenter(sqic.getCostCenterID()), crtBilledQty);
			billQty = billQty + crtBilledQty;
		}//for

		// Only a net quantity of exactly zero skips the line; a negative total still produces one.
		if (billQty != 0)
		{
			String description = getInvLineDescription(invoiceEntities.getInvoiceLineTypes().get(11), invoiceHeader.getCustomer().getLanguage(), custInvGen.getInvoiceEntities().getPlantLanguage());


			//get the type and subType
			InfoForInsuranceLineDTO infoForInsuranceLine = iL_UtilityBean.getInfoForInsurance(invoiceEntities, custInvGen, invoiceHeader.getCustomer().getLanguage(), invoiceHeader.getCustomer().getGarmentInsurance(), 0);
			// The subtype comes from the customer's garment insurance setting, and its description
			// text is appended to the line type description.
			int invLineSubType = Integer.valueOf(infoForInsuranceLine.getInvLineSubType());

			description = description + infoForInsuranceLine.getDescription();


			// Subtype 0 replaces the whole description, appended text included.
			if (invLineSubType == 0)
			{
				description = "Insurance unknown !!!";
			}//if


			double notRoundAmount = 0;
			if (price != -999)
				notRoundAmount = billQty * price;
			custInvGen.write_debugMessage(5, "notRoundAmount=" + notRoundAmount);

			// The quantity summed in the loop is replaced by the total that the cost-center report
			// returns, computed with factor 1 and the currency's decimals plus two, for example 4
			// decimals for a 2-decimal currency.
			billQty = ccrp.processCostCenterReport(costCenterReportLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);
			double notRoundedAmount = 0;
			// The amount comes from the cost-center invoice lines only when a price was found;
			// with -999 it stays 0.
			if (price != -999)
				notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1, 1);

			// Product, size and finishing method are null because this line covers all items, and
			// it is booked on the customer's default business unit.
			invLine = createProductInvoiceLine(invoiceEntities.getInvoiceLineTypes().get(11), invoiceHeader, null, null, null, null, description, 0, 0, price, 0, billQty, 0, 0, notRoundedAmount, invoiceHeader.getCustomer().getDefaultBU().getID(), 0, "", null, 0, 0);
			// Subtype and price are set after creation, on top of what createProductInvoiceLine
			// was given.
			invLine.setInvoiceLineSubType(invLineSubType);
			invLine.setPrice(price);
			//-------
			invLine.setAllCostCenterReportLines(costCenterReportLines);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);

			//-------
		}//if
	}//createINSURANCEInvoiceLines_PricePerCustomer


	/**
	 * Creates one line per group built by getDummyPLPCsForInsurance. The first pass handles groups
	 * with a concrete size and matches items on product, size and finishing method. The second
	 * pass handles groups sized "*" and matches on product and finishing method only. Because
	 * billed items are removed from sqItemLines, an item taken by the first pass is never billed
	 * again by a "*" group, so the two passes must run in this order.
	 */
	protected void createINSURANCEInvoiceLines_PricePerProduct(InvoiceHeader invoiceHeader, ArrayList<DTOSQItemsInCirculation> sqItemLines) throws ServerArchipelException
	{

		if (sqItemLines == null || sqItemLines.size() == 0)
			return;

		custInvGen.write_debugMessage(2, "Create insurance lines defined on product level");

		ArrayList dummyPLPCs = getDummyPLPCsForInsurance(invoiceHeader.getCustomer(), sqItemLines, invoiceHeader.getEndDate());
		//------- first, treat all the products that have defined sizes (not *)

		Iterator it = dummyPLPCs.iterator();
		ProductListPerCustomer plpc;

		HashMap allProcessingBUPerActivity;
		ArrayList allProcessingBU = null;

		while (it.hasNext())
		{
			plpc = (ProductListPerCustomer) it.next();

			// "*" groups are left for the second pass.
			if (plpc.getSizeDefinition().getCode().equals("*"))
				continue;

			// Processing business units are looked up by the product group's activity; a null map
			// gives an empty list, so no per-unit split is made.
			allProcessingBUPerActivity = invoiceEntities.getProcessedInvoiceEntities().getAllProcessingBUPerActivity();

			if (allProcessingBUPerActivity != null)
				allProcessingBU = (ArrayList) allProcessingBUPerActivity.get(plpc.getProduct().getProductGroup().getActivity());
			else
				allProcessingBU = new ArrayList();

			double price;
			double billQuantity, crtBilledQty;
			InvoiceLineProduct invLine;
			ArrayList costCenterReportLines = new ArrayList();
			ArrayList costCenterInvoiceLines = new ArrayList();

			ArrayList invoicelineActivitiesPerProcBU = new ArrayList();

			CustomerProdSizeFM custProdSizeFM = new CustomerProdSizeFM(invoiceHeader.getCustomer(), plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), 0);
			// Price type 9 is looked up for this customer, product, size and finishing method on
			// the header end date; -999 marks a missing price.
			GenericPrice generalInsurancePrice = pdPrices.findPrice(9, custProdSizeFM, invoiceHeader.getEndDate());
			price = (generalInsurancePrice == null) ? -999 : generalInsurancePrice.getPrice();

			for (Iterator itLines = sqItemLines.iterator(); itLines.hasNext(); )
			{
				DTOSQItemsInCirculation sqic = (DTOSQItemsInCirculation) itLines.next();

				// IDs are compared as primitives, so an item belongs to this group only when all
				// three match exactly.
				if ((plpc.getProduct().getID() == sqic.getProductID()) && (plpc.getSizeDefinition().getID() == sqic.getSizeDefID()) && (plpc.getFinishingMethod().getID() == sqic.getFinishingMethodID()))
				{
					crtBilledQty = (invoiceInsuranceMethod == 1 ? sqic.getTotalCircInv() : sqic.getMaxInv()) - sqic.getCogCircInv();

					custInvGen.write_debugMessage(5, "ProductID" + plpc.getProduct().getID() + ", sizeDefID=" + plpc.getSizeDefinition().getID() + ", finMethID=" + plpc.getFinishingMethod().getID() + ", Price=" + price + ", QTY=" + crtBilledQty + ", YEAR=" + sqic.getStatusQuoHeader().getYear() + ", WEEK=" + sqic.getStatusQuoHeader().getWeek());
					ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, new CostCenter(sqic.getCostCenterID()), sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtBilledQty);
					ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, new CostCenter(sqic.getCostCenterID()), crtBilledQty);

					// The per-unit breakdown is filled only when the activity has more than one
					// processing business unit.
					if (allProcessingBU != null && allProcessingBU.size() > 1)
						ilap.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, new BusinessUnit(sqic.getStatusQuoHeader().getProcessBusinessUnitID()), new CostCenter(sqic.getCostCenterID()), sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtBilledQty, 0);

					// Removing through the iterator keeps the loop valid and withdraws the item
					// from the list the "*" pass will scan.
					itLines.remove();
				}//if same product/size/FM
			}//for loop

			// The finishing method's price factor scales the report quantity here and the invoice
			// amount below.
			billQuantity = ccrp.processCostCenterReport(costCenterReportLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());

			double notRoundedAmount = 0;
			if (price != -999)
				notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), 1);

			// A breakdown with a single entry is not processed.
			if (invoicelineActivitiesPerProcBU.size() > 1)
			{
				ilap.processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), 1);
			}//if

			// The line carries the group's product, size, finishing method, custom code and
			// description, billing and soil-count methods and processing business unit.
			invLine = createProductInvoiceLine(invoiceEntities.getInvoiceLineTypes().get(11), invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, 0, billQuantity, 0, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc, 0, 0);

			//-------

			setAllRelatedInfo(costCenterReportLines, costCenterInvoiceLines, invoicelineActivitiesPerProcBU, invLine);

			// After this pass the group list holds only the "*" groups, since every other group
			// reaching this point is removed.
			it.remove();
		}//WHILE - first iteration


		//------- then treat the products with * size
		it = dummyPLPCs.iterator();
		while (it.hasNext())
		{
			plpc = (ProductListPerCustomer) it.next();


			// "*" sizes come from the price lookups in getDummyPLPCsForInsurance, so items of any
			// size for this product and finishing method are merged into one line.
			if (!plpc.getSizeDefinition().getCode().equals("*"))
				continue;

			// This lookup reads the map straight from invoiceEntities, unlike the first pass,
			// which reads it from the processed entities.
			allProcessingBU = (ArrayList) invoiceEntities.getAllProcessingBUPerActivity().get(plpc.getProduct().getProductGroup().getActivity());


			double price;
			double billQuantity, crtBilledQty;
			InvoiceLineProduct invLine;
			ArrayList costCenterReportLines = new ArrayList();
			ArrayList costCenterInvoiceLines = new ArrayList();
			ArrayList invoicelineActivitiesPerProcBU = new ArrayList();

			CustomerProdSizeFM custProdSizeFM = new CustomerProdSizeFM(invoiceHeader.getCustomer(), plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), 0);
			GeneralInsurancePrice generalInsurancePrice = (GeneralInsurancePrice) pdPrices.findPrice(9, custProdSizeFM, invoiceHeader.getEndDate());

			price = (generalInsurancePrice == null) ? -999 : generalInsurancePrice.getPrice();

			for (Iterator itLines = sqItemLines.iterator(); itLines.hasNext(); )
			{
				DTOSQItemsInCirculation sqic = (DTOSQItemsInCirculation) itLines.next();

				// Size is not compared, so every remaining item of this product and finishing
				// method is taken, whatever its size.
				if ((plpc.getProduct().getID() == sqic.getProductID()) && (plpc.getFinishingMethod().getID() == sqic.getFinishingMethodID()))
				{
					crtBilledQty = (invoiceInsuranceMethod == 1 ? sqic.getTotalCircInv() : sqic.getMaxInv()) - sqic.getCogCircInv();

					custInvGen.write_debugMessage(5, "ProductID" + plpc.getProduct().getID() + ", sizeDef=*" + ", finMethID=" + plpc.getFinishingMethod().getID() + ", Price=" + price + ", QTY=" + crtBilledQty + ", YEAR=" + sqic.getStatusQuoHeader().getYear() + ", WEEK=" + sqic.getStatusQuoHeader().getWeek());
					ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, new CostCenter(sqic.getCostCenterID()), sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtBilledQty);
					ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, new CostCenter(sqic.getCostCenterID()), crtBilledQty);

					if (allProcessingBU != null && allProcessingBU.size() > 1)
						ilap.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, new BusinessUnit(sqic.getStatusQuoHeader().getProcessBusinessUnitID()), new CostCenter(sqic.getCostCenterID()), sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), crtBilledQty, 0);

					itLines.remove();
				}//if same product
			}//for loop

			// Items matched here were all left over by the first pass, so the quantity covers only
			// sizes without a group of their own.
			billQuantity = ccrp.processCostCenterReport(costCenterReportLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());

			double notRoundedAmount = 0;
			if (price != -999)
				notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), 1);

			if (invoicelineActivitiesPerProcBU.size() > 1)
			{
				// Here the decimals passed are the currency's own, whereas the first pass passes
				// the currency's decimals plus two.
				ilap.processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc.getFinishingMethod().getPriceFactor(), 1);
			}//if

			invLine = createProductInvoiceLine(invoiceEntities.getInvoiceLineTypes().get(11), invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, 0, billQuantity, 0, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc, 0, 0);
			setAllRelatedInfo(costCenterReportLines, costCenterInvoiceLines, invoicelineActivitiesPerProcBU, invLine);

		}//WHILE - sec iteration

	}//createINSURANCEInvoiceLines_PricePerProduct


	/**
	 * Builds one ProductListPerCustomer per distinct customer, product, size and finishing method
	 * found in the items. Each carries its loaded details, its type 9 price and its processing
	 * business unit. The size is replaced by the one from the price lookup before the duplicate
	 * check, so items priced on a shared size collapse into one group. Product group code and
	 * description come from the customer's own product group settings when they exist.
	 */
	protected ArrayList getDummyPLPCsForInsurance(Customer customer, ArrayList<DTOSQItemsInCirculation> sqItemLines, java.sql.Date endDate) throws ServerArchipelException
	{
		Iterator it;
		ProductListPerCustomer plpc;
		DTOSQItemsInCirculation sqic;
		ArrayList allDummyPLPCs = new ArrayList();

		//get the insurance price for all the products and sizedef

		it = sqItemLines.iterator();
		while (it.hasNext())
		{
			sqic = (DTOSQItemsInCirculation) it.next();


			plpc = new ProductListPerCustomer();
			plpc.setCustomerID(customer.getID());
			plpc.setProduct(new Product(sqic.getProductID()));
			plpc.setSizeDefinition(new SizeDefinition(sqic.getSizeDefID()));
			plpc.setFinishingMethod(new FinishingMethod(sqic.getFinishingMethodID()));

			iL_UtilityBean.loadProductFromList(plpc.getProduct());
			iL_UtilityBean.loadSizeDefinitionFromList(plpc.getSizeDefinition());
			iL_UtilityBean.loadFinishingMethodFromList(plpc.getFinishingMethod());


			CustomerProdSizeFM custProdSizeFM = new CustomerProdSizeFM(customer, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), 0);
			GenericPrice price = null;
			GeneralInsurancePrice generalInsurancePrice = null;

			// With the product insurance price module on, the size is taken back from
			// custProdSizeFM after the lookup; otherwise it is taken from the general insurance
			// price.
			if (settingsAndModules.isModuleCustomerInsurancePriceProduct())
			{
				price = pdPrices.findPrice(9, custProdSizeFM, endDate);
				plpc.setSizeDefinition(custProdSizeFM.getSizeDefinition());
				plpc.setCurrentPrice(9, price);
			}//if
			else
			{
				generalInsurancePrice = (GeneralInsurancePrice) pdPrices.findPrice(9, custProdSizeFM, endDate);
				// With no general price found, the item keeps its own size and a null price is
				// stored.
				if (generalInsurancePrice != null)
				{
					if (!generalInsurancePrice.getSizeDefinition().equals(plpc.getSizeDefinition()))
						plpc.setSizeDefinition(generalInsurancePrice.getSizeDefinition());
				}//if

				plpc.setCurrentPrice(9, generalInsurancePrice);
			}//else

			//check if the plpc is already in the array list (and add it if not)
			boolean alreadyPutInArray = belongToArray(plpc, allDummyPLPCs);
			if (alreadyPutInArray)
				continue;


			// The size is loaded again because it may have been replaced by the one from the
			// price.
			iL_UtilityBean.loadSizeDefinitionFromList(plpc.getSizeDefinition());

			invoiceEntities.updateStrDescription(plpc.getProduct(), customer.getLanguage());
			invoiceEntities.updateStrDescription(plpc.getSizeDefinition(), customer.getLanguage());
			invoiceEntities.updateStrDescription(plpc.getFinishingMethod(), customer.getLanguage());


			boolean found = false;

			// The processing business unit is the customer's unit for this product and is used
			// when the invoice line is created.
			plpc.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(customer.getID(), plpc.getProduct().getID()));

			// A customer-specific product group code overrides the group's code and adds its
			// custom description; NoDataFoundException means there is no such setting and leaves
			// found false.
			try
			{
				ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
				pgpc.setCustomer(customer);
				pgpc.setProductGroup(plpc.getProduct().getProductGroup());
				pdProductGroupPerCustomer.loadInfo(pgpc, false);

				if (pgpc.getCustomCode() != null)
				{
					plpc.getProduct().getProductGroup().setCode(pgpc.getCustomCode());
					plpc.getProduct().getProductGroup().addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription()));
					found = true;
				}//if
			}//try
			catch (NoDataFoundException e)
			{ }
			// Without an override the standard product group is loaded from the list and described
			// in the customer's language.
			if (!found)
			{
				invoiceEntities.getProductGroupFromList(plpc.getProduct().getProductGroup());
				invoiceEntities.updateStrDescription(plpc.getProduct().getProductGroup(), customer.getLanguage());
			}//if

			allDummyPLPCs.add(plpc);

		}//while


		return allDummyPLPCs;
	}//getDummyPLPCsForInsurance


	/**
	 * Compares by linear scan, using the customer ID by value and product, size and finishing
	 * method through equals, so the result depends on how those classes define equality.
	 */
	protected boolean belongToArray(ProductListPerCustomer plpc, ArrayList plpcs)
	{
		ProductListPerCustomer crtPlpc;

		for (Iterator it = plpcs.iterator(); it.hasNext(); )
		{
			crtPlpc = (ProductListPerCustomer) it.next();

			if (crtPlpc.getCustomerID() == plpc.getCustomerID() && crtPlpc.getProduct().equals(plpc.getProduct()) && crtPlpc.getSizeDefinition().equals(plpc.getSizeDefinition()) && crtPlpc.getFinishingMethod().equals(plpc.getFinishingMethod()))
				return true;
		}//for

		return false;
	}//belongToArray


}//InvoiceLineGarmentInsurancePeriodical
