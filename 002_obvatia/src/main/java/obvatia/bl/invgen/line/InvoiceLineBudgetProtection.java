/*
 * Creates budget protection invoice lines (type 11) for one product-list-per-customer entry. It
 * runs only when the module, the customer and the entry are all set up for budget protection, and
 * only if the entry is billed on the invoice date. Linen products (merchandise type 1) can get a
 * material maintenance line (protection type 0) and a merchandise buyout line (type 5). Garment
 * products (type 2) get one line per enabled protection type 1–5, built per wearer or per product
 * depending on the customer's rent specification. Every path ends in createBudgetProtectionLine,
 * which prices the line, attaches special charges, numbers the line and appends it to the invoice
 * header's lines.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineBudgetProtection extends AbstractInvoiceLineGenerator_PLPCbased {

	/**
	 * Provides rental quantities for linen protection lines unless the quantity comes from this
	 * invoice's billed lines.
	 */
	IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	
	InvoiceLineBudgetProtection() {
		// 11 is the invoice line type created here, the same type later used to look up customer
		// special charges and the line type.
		super(11, 0);
	}

	/**
	 * Each guard returns silently: type 11 must be defined, the budget protection module enabled,
	 * both customer and entry protection settings present, and the entry billable on the invoice
	 * date.
	 */
	@Override
	/**
	 * Creates the budget protection lines for linen and garment products
	 */
	public void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		Customer customer= invoiceHeader.getCustomer();
		if(!isInvoiceLineTypeDefined(11) ||
				!settingsAndModules.isModuleBudgetProtection() ||
				customer.getCustomerBudgetProtection()==null ||
				plpc.getPlpcBudgetProtection()==null ||
				!plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))
		{
			return;
		}

		// Get budget protection special charges
		ArrayList specialCharges = PersistentObject.union(this.specialCharges, (ArrayList) invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(11));

		createBudgetProtectionLines(customer, plpc, invoiceHeader, specialCharges, custSpecChargeAmounts);
	}

	/**
	 * Merchandise types other than 1 and 2 produce no protection line.
	 */
	private void createBudgetProtectionLines(Customer customer, ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, ArrayList specialCharges, HashMap<SpecialCharge, Double> custSpecChargeAmounts) throws ServerArchipelException {
		// split by type of merchandise
		if(plpc.getProduct().getTypeOfMerchandise()==1)
		{
			createBudgetProtectionLinesForLinnen(customer, plpc, invoiceHeader, specialCharges, custSpecChargeAmounts);
		}		
		else if(plpc.getProduct().getTypeOfMerchandise()==2)
		{
			createBudgetProtectionLinesForGarment(customer, plpc, invoiceHeader, specialCharges, custSpecChargeAmounts);
		}		
	}
	
	private void createBudgetProtectionLinesForLinnen(Customer customer, 
			ProductListPerCustomer plpc, 
			InvoiceHeader invoiceHeader,
			ArrayList specialCharges,
			HashMap<SpecialCharge, Double> custSpecChargeAmounts) throws ServerArchipelException
	{
		// A specific percentage of -999 on the entry means "not set", and the customer percentage
		// is used in pricing; billing method 1 never gets a material maintenance line.
		if(customer.getCustomerBudgetProtection().getMaterialMaintenacePercentage() > 0 && 
				plpc.getBillingMethod()!=1 &&
				(plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() == -999 ||
				plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() > 0))
		{
			int qtyToBeBilled = getQtyToBeBilledForLinenBudgetProtection(customer, plpc, invoiceHeader, 0);
			if(qtyToBeBilled != 0)
			{
				createBudgetProtectionLine(null, qtyToBeBilled, customer, invoiceHeader,
						specialCharges,custSpecChargeAmounts, 
						plpc, 0);
			}
		}

		// Buyout needs the module flag, the customer's buyout option, and a positive buyout
		// percentage on both the customer and the entry.
		if(settingsAndModules.hasModule("MERCHANDISEBUYOUTCHARGE") &&
				invoiceHeader.getCustomer().getCustomerExtraInfo()!=null &&
				invoiceHeader.getCustomer().getCustomerExtraInfo().isMerchandiseBuyoutCharge() &&
				customer.getCustomerBudgetProtection().getMBYOPercentage() > 0 && 
				plpc.getPlpcBudgetProtection().getMBYOPercentage() > 0) 
		{
			int qtyToBeBilled = getQtyToBeBilledForLinenBudgetProtection(customer, plpc, invoiceHeader, 5);
			if(qtyToBeBilled != 0)
			{
				createBudgetProtectionLine(null, qtyToBeBilled, customer, invoiceHeader,
						specialCharges,custSpecChargeAmounts, 
						plpc, 5);
			}
		}
	}

	/**
	 * budgetProtectionType is 0 for material maintenance or 5 for buyout; a quantity of 0 from
	 * here means no line is created.
	 */
	private int getQtyToBeBilledForLinenBudgetProtection(Customer customer, ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, int budgetProtectionType) throws ServerArchipelException{
		int qtyToBeBilled =0;
		// For billing method 2 the quantity is taken from the invoice lines of this product
		if(plpc.getBillingMethod()==2 && budgetProtectionType == 0)
		{
			// Billing method 2 takes the quantity from this invoice: it sums billedQty over
			// product lines whose line type has type 1 and that belong to this entry, then
			// truncates the total to int. Buyout never uses this path.
			qtyToBeBilled = (int) invoiceHeader.getInvoiceLines().stream()
				.filter(ilp -> ilp instanceof InvoiceLineProduct)
				.filter(ilp -> ((InvoiceLineProduct)ilp).getInvoiceLineType().getType() == 1)
				.filter(ilp -> ((InvoiceLineProduct)ilp).getProductListPerCustomer() != null)
				.filter(ilp -> ((InvoiceLineProduct)ilp).getProductListPerCustomer().getID() == plpc.getID())
				.mapToDouble(ilp -> ((InvoiceLineProduct)ilp).getBilledQty())
				.sum();
		}
		else{
			// The two trailing flags tell the rental lookup whether it is counting for material
			// maintenance or for buyout.
			qtyToBeBilled = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), 
					invoiceHeader.getInvoiceDate(), -1L, -1, false, true, 
					budgetProtectionType == 0, budgetProtectionType == 5);
		}
		
		return qtyToBeBilled;

	}
		
	private void createBudgetProtectionLinesForGarment(Customer customer, 
	ProductListPerCustomer plpc, 
	InvoiceHeader invoiceHeader,
	ArrayList specialCharges,
	HashMap<SpecialCharge, Double> custSpecChargeAmounts) throws ServerArchipelException
	{
		// j is the protection type: 1 maintenance, 2 setup, 3 loss, 4 repair, 5 buyout. Each one
		// is created only when enabled on the entry, and for buyout only when its percentage is
		// positive.
		for(int j=1;j<=5;j++){
			if((j==2 && plpc.getPlpcBudgetProtection().isGarmentSetup()) ||
				(j==1 && plpc.getPlpcBudgetProtection().isGarmentMaintenance()) ||
				(j==3 && plpc.getPlpcBudgetProtection().isGarmentLoss()) ||
				(j==4 && plpc.getPlpcBudgetProtection().isGarmentRepair()) ||
				(j==5 && plpc.getPlpcBudgetProtection().getMBYOPercentage() > 0) )
			{
				// Rent specifications 1, 2 and 3 bill per wearer; any other value bills one line
				// for the whole product inventory.
				if(customer.getGarmentRentSpecification() == 1 ||
					customer.getGarmentRentSpecification() == 2 ||
					customer.getGarmentRentSpecification() == 3)
				{
					createBudgetProtectionLinePerWearerProduct(customer, plpc, invoiceHeader, 
							specialCharges, custSpecChargeAmounts, j);
				}
				else 
				{
					createBudgetProtectionLinePerProduct(customer, plpc, invoiceHeader, 
							specialCharges, custSpecChargeAmounts, j);
				}
		
			}
		}
	}

	private void createBudgetProtectionLinePerWearerProduct(Customer customer, 
			ProductListPerCustomer plpc, 
			InvoiceHeader invoiceHeader,
			ArrayList specialCharges,
			HashMap<SpecialCharge, Double> custSpecChargeAmounts, int j) throws ServerArchipelException
	{
		Map<WearerInventory, Integer> inventoryPerWearers = pdWearerInventory.getWearerInventoryForBudgetProtection(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
				plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), j, 
				settingsAndModules.getInvoiceInsuranceMethod()==2, 
				invoiceHeader.getInvoiceType()==9);

		// One line is created per wearer with a nonzero inventory count; the count becomes the
		// line quantity.
		for(WearerInventory wearerInv : inventoryPerWearers.keySet()){
			if(inventoryPerWearers.get(wearerInv) != 0){
				createBudgetProtectionLine(wearerInv, inventoryPerWearers.get(wearerInv), customer, invoiceHeader,
						specialCharges,custSpecChargeAmounts, plpc, j);
			}
		}
	}
	
	private void createBudgetProtectionLinePerProduct(Customer customer, 
			ProductListPerCustomer plpc, 
			InvoiceHeader invoiceHeader,
			ArrayList specialCharges,
			HashMap<SpecialCharge, Double> custSpecChargeAmounts, int j) throws ServerArchipelException
	{
		// The inventory is counted per customer, product, size and finishing method on the invoice
		// date for protection type j.
		int inventory = pdWearerInventory.getInventoryForCustomerProductSizeFM(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
				plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), settingsAndModules.getInvoiceInsuranceMethod()==2, 
				true,j);

		if(inventory != 0){
			createBudgetProtectionLine(null, inventory, customer, invoiceHeader,
									specialCharges,custSpecChargeAmounts, 
									plpc, j);
		}
	}
	
	@Override
	protected String getClassName() {
		return "Budget Protection";
	}

	protected void createBudgetProtectionLine(WearerInventory wearerInv, int invInCirc, Customer customer, 
			InvoiceHeader invoiceHeader,
			ArrayList specialCharges,HashMap<SpecialCharge, Double> custSpecChargeAmounts,
			ProductListPerCustomer plpc,
			int budgetProtectionType
			) throws ServerArchipelException {
		
		// -999 marks a missing price and is kept when type 0 has no price-2 value or when no
		// protection price is found.
		Double price = -999.0;

		if(budgetProtectionType == 0 && plpc.getCurrentPriceValue(2) != -999){
			if(plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() == -999){
				// Example: a price-2 value of 20 with a 15% customer percentage gives 3, which is
				// then rounded to the currency's decimals.
				price = plpc.getCurrentPriceValue(2) * customer.getCustomerBudgetProtection().getMaterialMaintenacePercentage()/100;
			}
			else {
				price = plpc.getCurrentPriceValue(2) * plpc.getPlpcBudgetProtection().getMmpSpecificPercentage()/100;				
			}
			price = ABSUtil.round(price, invoiceHeader.getCurrency().getDecimals());
		}
		else if(budgetProtectionType > 0){
			// Protection types above 0 use a stored price per customer, product, size and type,
			// not a percentage.
			GenericPrice gwp = pdPrices.findBudgetProtectionPrice(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), budgetProtectionType, invoiceHeader.getInvoiceDate());
			price = (gwp == null)? -999:gwp.getPrice();
		}		
		
		InfoForInsuranceLineDTO infoForInsuranceLine = iL_UtilityBean.getInfoForInsurance(invoiceEntities,custInvGen,invoiceHeader.getCustomer().getLanguage(),budgetProtectionType,0);
		int invLineSubType = infoForInsuranceLine.getInvLineSubType();

		// Create the line
		custInvGen.write_debugMessage(3,"Create invLineSubType "+ invLineSubType +" line, qty ="+ invInCirc);
		
		// Special charges are rebuilt here from the invoice entities for this entry, then the
		// customer's type-11 charges are added to them.
		specialCharges = invoiceEntities.getSpecialCharges(custInvGen,invoiceHeader,plpc);

		// add the customer special charges of this invoice line type
		Map<Integer, ArrayList<SpecialCharge>> custSpecialChargeRent = invoiceEntities.getInvLineTypeCustSpecCharges(customer);
		if(custSpecialChargeRent!=null && custSpecialChargeRent.get(11)!=null){
			specialCharges = PersistentObject.union(specialCharges, custSpecialChargeRent.get(11));
		}

		// The inventory count is passed as both quantity arguments; taxGroup is the generator's
		// own field.
		InvoiceLineProduct invLineProduct = createProductInvoiceLineUS(
				invoiceEntities.getInvoiceLineTypes().get(11), 
				invoiceHeader,
				plpc.getProduct(),
				plpc.getSizeDefinition(),
				plpc.getFinishingMethod(), 
				plpc.getCustomCode(),
				plpc.getCustomDescription(), 
				plpc.getBillingMethod(), 
				0,
				price,
				0,0,
				invInCirc,
				invInCirc,
				true, 
				taxGroup, 
				null,
				specialCharges,
				custSpecChargeAmounts,
				0,true,
				plpc.getProcessBU_ID(),
				plpc,
				false);

		if ( wearerInv != null )
		{
			// Per-wearer lines take the wearer's employment and the wearer's own size, which can
			// differ from the entry's size.
			invLineProduct.setWearerEmployment (wearerInv.getWearerEmployment() );
			invLineProduct.setSizeDefinition (wearerInv.getSizeDefinition() );
			iL_UtilityBean.updateStrDescription (wearerInv.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage(), invoiceEntities );
		}
		// The line number comes from the counter shared in invoiceEntities, so every generator
		// filling this invoice numbers its lines in one sequence.
		invLineProduct.setLineNumber (invoiceEntities.getAndIncrementLastLineNumber() );
		invLineProduct.setInvoiceLineSubType (invLineSubType);
		invoiceHeader.getInvoiceLines().add(invLineProduct);
	}

}
