/*
 * Drives the making of all wash-related invoice lines for one PLPC. createWASHorSALESInvoiceLines
 * reads the settings and decides whether wash is invoiced and which COG and LOG lines are wanted.
 * It stores those flags and freshly set-up maps in the shared InvoiceEntitiesWash, then calls
 * createWASHorWASHNODELIVERYInvoiceLines once for normal wash and again, with the no-delivery flag
 * set, when a wash-without-delivery fee applies. Each such pass feeds packing notes, CDN sales and
 * free-of-charge data into the shared entities, then runs the LOG, COG, heavy-soil,
 * free-clean-change, overuse and sales generators in that order. invEntWash must be set before
 * either method runs, as both dereference it.
 */
package obvatia.bl.invgen.line.wash;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.OnSiteInventoryAdjustment;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator_PLPCbased;
import obvatia.bl.invgen.line.sales.InvoiceLineSales;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")

public class InvoiceLineWashPeriodical extends AbstractInvoiceLineGenerator_PLPCbased
{

/**
 * Shared working state for a PLPC run: create flags, delivery notes and per-cost-center line data,
 * written and read by the utility bean and each line generator.
 */
private InvoiceEntitiesWash invEntWash;
	
	public InvoiceEntitiesWash getInvEntWash()
	{
		return invEntWash;
	}


	public void setInvEntWash(InvoiceEntitiesWash invEntWash)
	{
		this.invEntWash = invEntWash;
	}

protected InvoiceLineWashPeriodical()
{
	// Wash line type 2, the same type tested with isInvoiceLineTypeDefined(2) below.
	super(2, 0);
}

protected void createWASHorSALESInvoiceLines(
		InvoiceHeader invoices,
		ProductListPerCustomer plpc) //done per PLPC also CostCenter
		throws ServerArchipelException
{
	boolean hasUnderUse = settingsAndModules.hasModule("UNDERUSE");
	boolean ssCogEnabled = settingsAndModules.isSsCogEnabled();
	boolean ssChargeWashChangesWeek = settingsAndModules.isSsChargeWashChangesWeek();
	boolean hasHeavySoil = settingsAndModules.isModuleHeavySoil();
	boolean isCustomerEUT = settingsAndModules.isForCompanyEUT();
	boolean hasModuleOutScanNoDelivery = settingsAndModules.hasModule("OUTSCANNODELIVERY");
	boolean hasFreeCleanChange = settingsAndModules.hasModule("FREECLEANCHANGE");
	boolean freeOfChargeInCplPerDate = settingsAndModules.isFreeOfChargeInCplPerDate();
	boolean recOnSiteInventory = settingsAndModules.isRecOnSiteInventory();

	// -INVOICE WASH if: 
	// not of merchandise type 3
	// and ChargeWashesOnlyForCOG is not 4
	boolean washToBeInvoiced = (plpc.getProduct().getTypeOfMerchandise() != 3) &&
							   (plpc.getChargeWashesOnlyForCOG() != 4);

	
	// Wash without delivery, only if wash is to be invoiced
	boolean createWashNoDelivery = washToBeInvoiced &&
								((hasModuleOutScanNoDelivery && plpc.getBillingMethod() == 3) ||
								 (isCustomerEUT && (plpc.getBillingMethod() == 3 ||
								                    plpc.getBillingMethod() == 4))) &&
							 	plpc.getProduct().getTypeOfMerchandise() != 3 ;
	
	// Sales lines apply only to billing method 4 with allowSales equal to 1, and never when wash
	// is not invoiced.
	boolean allowSales = washToBeInvoiced && plpc.getBillingMethod() == 4 && plpc.getAllowSales() == 1;
	
	// The free-of-charge quantity is logged only when split mode is not 2 and free of charge is
	// not handled per date.
	if (invoices.getCustomer().getSplitInvoices() != 2 &&
		 !freeOfChargeInCplPerDate){
		custInvGen.write_debugMessage(3, "QTY FREE OF CHARGE =" +plpc.getQtyFreeOfCharge());
	}

	// && binds tighter than ||, so this block runs when line type 2 is defined, or when none of
	// wash, heavy soil or free clean change applies.
	if (!washToBeInvoiced && !hasHeavySoil && !hasFreeCleanChange || isInvoiceLineTypeDefined(2))
	{			
		
		// Likewise, line type 5 being defined is enough; otherwise wash must be invoiced without
		// sales.
		if (washToBeInvoiced && !allowSales || isInvoiceLineTypeDefined(5))
		{
			// For a no-delivery PLPC, chargeOnlyCog 1 or 3 asks for a COG line and any value but 3
			// for a LOG line, so 1 yields both and 3 only COG. Otherwise COG follows the PLPC's
			// COG setting, and LOG is wanted when wash is not invoiced or LOG is enabled.
			int chargeOnlyCog = plpc.getChargeWashesOnlyForCOG();
			
			// decide which wash lines (COG / LOG) are to be created
			invEntWash.setCreateWashCOGLine(createWashNoDelivery?
													(chargeOnlyCog == 3
													|| chargeOnlyCog == 1):
													washToBeInvoiced && plpc.isCOGEnabled(ssCogEnabled));
	
			invEntWash.setCreateWashLOGLine(createWashNoDelivery?
					(chargeOnlyCog != 3)
					: !washToBeInvoiced
					|| plpc.isLOGEnabled());
			
			// With heavy soil, a PLPC that shouldInvoice rejects for type 2 loses its LOG line if
			// its billing method is above 0 and not 4.
			if (hasHeavySoil)
				if (!plpc.shouldInvoice(2, 0, hasUnderUse, ssCogEnabled,ssChargeWashChangesWeek))	
					if (plpc.getBillingMethod() > 0 && 
							plpc.getBillingMethod() != 4)
						invEntWash.setCreateWashLOGLine(false);

			if (washToBeInvoiced)
				custInvGen.write_debugMessage(3, "createWashCOGLine=" + invEntWash.isCreateWashCOGLine() + ", createWashLOGLine=" + invEntWash.isCreateWashLOGLine());

			// The maps are set up again for each call, so nothing carries over from an earlier
			// PLPC. Heavy-soil, free-clean-change and overuse maps are set up only when their
			// module or setting is on.
			invEntWash.initializePerPricePerSizeHashMaps();
	
			if (hasHeavySoil)
				invEntWash.initializeHeavySoilHashMaps();
	
			if (hasFreeCleanChange)
				invEntWash.initializeFreeCleanChangeHashMaps();
			
			invEntWash.initializeSoldHashMaps();
			invEntWash.initializeCOGHashMaps();
			invEntWash.initializeOnSiteInventoryForUpdate();
            
			// Overuse maps exist only when FREEOFCHARGECPL is 2; the overuse generator later runs
			// only if these hold lines.
			if (custInvGen.getSettingOrModule().
					getIntSystemSetting("FREEOFCHARGECPL") == 2)
				invEntWash.initializeOveruseHashMaps();


			// The on-site inventory step applies only to soil-based billing method 3 without the
			// no-delivery fee, with on-site inventory recording enabled.
			InvoiceLineWashUtilityBean utilityWash = Main.getBean(InvoiceLineWashUtilityBean.class);
			
			// RECORD ONSITEINVENTORYADJUSTMENT
			if (washToBeInvoiced && plpc.isInvWashBasedOnSoil() && plpc.getBillingMethod() == 3 && !createWashNoDelivery 
					&& recOnSiteInventory) 
				utilityWash.processOnSiteInvetory(custInvGen, invoices, plpc, invEntWash.getDeliveryNotes(), invEntWash);
		
			// The flag is cleared so the normal pass runs first. Both passes share invEntWash, so
			// anything the first pass leaves there is visible to the second.
			invEntWash.setCreateWashNoDelivery(false);
			createWASHorWASHNODELIVERYInvoiceLines(invoices, plpc, invEntWash);
			
			// <WASH NODELIVERY FEE>
			if (createWashNoDelivery) 
			{
				invEntWash.setCreateWashNoDelivery(true);
				createWASHorWASHNODELIVERYInvoiceLines( invoices, plpc, invEntWash);
							
			} // if create wash no delivery
			
			// On-site adjustments gathered during the passes are handed to the processed entities
			// for update.
			custInvGen.getInvoiceEntities().getProcessedInvoiceEntities().setOnSiteInventoryAdjustment(invEntWash.getOnSiteInventoryForUpdate());
		}
	}		
}

/**
 * Runs one pass for a PLPC; the no-delivery flag in invEntWash chooses which pass it is.
 */
public void createWASHorWASHNODELIVERYInvoiceLines(InvoiceHeader invoices,
									ProductListPerCustomer plpc,
									InvoiceEntitiesWash invEntWash)
throws ServerArchipelException
{
InvoiceLineWashUtilityBean utility_Wash = Main.getBean(InvoiceLineWashUtilityBean.class);

boolean washToBeInvoiced = (plpc.getProduct().getTypeOfMerchandise() != 3) &&
   (plpc.getChargeWashesOnlyForCOG() != 4);

boolean hasHeavySoil = settingsAndModules.hasModule("HEAVYSOIL");
boolean hasFreeCleanChange = settingsAndModules.hasModule("FREECLEANCHANGE");		
boolean recOnSiteInventory = settingsAndModules.isRecOnSiteInventory();

	int qtySoiled = 0;
	invEntWash.initializeArrayKeyValueForSDL();
	
	// Packing notes are read only while invEntWash reports that no invoice line has been created
	// yet.
	if (!invEntWash.isInvoiceLineCreated()){
	
		if (invEntWash.getDeliveryNotes() != null && !plpc.isInvWashBasedOnSoil())
		{
			
			// Inventory Adjustment in case of billing method
			// which is based on quantity of soiled items
			if (plpc.getSoilCountMethod() > 0){
				// Adjustments are collected only outside the no-delivery pass; that pass reads the
				// same PLPC list and would add the same lines again.
				if (!invEntWash.isCreateWashNoDelivery() && recOnSiteInventory){
					ArrayList<OnSiteInventoryAdjustment> onSiteInventory =
							plpc.getOnSiteInventoryAdjustmentLines();
					
					if (onSiteInventory != null && onSiteInventory.size() > 0){
						Iterator onSiteInventoryIt = onSiteInventory.iterator();
						while (onSiteInventoryIt.hasNext()){
							OnSiteInventoryAdjustment onSite =
							(OnSiteInventoryAdjustment)(onSiteInventoryIt.next());
							qtySoiled += onSite.getQuantity();
							
							invEntWash.getOnSiteInventoryForUpdate().add(onSite);
		 
						}
					}
				}
			} 
			
			utility_Wash.processPackingNoteLinesForWash(custInvGen,
														 invoices,
														 plpc, 
														 invEntWash);
			     	  
		}
	}

	// WASH Sales Line for CDN
	if (invEntWash.getCdnLines() != null && !washToBeInvoiced )
		utility_Wash.processSalesLineForCDN(custInvGen, invoices, plpc, invEntWash);
	

	// Free-of-charge handling runs only when invEntWash asks for the check.
	if (invEntWash.isCheckFreeOfCharge())
		utility_Wash.processFreeOfCharge(custInvGen, plpc, invoices, invEntWash);

	InvoiceLineWashLogorCog ilLOGWash = Main.getBean(InvoiceLineWashLogorCog.class);
	// The LOG generator is called on every pass without testing the create flag here, unlike the
	// COG generator below.
	ilLOGWash.generateWashLOGLine( invoices, invEntWash, plpc);

	// <WASH>
	if (invEntWash.isCreateWashCOGLine())
	{	
		InvoiceLineWashLogorCog ilWash = Main.getBean(InvoiceLineWashLogorCog.class);
		ilWash.generateWashCOGLine(invoices, invEntWash, plpc);
		// Each reset clears that generator's cost-center data once its lines are made.
		invEntWash.resetCostCenterCOG();
	}				
    
    //<WASH HEAVYSOIL>
	if (hasHeavySoil)
	{ 
		InvoiceLineWashHeavySoil invLineHeavy = Main.getBean(InvoiceLineWashHeavySoil.class);
		invLineHeavy.generateHeavySoil(invoices, invEntWash, plpc);	
		invEntWash.resetCostCenterHeavySoil();
	}
	
	if (hasFreeCleanChange)
	  {
		InvoiceLineWashFreeCleanCharge invLineFreeCleanCharge = Main.getBean(InvoiceLineWashFreeCleanCharge.class);
		invLineFreeCleanCharge.generateFreeCleanCharge(invoices, invEntWash, plpc);	
		invEntWash.resetCostCenterFreeCleanCharge();
	  }
	
	// FOR OVERUSE 
	if(invEntWash.getCostCenterInvoiceLinesOveruse() != null && 
			!invEntWash.getCostCenterInvoiceLinesOveruse().isEmpty()) 
	{			
		// Overuse lines are generated only when earlier steps left cost-center overuse lines.
		InvoiceLineWashOveruse invLineWashOveruse = Main.getBean(InvoiceLineWashOveruse.class);
		invLineWashOveruse.generateOveruse(invoices, invEntWash, plpc);
		invEntWash.resetCostCenterOveruse();
	}

	
	// create sold lines when sales are allowed for this PLPC
   boolean allowSales = washToBeInvoiced &&
						   plpc.getBillingMethod() == 4 &&
						    plpc.getAllowSales() == 1;
	// The same sales condition as in createWASHorSALESInvoiceLines, worked out again from the
	// PLPC.
	if (allowSales)		
	{
		InvoiceLineSales ilSales = Main.getBean(InvoiceLineSales.class);
		ilSales.doGenerateSoldLines( plpc, invoices, invEntWash);
		invEntWash.resetCostCenterSold();
	}
}
	
@Override
protected String getClassName()
{
return null;
}


/**
 * Empty: this generator makes no direct lines.
 */
@Override
protected void doGenerateDirectLines(ProductListPerCustomer plpc,
		InvoiceHeader invoiceHeader)
		throws ServerArchipelException
{
// do nothing
}

}
