package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RepairHistory;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

//Class for creation of REPAIR Invoice Lines
@Service
@Scope("prototype")
public class InvoiceLineRepair extends AbstractInvoiceLineGenerator {
		
	private int directInvoiceHandlingCharges = 0;
	

	IPDWearerEmployment pdWearerEmployment;

	InvoiceLineRepair() {
		super(1,0);
	}

	
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		
		if ( !custInvGen.isInvoiceLineTypeDefined(6) )
			return;
		
		// The collection is null when the customer has no linen billing day; that case only logs a
		// warning, and no REPAIR lines are created.
		ArrayList<RepairHistory> repairLines = (ArrayList<RepairHistory>) custInvGen.
					getInitialCollection(CustomerCollection.REPAIRLINES);
		
		if ( repairLines == null ) {
			custInvGen.write_debugMessage(2, "CREATE REPAIR LINES ");
			custInvGen.write_warningLOG( "\t\tCustomer " + invoiceHeader.getCustomer() + ": " +
			                       " has no linen billing day. No REPAIR lines will be created!" );
		} 
		else {
			
			//Create REPAIR invoice lines for product/size/finishing method
			createRepairInvoiceLines(invoiceHeader, repairLines,
					(ArrayList) invoiceEntities.getInvLineTypeCustSpecCharges(
							invoiceHeader.getCustomer()).get (6) );
		
		} 
	}

	/**
	 * Create REPAIR invoice lines per product, size and finishing method.
	 * @param invoiceHeader
	 * @param repairLines
	 * @throws ServerArchipelException
	 */
	@SuppressWarnings("unchecked")
	private void createRepairInvoiceLines(InvoiceHeader invoiceHeader, 
								ArrayList repairLines, ArrayList specialCharges) 
				throws ServerArchipelException {
		
		
		custInvGen.write_debugMessage(2
				, "Create REPAIR lines");
		
		if (repairLines == null || repairLines.size()==0) return;

		// The price lists are picked as of the invoice date here, while the periodical path picks
		// them as of the end date; each repair price is then looked up as of the end date in both
		// paths.
		ArrayList repairPriceLists = 
			pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 6
					, invoiceHeader.getInvoiceDate(), true);
		
		//Initialise wearer employment, product, size and finishing method from the first repair line
		RepairHistory rh1 = (RepairHistory) repairLines.get(0);
		// The grouping key starts from the first repair line, so the first comparison in the loop
		// does not flush an empty group. A repair line without a unique item groups with null
		// product, size and finishing method.
		WearerEmployment lastWEmp = rh1.getWearerEmployment();
		Product lastProduct = rh1.getUniqueItem()!=null?rh1.getUniqueItem().getProduct():null;
		SizeDefinition lastSize = rh1.getUniqueItem()!=null ? rh1.getUniqueItem().getSizeDefinition() : null;
		FinishingMethod lastFM = rh1.getUniqueItem()!=null ? rh1.getUniqueItem().getFinishingMethod() : null;
		int lastRepairTypeCategory = rh1.getRepairType().getCategory();
		int billQty = 0;
		double amount = 0.0;
		RepairHistory rh = null;
		//Array list with last repair lines for the creation of REPAIR invoice line
		ArrayList lastRHs = new ArrayList();	

		//Customer's "Special Charges" to be tagged on the Invoice
		HashMap<SpecialCharge, Double> custSpecChargeAmounts = 
			(HashMap) invoiceEntities.getCustSpecChargeAmounts(invoiceHeader.getCustomer(), invoiceHeader.getInvoiceDate());

		int subtypes = 1;  
		
		Hashtable repairLinesPerSubtypes = new Hashtable(); 
				
		// With variable services, repair lines are split into subtypes 0 to 5 and the loop runs
		// over keys "0" to "9". Without them, all lines go under key "0" as one subtype.
		if (settingsAndModules.isModuleVariableServices()) {
			subtypes = 10;
			splitRepairLinesPerSubtypes(repairLines, repairLinesPerSubtypes); //split repair lines per subtypes
		}
		else {
			subtypes = 1;
			repairLinesPerSubtypes.put(String.valueOf(0), repairLines);
		}
		
		// Shared across all subtypes. A change of business unit flushes the running group before
		// the new unit's lines are added, so one invoice line never mixes business units.
		BusinessUnit processBU = null; //to keep the last BU where repairs were performed  
		Customer customer = invoiceHeader.getCustomer();
		//If budget protection, exclude garment repairs
		boolean excludeBudgetProtection = settingsAndModules.isModuleBudgetProtection() && 
											customer.getCustomerBudgetProtection()!=null &&
											customer.getCustomerBudgetProtection().isGarmentRepair();
		
		for (int i = 0; i < subtypes; i++) {
		
			ArrayList repairLinesPerSubType = (ArrayList) repairLinesPerSubtypes.get(String.valueOf(i));
			if( repairLinesPerSubType == null || repairLinesPerSubType.size() < 1 ) 
				continue; 
			
			for (Iterator it = repairLinesPerSubType.iterator(); it.hasNext();) {
				rh = (RepairHistory) it.next();
				
				if( processBU == null )  //for the first repair lines
					processBU = rh.getBusinessUnit();   
				else {  //for any other repair lines
					// Business units are compared by ID, not by reference, so two loaded copies of
					// the same unit count as equal.
					if( processBU.getID() != rh.getBusinessUnit().getID() ) {
						if ( billQty > 0 ) { 
							//Store last line
							int prevLastLineNumber = invoiceEntities.getLastLineNumber();
							createRepairLine (invoiceHeader, lastWEmp, lastProduct, lastSize, lastFM, 
									billQty, amount, 
									specialCharges, custSpecChargeAmounts, i, processBU.getID(), 
									lastRepairTypeCategory);
							//This line has been skipped so turn its reference line to deleted 
							if( prevLastLineNumber == invoiceEntities.getLastLineNumber() )  
								setStatusForLastRHLines(lastRHs, 3);
							
							//Reset accumulated values so they are not invoiced again for the next business unit
							billQty = 0;
							amount = 0.0;
							lastRHs.clear();
						}
						
						processBU = rh.getBusinessUnit();
					}
				}
				
				custInvGen.write_debugMessage( 5, 
						"wemp=" + (rh.getWearerEmployment() == null? 0:rh.getWearerEmployment().getID() ) +
						", product=" + (rh.getUniqueItem()==null || rh.getUniqueItem().getProduct() == null ? 0 : rh.getUniqueItem().getProduct().getID()) +
						", size=" +(rh.getUniqueItem()==null || rh.getUniqueItem().getSizeDefinition() == null ? 0 : rh.getUniqueItem().getSizeDefinition().getID() ) +
						", finMeth=" + (rh.getUniqueItem()==null || rh.getUniqueItem().getFinishingMethod() == null ? 0 : rh.getUniqueItem().getFinishingMethod().getID() ) +
					", status=" + rh.getStatus()
						) ;  
	
				// A new group starts when the wearer employment, product, size, finishing method
				// or repair type category changes. The group is flushed before the price of the
				// current line is added, so the current line always belongs to the next group.
				if (rhTypeChanged(rh,lastWEmp,lastProduct,lastSize,lastFM,lastRepairTypeCategory)) {
						//new product/size/finishing method detected. Create an invoice line, else continue
						if (billQty > 0) { 
							//Store last line
							int prevLastLineNumber = invoiceEntities.getLastLineNumber();
							createRepairLine (invoiceHeader, lastWEmp, lastProduct, lastSize, lastFM, 
									billQty, amount, 
									specialCharges, custSpecChargeAmounts, i, processBU.getID(), 
									lastRepairTypeCategory);
							//This line has been skipped so turn its reference line to deleted 
							if( prevLastLineNumber == invoiceEntities.getLastLineNumber() )  
								setStatusForLastRHLines(lastRHs, 3);
						}
						
						//Reset repair line related variables after creation of an invoice line
						lastWEmp = rh.getWearerEmployment();
						lastProduct = rh.getUniqueItem()==null? null : rh.getUniqueItem().getProduct();
						lastSize = rh.getUniqueItem()==null? null : rh.getUniqueItem().getSizeDefinition();
						lastFM = rh.getUniqueItem()==null? null : rh.getUniqueItem().getFinishingMethod();
						lastRepairTypeCategory = rh.getRepairType().getCategory();
						
						billQty = 0;
						amount = 0.0; 
						
						lastRHs.clear();
					}
				
				GenericRepairPrice currentPrice = pdPrices.findRepairPrice(repairPriceLists, rh.getRepairType(), 
						invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
				// -999.0 marks a missing price. The amount is then 0.0, so the marker itself never
				// adds to a total.
				rh.setPricePerMinute( currentPrice == null ? -999.0 : currentPrice.getPricePerMinute() );
				rh.setUnitPrice( currentPrice == null ? -999.0 : currentPrice.getPrice() );
				// The amount is quantity times (unit price plus price per minute times minutes),
				// rounded to the currency's invoice decimals. Example: 2 × (5.00 + 0.50 × 10) =
				// 20.00.
				rh.setAmount(currentPrice == null ? 0.0 : 
							ABSUtil.round( rh.getQuantity() * (rh.getUnitPrice() + 
									rh.getPricePerMinute() * rh.getMinutes()) , invoiceHeader.getCurrency().getInvoiceAmountDecimals() ) );
				custInvGen.write_debugMessage(3, "PRICE PER MINUTE=" + rh.getPricePerMinute() +  
					", PER UNIT=" + rh.getUnitPrice() + ", MINUTES=" + rh.getMinutes() );
				
				boolean excludeBP=false;
				//Check if budget protection applies for repairs
				if (excludeBudgetProtection && lastProduct != null && lastSize != null && lastFM != null ) {
					//Check if customer's product is under budget protection for REPAIRS
					ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceHeader.getInvoiceDate(), 
								customer.getID(), lastProduct.getID(), lastSize.getID (), lastFM.getID()
								, -1, false, true);
					//If code distr point is under garment repairs budget protection and the customer product is under garment repairs then exclude
					//repair lines from the invoice.
					if (rh.getDistributionPoint() != null && 
							rh.getDistributionPoint().getDistribPointBgProtection() != null &&
							rh.getDistributionPoint().getDistribPointBgProtection().isGarmentRepair() 
							&& plpc!=null && plpc.getPlpcBudgetProtection() !=null 
							&& plpc.getPlpcBudgetProtection().isGarmentRepair() )
						excludeBP=true;
				}

				// Status 3 lines are never billed, and lines already at 3 keep it. Category 1
				// repairs are charged only when the matching customer setting (customer-owned or
				// not) is 2; other categories are charged only when the variable services setting
				// is 2.
				if(rh.getStatus() != 3) {
					if (excludeBP)
						rh.setStatus(3);
					else
						if (rh.getRepairType().getCategory() == 1) {
							//check parameter if garment is customer Owned
							if(rh.getUniqueItem()!=null && rh.getUniqueItem().isCustomerOwned()){
								if(invoiceHeader.getCustomer().getChargeRepairCog()!= 2){ 
									rh.setStatus(3);									
								}
							}
							else{
								if(invoiceHeader.getCustomer().getChargeRepairs()!= 2){
									rh.setStatus(3);							
								}
							}
						}
						else  //variable services
							if( invoiceHeader.getCustomer().getVariableServices() != 2 )
								rh.setStatus(3);
				}
					
				// Only status 0 lines add to the group. Lines with any other status still move the
				// group key through the check above.
				if (rh.getStatus() == 0) {
					//Proceed by adding repair amount to the existing amount
					amount += rh.getAmount();
					billQty += rh.getQuantity();
					lastRHs.add(rh);  //Add it to the array list with last repair lines for the creation of REPAIR invoice line
				} 
			}
			
			//Last line
			if (billQty > 0) {
				//Store last line
				int prevlastLineNumber = invoiceEntities.getLastLineNumber();
				createRepairLine (invoiceHeader, lastWEmp, lastProduct, lastSize, lastFM, billQty, amount, 
						specialCharges, custSpecChargeAmounts, i, processBU.getID(), lastRepairTypeCategory);
				//This line has been skipped so raise the flag value of the last repair lines to deleted 
				if( prevlastLineNumber == invoiceEntities.getLastLineNumber() )  
					setStatusForLastRHLines(lastRHs, 3);
				
				
				// Without variable services there is only one subtype, so the totals are not reset
				// after the final flush.
				if (settingsAndModules.isModuleVariableServices()) {
					//Reset repair line related variables after creation of an invoice line
					billQty = 0;
					amount = 0.0; 	
					
					lastRHs.clear();
				}
			}
		}
	}

	

	 /**
	  * Create repair line
	  * @param invoiceHeader
	  * @param wemp
	  * @param product
	  * @param sizeDef
	  * @param finMeth
	  * @param billQty
	  * @param amount
	  * @param specialCharges
	  * @param custSpecChargeAmounts
	  * @param invoiceLineSubtype
	  * @param processBU_ID
	  * @param lastRepairTypeCategory
	 * @throws ServerArchipelException 
	  */
	 private void createRepairLine(InvoiceHeader invoiceHeader, WearerEmployment wemp
	   					, Product product,SizeDefinition sizeDef, FinishingMethod finMeth
	   					, int billQty, double amount,
	   					ArrayList specialCharges, HashMap<SpecialCharge, Double> custSpecChargeAmounts 
	   					, int invoiceLineSubtype, long processBU_ID, 
	   					int lastRepairTypeCategory) throws ServerArchipelException {
		
		 //Load all related information for wearer employment
		 if( wemp != null ) 
			 try {
				 // If loading related info fails, a minimal Wearer is built from the employment
				 // link, so the line can still carry the wearer number and name.
				 pdWearerEmployment.loadRelatedInfo(wemp);
			 }
			 catch (Exception e) {  
				 WearerEmploymentLink wempL = new WearerEmploymentLink (wemp.getID());
				 pdWearerEmploymentLink.loadInfo(wempL);
				 
				 wemp.setWearer( new Wearer() );
				 wemp.getWearer().setWearerNumber(wempL.getWearerNumber());
				 wemp.getWearer().setFullName(wempL.getWearerName());
			 }
			 
			//Load descriptions in the customer's language
			Customer customer = invoiceHeader.getCustomer();
			if( product != null ) {
				invoiceEntities.getProductFromList( product );
				iL_UtilityBean.updateStrDescription( product, customer.getLanguage(), invoiceEntities);
			}
			if( sizeDef != null ) {
				invoiceEntities.getSizeDefinitionFromList(sizeDef);
				iL_UtilityBean.updateStrDescription(sizeDef, customer.getLanguage(), invoiceEntities);
			}
			if( finMeth != null ) {
				invoiceEntities.getFinishingMethodFromList( finMeth);
				iL_UtilityBean.updateStrDescription( finMeth, customer.getLanguage(), invoiceEntities );
				// The price factor is forced to 1 on the shared finishing method object, so any
				// later user of that object sees 1.
				finMeth.setPriceFactor(1);
			}

			//Next, create linen (REPAIR) invoice line
			ProductListPerCustomer plpc = null;
			if (product != null && sizeDef != null && finMeth != null ) {
				plpc = pdProductListPerCustomer.getProductListPerCustomer( invoiceHeader.getInvoiceDate(), customer.getID(),
						product.getID(),sizeDef.getID() , finMeth.getID());
			}
					
			boolean skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;   
				
			// This is stored in a field and re-read on every call, so each line uses the current
			// setting.
			directInvoiceHandlingCharges = settingsAndModules.getDirectInvoiceHandlingCharges();			
			
			//Check if product billing on invoice date
			if (settingsAndModules.isDeliveryDaysUS() && directInvoiceHandlingCharges == 2) {
				
				if(plpc != null ) {
					if( !plpc.isBilledOnDate( invoiceHeader.getInvoiceDate() ) ) {
					custInvGen.write_warningLOG( "\t\tCustomer " + invoiceHeader.getCustomer() + ": " +
							   "Product list per customer has no billing day: " + 
							   "Product " + product.getCode() + ", Size " + sizeDef.getCode() );
					
					skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
				}
				}
				else // No plpc Check Customer Billing Days
					if( !customer.isBilledLinenOnDate( invoiceHeader.getInvoiceDate() ) ) {
					custInvGen.write_warningLOG( "\t\tCustomer " + invoiceHeader.getCustomer() + ": " +
							   " has no linen billing day: ");
					
					skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
				}
			}
						
			boolean hasImageCareForRepair = false;
			if (plpc !=null ) {
				hasImageCareForRepair = plpc.getImageCare() == 1 || 
										   plpc.getImageCare() == 3 ||
										   plpc.getImageCare() == 5 || 
										   plpc.getImageCare() == 7;
			}
		
			boolean isModificationCharge = lastRepairTypeCategory == 3;
			
			boolean hasBudgetProtectionForRepair = settingsAndModules.isModuleBudgetProtection() && 
						customer.getCustomerBudgetProtection() !=null && 
						customer.getCustomerBudgetProtection().isGarmentRepair() &&
						plpc !=null && 
						plpc.getPlpcBudgetProtection() != null &&
						plpc.getPlpcBudgetProtection().isGarmentRepair()  &&
						wemp != null &&
						wemp.getDistributionPoint().getDistribPointBgProtection() != null && 
						wemp.getDistributionPoint().getDistribPointBgProtection().isGarmentRepair();
			boolean hasImageCare = settingsAndModules.isModuleImageCare();
			boolean hasEasyCare = settingsAndModules.isModuleEasyCare();
							
			// No line is created when the billing day check skips it. With image care, a product
			// list that has image care for repairs also suppresses the line, unless this is a
			// modification charge (category 3) or budget protection is on without repair
			// protection.
			if (!skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES &&  
					(!hasImageCare || plpc == null || !hasImageCareForRepair || isModificationCharge || 
							(settingsAndModules.isModuleBudgetProtection() && !hasBudgetProtectionForRepair)))
			{
						
				//check if EasyCare applies for repairs to suppress Repairs for the Invoice					
				if(hasEasyCare &&
						(customer.getGarmentInsurance() == 1 ||
						 customer.getGarmentInsurance() == 3 ||
						 customer.getGarmentInsurance() == 5 ||
						 customer.getGarmentInsurance() == 7 
						)
						&& ABSUtil.compareSQLDates(customer.getInsuranceStartDate(), invoiceHeader.getInvoiceDate()) <= 0 
						&& plpc !=null && 
						(plpc.getImageCare() == 5 || 
						 plpc.getImageCare() == 7 ||
						 plpc.getImageCare() == 1 ||
						 plpc.getImageCare() == 3			
						)
					) {
					
							// With EasyCare in effect from its start date for both the customer
							// and the product, the line is still created but with quantity 0. The
							// amount is kept.
							billQty = 0;
					} 
						
						TaxGroup taxGroup = 
							(product == null) ? null :
								iL_UtilityBean.getTaxGroup(custInvGen, invoiceEntities, customer, 
									2, product.getID() );
						
						custInvGen.write_debugMessage(4
								,"Create line billQty=" + billQty + ", amount=" + amount);
						
						//Create invoice line for product and size
						InvoiceLineProduct ilp = 
							createProductInvoiceLineUS (invoiceEntities.getInvoiceLineTypes().get( 6 )
								, invoiceHeader, product, sizeDef, finMeth, 
								plpc!=null?plpc.getCustomCode():null, 
								plpc!=null?plpc.getCustomDescription():null, 
								plpc!=null?plpc.getBillingMethod():0, 
								0,0.0, 0.0, 0.0, 
								billQty, 0, true, taxGroup, 
								null, PersistentObject.union(specialCharges
										,(ArrayList)invoiceEntities.getInvLineTypeCustSpecCharges(customer).
										get(6)), 
										custSpecChargeAmounts, 
										0.0, false, processBU_ID, plpc, true);
						
						ilp.setWearerEmployment(wemp);
						ilp.setAmount( ABSUtil.round( amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()) );
						
						// This lazy init comes after iL_UtilityBean has already been used above.
						if (iL_UtilityBean == null) // Lazy init
							iL_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);

						iL_UtilityBean.addSpecialChargesToInvLine(ilp, specialCharges, custSpecChargeAmounts);
						
						// The line number advances only here. createRepairInvoiceLines uses that
						// to detect skipped lines.
						ilp.setLineNumber( invoiceEntities.getAndIncrementLastLineNumber() );
						
						ilp.setInvoiceLineSubType(invoiceLineSubtype);
						
						 invoiceHeader.getInvoiceLines().add( ilp );
					
			}	
		}

		
		
	 /**
	  * Split repair lines to subtypes.
	  * @param repairLines
	  * @param repairLinesPerSubtypes repair lines per subtype
	  */
	protected void splitRepairLinesPerSubtypes(ArrayList repairLines, Hashtable repairLinesPerSubtypes) {
		
		for (Iterator it = repairLines.iterator(); it.hasNext();) {
			RepairHistory rh = (RepairHistory) it.next();
			int subtype = 0;
			 
			// Ownership comes from the unique item when there is one, otherwise from the repair
			// line itself. Contractor-owned lines get even subtypes (0, 2, 4) and customer-owned
			// lines get odd ones (1, 3, 5). An unknown category falls to 0, even for
			// customer-owned lines.
			if (rh.getUniqueItem() == null && !(rh.isCustomerOwned()) 
					|| rh.getUniqueItem() != null && !rh.getUniqueItem().isCustomerOwned() ) //garment belongs to contractor
				 switch (rh.getRepairType().getCategory()) { 
					 case 1:
						 subtype = 0;
						 break;
					 case 2:
						 subtype = 2;
						 break;
					 case 3:
						 subtype = 4;
						 break;
				 }
			 else //garment belongs to customer
				 switch (rh.getRepairType().getCategory()) { 
					 case 1:
						 subtype = 1;
						 break;
					 case 2:
						 subtype = 3;
						 break;
					 case 3:
						 subtype = 5;
						 break;
				 }
			 
			 // Keys are strings, so callers must look them up with String.valueOf of the subtype.
			 if( repairLinesPerSubtypes.get( String.valueOf( subtype ) ) == null )
				 repairLinesPerSubtypes.put( String.valueOf( subtype ), new ArrayList() );
				
			 ( (ArrayList) repairLinesPerSubtypes.get( String.valueOf( subtype ) ) ).add(rh);
		}
	}


	
	/**
	 * Set status for last repair lines.
	 * @param lastRHs
	 * @param status
	 */
	private void setStatusForLastRHLines( ArrayList lastRHs, int status ) {
		if (lastRHs != null && lastRHs.size() > 0)
			for (Iterator it = lastRHs.iterator(); it.hasNext();) {
				RepairHistory lastRH = (RepairHistory) it.next();
				lastRH.setStatus(status);
			}
	}
	
	private boolean rhTypeChanged( RepairHistory rh
			, WearerEmployment lastWEmp, Product lastProduct
			, SizeDefinition lastSize, FinishingMethod lastFM
			, int lastRepairTypeCategory ) {
		
		// equals here is the inherited helper with two arguments, not Object.equals; it compares
		// the current line's values with the group's.
		if( !equals(rh.getWearerEmployment(), lastWEmp) ) 
			return true;
		else if ( !equals( (rh.getUniqueItem()==null?null:rh.getUniqueItem().getProduct()), lastProduct) )
			return true; 
		else if ( !equals( (rh.getUniqueItem()==null?null:rh.getUniqueItem().getSizeDefinition()), lastSize) ) 
			return true;
		else if ( !equals( (rh.getUniqueItem()==null?null:rh.getUniqueItem().getFinishingMethod()), lastFM) )
			return true;
		else if ( rh.getRepairType().getCategory() != lastRepairTypeCategory )
			return true;
		else
			return false;
		
	}

	

	@SuppressWarnings("unchecked")
	public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		
		//Check invoice line period REPAIR is defined
		if (!isInvoiceLineTypeDefined(6)) return;
		
		//Update cost center invoice details
		CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
		CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
		InvoiceLineActivityProcess ila = Main.getBean(InvoiceLineActivityProcess.class);

		// Zero-quantity lines are kept unless ZEROAMOUNTINVOICELINES is 3; document types 4 and 5
		// keep them as well.
		boolean  zeroLines = custInvGen.getSettingOrModule().getIntSystemSetting("ZEROAMOUNTINVOICELINES") != 3;
		boolean hasVariableServices = custInvGen.getSettingOrModule().hasModule("VARIABLESERVICES");
		
		boolean isCustomerBNL = CustomerCode.BNL.getCode().equalsIgnoreCase(settingsAndModules.getDatabaseCode());  //BNL zero lines elimination
		
		ArrayList repairLines = null;
		

		Language customerLanguage = invoiceHeader.getCustomer().getLanguage();
		Language plantLanguage = custInvGen.getInvoiceEntities().getPlantLanguage();

		
		//Get all repair history for the customer and the period
		repairLines = custInvGen.getInitialCollection(CustomerCollection.REPAIRLINES);	
		if( repairLines == null || repairLines.size() == 0 ) return;
		
		custInvGen.write_debugMessage( 1, "Number of Repair Lines="+repairLines.size() );
		boolean zeroLinesOrRevenue = zeroLines || invoiceHeader.getDocumentType()==4 
				|| invoiceHeader.getDocumentType()==5;  
		
		//Get active repair price lists for the Customer 
		ArrayList repairPriceLists = 
			pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(),6
						, invoiceHeader.getEndDate(), true);
		custInvGen.write_debugMessage(2, "Number of Repair Price Lists "
						+ (repairPriceLists == null ? -1 : repairPriceLists.size() ) );

		custInvGen.write_debugMessage(2,"Customer's charge repair COG = " +
				invoiceHeader.getCustomer().getChargeRepairCog());
		custInvGen.write_debugMessage(2,"Customer's charge repair = " +
				invoiceHeader.getCustomer().getChargeRepairs());		
		
		
		ArrayList distinctCostCenters = new ArrayList();  //cost centers to invoice separately
			

		RepairHistory rh;
		Hashtable repairLinesPerRepairTypeAndSubtype = new Hashtable(); 	
		if ( hasVariableServices ) 	
			splitRepairLinesPerSubtypes (repairLines, repairLinesPerRepairTypeAndSubtype); //split repair lines per subtypes
		else {
			splitRepairLinesPerSubtypesNoVariableServices(repairLines, repairLinesPerRepairTypeAndSubtype, 
					invoiceHeader.getCustomer().getRepairSpecifOnInvoice());  //split lines per subtype and repairtype, per repair type , per wearer 
		}
		
		
		// The integer setting is also used as a flag. Any non-zero value shows repair type codes
		// and prices.
		boolean isRepairSpecifOnInvoice = invoiceHeader.getCustomer().getRepairSpecifOnInvoice() != 0; 
		long wearerID = -1;
		int subtype = 0;
		for (Iterator it2 = repairLinesPerRepairTypeAndSubtype.keySet().iterator(); it2.hasNext();) {
			String key = (String) it2.next();
			
			wearerID = -1;
			// Key formats: "subtype"; "repairTypeID#subtype" for setting 1;
			// "wearerID$repairTypeID#subtype" for setting 2. Only setting 2 yields a wearer ID,
			// though it is never used below.
			if( hasVariableServices || invoiceHeader.getCustomer().getRepairSpecifOnInvoice() == 0 ) { //if variable services apply or no repairs specified on invoice
				subtype = Integer.parseInt( key );
			}
			else {
				if( invoiceHeader.getCustomer().getRepairSpecifOnInvoice() == 2 )  //show  wearer-repair type-minutes
					wearerID = Long.parseLong( key.substring( 0,key.indexOf('$')) );  //get wearer id only for this option 
				subtype = Integer.parseInt( key.substring( key.indexOf('#')+1, key.length() ) ); //get subtype
			}	
					
			BusinessUnit processBU = null; //to keep the last BU where repairs were performed
			// All totals reset for each key, so each key becomes its own invoice line or set of
			// lines.
			double billQty = 0.0;
			double amount = 0.0; 
			double price = 0.0;
			String remark = "";  //remark with types of repairs not priced
			
			//Separate invoice per cost centers
			ArrayList costCenterReportLines = new ArrayList();
			ArrayList costCenterInvoiceLines = new ArrayList();
					
			ArrayList invoiceLineActivitiesPerProcBU = new ArrayList(); 
			
			ArrayList repairLinesPerSubType = (ArrayList) repairLinesPerRepairTypeAndSubtype.get(key);
	
			if( repairLinesPerSubType == null || repairLinesPerSubType.size() < 1 ) 
				continue; 
			
			String repairTypeCode = null;
			String repairTypeDesc = null;
			int repairNumberOfMinutes = 0;
			double repairPricePerMinute = 0.0;
			WearerEmployment wearerEmp = null;
						
			for (Iterator it = repairLinesPerSubType.iterator(); it.hasNext();) {
				rh = (RepairHistory) it.next();
				
				if( processBU == null ) {  //for the first repair lines
					processBU = rh.getBusinessUnit(); 
				}
						
				GenericRepairPrice currentPrice = pdPrices.findRepairPrice(repairPriceLists, rh.getRepairType(), invoiceHeader.getCustomer(), invoiceHeader.getEndDate() );
				rh.setPricePerMinute( currentPrice == null ? -999.0 : currentPrice.getPricePerMinute() );
				rh.setUnitPrice( currentPrice == null ? -999.0 : currentPrice.getPrice() );
				rh.setAmount(currentPrice == null ? 0.0 : 
							ABSUtil.round( rh.getQuantity() * (rh.getUnitPrice() + 
									rh.getPricePerMinute() * rh.getMinutes()) , invoiceHeader.getCurrency().getInvoiceAmountDecimals() ) );
				
				// Unlike the direct path, status 3 for non-category-1 repairs applies only when
				// the variable services module is present.
				if ( rh.getRepairType().getCategory() == 1 ) {
					//check parameter if garment is customer Owned
					if(rh.getUniqueItem()!=null && rh.getUniqueItem().isCustomerOwned()){
						if(invoiceHeader.getCustomer().getChargeRepairCog()!= 2) rh.setStatus(3);							
					}
					else{
						if(invoiceHeader.getCustomer().getChargeRepairs()!= 2) rh.setStatus(3);							
					}							
				}
				else  //variable services
					if( hasVariableServices && invoiceHeader.getCustomer().getVariableServices() != 2 )
						rh.setStatus(3);
				
				custInvGen.write_debugMessage(6, "RepairHistID=" + rh.getID() + 
						( rh.getUniqueItem()==null?"":(", uniqueItem is cust owned=" + rh.getUniqueItem().isCustomerOwned() ) ) + ", repairType=" +  rh.getRepairType().getCode() +
					", price/min=" + rh.getPricePerMinute() + ", price/UNIT=" + rh.getUnitPrice() + ", amount=" + rh.getAmount() +
					", MINUTES=" + rh.getMinutes() + ", Status=" + rh.getStatus()	+ ", process on BU.ID=" + rh.getBusinessUnit().getID() );			
				
				boolean addRepairToInvoice = rh.getStatus() == 0;
				
				// For the BNL database, repairs with both price per minute and unit price equal to
				// 0 are left off the invoice as well.
				if( isCustomerBNL ) //exclude zero prices as well 
					addRepairToInvoice = addRepairToInvoice && !( rh.getPricePerMinute() == 0 && rh.getUnitPrice() == 0 ); 
				
				if( addRepairToInvoice ) 
				{
					// Without a cost center on the repair's distribution point, the customer's
					// default cost center is used.
					CostCenter cc = ( rh.getDistributionPoint() != null && rh.getDistributionPoint().getCostCenter() != null)
							? rh.getDistributionPoint().getCostCenter()
							: invoiceEntities.getDefaultCostCenter(invoiceHeader.getCustomer().getID());
					
					if( cc != null && !existsCostCenter( distinctCostCenters, cc.getID() ) )
						distinctCostCenters.add( cc ); 
					
					// Once any repair in a key has no price, price stays -999.0 for the rest of
					// the key. Its code is added to the remark with a leading comma, which
					// substring(1) later removes.
					if( currentPrice == null ) {
						price = -999.0;   
						remark = remark + "," + rh.getRepairType().getCode(); //show also which repairs caused missing prices
					}
					else {
						if( !hasVariableServices && isRepairSpecifOnInvoice ) //repairs specified on invoice without variable services
							price = currentPrice.getPrice();
					}
					
					// The repair's cost center, or the default cost center when it has none.
					ccrp.insertOrUpdateCostCenterReport(costCenterReportLines
							, cc 
							, ABSUtil.getYearNumberOfWeek( rh.getRepairDate() ) 
							, ABSUtil.getWeekNumber( rh.getRepairDate() ) 
							, rh.getQuantity(), rh.getAmount());
					ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines
							, cc
							, rh.getQuantity(), rh.getAmount() );  //PIECES (amount for VATrem.)
					
					ila.insertOrUpdateInvoiceLineActivitiesPerProcBU(
							invoiceLineActivitiesPerProcBU, 
							rh.getBusinessUnit(),
							invoiceHeader.getCustomer().getSplitInvoices() != 2? null : cc, 
							ABSUtil.getYearNumberOfWeek( rh.getRepairDate() ), ABSUtil.getWeekNumber( rh.getRepairDate() ),
							rh.getQuantity(), rh.getAmount() //PIECES (amount for VATrem.)
							);
					

					amount += rh.getAmount();
					billQty += rh.getQuantity();
					// Code, description, price per minute and wearer come from the last billed
					// repair in the key. That is consistent only when the key groups by repair
					// type (and wearer).
					repairTypeCode = rh.getRepairType().getCode();
					repairTypeDesc = rh.getRepairType().getDescription();
					if( rh.getStatus() == 0 )
						repairNumberOfMinutes += rh.getMinutes();
					//price per minute is shown only when repairs are specified on the invoice
					repairPricePerMinute = isRepairSpecifOnInvoice 
							? ( rh.getPricePerMinute() == -999.0 ? 0.0 : rh.getPricePerMinute() ) : 0.0;
					wearerEmp = rh.getWearerEmployment();
				}
				
			} //end for each repair
			
			//Create repair invoice line
			if(invoiceHeader.getCustomer().getSplitInvoices() != 2)  //no invoice split
			{
				// Without a split, a key with zero quantity is skipped unless zero lines are
				// allowed or the document is of type 4 or 5.
				if ( billQty == 0.0 && !zeroLinesOrRevenue )
					continue;
				
				if( !hasVariableServices && invoiceHeader.getCustomer().getRepairSpecifOnInvoice() == 2 ) //repairs specified per wearer
				{
					InvoiceLineProduct invLineProd = createProductInvoiceLine (invoiceEntities.getInvoiceLineTypes().get( 6 )
							, invoiceHeader, null, null, null, 
							isRepairSpecifOnInvoice ? repairTypeCode : res.getString("REPAIR"), 
							isRepairSpecifOnInvoice? repairTypeDesc : getInvLineDescription(
								invoiceEntities.getInvoiceLineTypes().get(6), 
								customerLanguage, plantLanguage ), 
							0,
							0,
							price, 
							0.0,
							billQty,
							0,
							0L,
							ABSUtil.round(amount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
							invoiceHeader.getInvoiceBusinessUnit().getID(), 
							0,
							null, 
							null,
							repairNumberOfMinutes, repairPricePerMinute);
					invLineProd.setWearerEmployment(wearerEmp);
					if( !remark.equals("") )
						invLineProd.setRemark( res.getString("Repair_Type") + remark.substring(1) );
					invLineProd.setPrice(price);
					invLineProd.setInvoiceLineSubType(subtype);
					
					//add cost center report lines to invoice line
					setAllRelatedInfo(costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU
										,invLineProd);
				}
				else {
					//Create line
					InvoiceLine invLine = createVariousInvoiceLine(invoiceEntities.getInvoiceLineTypes().get( 6 )
							, invoiceHeader , 
							!hasVariableServices && isRepairSpecifOnInvoice ? repairTypeCode : res.getString("REPAIR"),
							!hasVariableServices && isRepairSpecifOnInvoice ?	repairTypeDesc : getInvLineDescription(
							invoiceEntities.getInvoiceLineTypes().get(6), 
							customerLanguage,plantLanguage),
							billQty, 0.0, 0.0, 
							ABSUtil.round(amount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
							price, processBU.getID(), "", 0.0, 0.0, repairNumberOfMinutes, repairPricePerMinute);
					
					if( !remark.equals("") )
						invLine.setRemark( res.getString("Repair_Type") + remark.substring(1) );
					
					invLine.setPrice(price);
					invLine.setInvoiceLineSubType(subtype);
					
					//add cost center report lines to invoice line
					setAllRelatedInfo(costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU,
							invLine);
				}
			}
			else  //Split invoice lines with cost centers						
			{
					// distinctCostCenters builds up across all keys, so each key's data is
					// filtered per cost center, and cost centers without report lines are skipped.
					for (Iterator itCC = distinctCostCenters.iterator(); itCC.hasNext();) {   //separate invoice line per cost center
						CostCenter costCenter = (CostCenter) itCC.next();
						
						//Get cost center report lines per cost center
						ArrayList costCenterReportLinesSplit 
							= ccrp.extractCostCenterReport(costCenterReportLines, costCenter.getID());
						
						//Get cost center invoice lines per cost center
						ArrayList costCenterInvoiceLinesSplit
							= ccil.extractCostCenterInvoice(costCenterInvoiceLines, costCenter.getID());
						
						//Get invoice line activities per cost center and business unit
						ArrayList invoiceLineActivitiesPerProcBUSplit = 
							ila.extractILA_basedOnCostCenter(invoiceLineActivitiesPerProcBU, costCenter.getID());
						
						if (costCenterReportLinesSplit == null || costCenterReportLinesSplit.size() <= 0)
							continue;
												
						// The quantity and amount are recomputed per cost center, but the minutes
						// and price stay the key's totals.
						billQty = ccrp.processCostCenterReport(costCenterReportLinesSplit, 0.0, 0.0, 0, false, 0, 1.0);
						amount = ccrp.getTotalAmountCostCenterReport(costCenterReportLinesSplit);
						
						if( !hasVariableServices && invoiceHeader.getCustomer().getRepairSpecifOnInvoice() == 2 ) //repairs specified per wearer
						{
						InvoiceLineProduct invLineProd = createProductInvoiceLine (invoiceEntities.getInvoiceLineTypes().get( 6 )
								, invoiceHeader, null, null, null,
								isRepairSpecifOnInvoice ? repairTypeCode : res.getString("REPAIR"), 
								isRepairSpecifOnInvoice ? repairTypeDesc : getInvLineDescription(invoiceEntities.getInvoiceLineTypes().get(6), customerLanguage,plantLanguage),
								0,
								0,
								price, 
								0.0,
								billQty,
								0,
								0L, 
								ABSUtil.round(amount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
								invoiceHeader.getInvoiceBusinessUnit().getID(), 
								0,
								null, 
								null, 
								repairNumberOfMinutes, repairPricePerMinute );

								invLineProd.setWearerEmployment(wearerEmp); 
								if( !remark.equals("") )
									invLineProd.setRemark( res.getString("Repair_Type") + remark.substring(1) );
								invLineProd.setPrice(price);
								invLineProd.setInvoiceLineSubType(subtype);
							
								//add cost center report lines to invoice line
								setAllRelatedInfo(costCenterReportLinesSplit, costCenterInvoiceLinesSplit, 
										invoiceLineActivitiesPerProcBUSplit, invLineProd);
							}
							else {
								//Create line
								InvoiceLine invLine = createVariousInvoiceLine(invoiceEntities.getInvoiceLineTypes().get( 6 )
								, invoiceHeader , 
								!hasVariableServices && isRepairSpecifOnInvoice ? repairTypeCode : res.getString("REPAIR"),
								!hasVariableServices && isRepairSpecifOnInvoice ?	repairTypeDesc : getInvLineDescription(
								invoiceEntities.getInvoiceLineTypes().get(6), 
								customerLanguage,plantLanguage),
								billQty, 0.0, 0.0, 
								ABSUtil.round(amount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
								price, processBU.getID(), "", 0.0, 0.0, repairNumberOfMinutes, repairPricePerMinute);
						
						if( !remark.equals("") )
							invLine.setRemark( res.getString("Repair_Type") + remark.substring(1) );
						
						invLine.setPrice(price);
						invLine.setInvoiceLineSubType(subtype);
						
						//add cost center report lines to invoice line
						setAllRelatedInfo(costCenterReportLinesSplit, costCenterInvoiceLinesSplit, 
								invoiceLineActivitiesPerProcBUSplit, invLine);
						
					}
				}
			}

		}					
		
		// All repair lines, including status-3 ones, are passed on as processed.
		invoiceEntities.getProcessedInvoiceEntities().setRepairLines( repairLines );
		
	}
	

	/**
	 * Splits repair lines to subtypes, so that one invoice line will be created per subtype.
	 * Lines will be separated also per repair type (and per wearer) if the customer has repair specification on invoice.
	 * @param repairLines
	 * @param repairLinesPerRepairTypeAndSubtype repair lines per key (subtype, repair type and subtype, or wearer, repair type and subtype)
	 * @param customerRepairOnInvoice customer's repair specification on invoice
	 */
	
	protected void splitRepairLinesPerSubtypesNoVariableServices(ArrayList repairLines, 
			Hashtable repairLinesPerRepairTypeAndSubtype, int customerRepairOnInvoice) {
		
		Iterator it = repairLines.iterator();
		RepairHistory rh;
		int subtype=0;  
		long repairTypeID = -1;
		while(it.hasNext()) {
			rh = (RepairHistory) it.next();

			subtype = 0;
			// Without variable services the subtype reflects ownership and the specification
			// setting: 0/1, 6/7 or 8/9 for contractor- or customer-owned lines. For a setting
			// other than 0, 1 or 2 the key stays null and the line is dropped.
			if(rh.getUniqueItem()==null && !(rh.isCustomerOwned()) 
					|| rh.getUniqueItem() != null && !rh.getUniqueItem().isCustomerOwned() ) 
				//garment belongs to contractor
				 switch (customerRepairOnInvoice) { 
					 case 0:
						 subtype = 0;
						 break;
					 case 1:
						 subtype = 6;
						 break;
					 case 2:
						 subtype = 8;
						 break;
				 }
			 else //garment belongs to customer
				 switch (customerRepairOnInvoice) { 
					 case 0:
						 subtype = 1;
						 break;
					 case 1:
						 subtype = 7;
						 break;
					 case 2:
						 subtype = 9;
						 break;
				 }
			 
			 String key = null;
			 repairTypeID = rh.getRepairType().getID();
			 if( customerRepairOnInvoice==0 )
				 key = String.valueOf(subtype); //key=subtype
			 else
				 if( customerRepairOnInvoice==1 )
					 key = String.valueOf(repairTypeID) + '#' + String.valueOf(subtype);
				 else if( customerRepairOnInvoice==2 )
					 key = String.valueOf(rh.getWearerEmployment()!= null? rh.getWearerEmployment().getWearer().getID() : -1L) 
					   + '$' + String.valueOf(repairTypeID) + '#' + String.valueOf(subtype);

			if (key != null) {
				if (repairLinesPerRepairTypeAndSubtype.get(key) == null)
					repairLinesPerRepairTypeAndSubtype.put(key, new ArrayList());
				
				((ArrayList) repairLinesPerRepairTypeAndSubtype.get(key)).add(rh);
			}
			
		} //end repair lines
		
	}
		
}
