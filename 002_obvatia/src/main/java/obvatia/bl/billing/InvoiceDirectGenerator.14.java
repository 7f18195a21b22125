package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RepairHistory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Scope("prototype")
@Service
@Deprecated
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator_OldMechanism {
	private ScheduledProcessLogFile logProcessing = null;
	private int directInvoiceHandlingCharges;
	private boolean skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;

	
	
	private int createRestockingLines(ProxyCallbackProgressListener proxyPL, 
										Customer customer,
										InvoiceHeader invoiceHeader, 
										ArrayList restockingLines, 
										ArrayList specialCharges,
										Hashtable custSpecChargeAmounts,
										int lastLineNumber) 
		throws ServerArchipelException
	{
		showDebugMessage(proxyPL, logProcessing, 2,  "Create restocking lines");
		
		// An empty or null list writes no line and returns the line number unchanged.
		if (restockingLines==null || restockingLines.size()==0)
			return lastLineNumber;

		double price = 0.0, billQty = 0.0, amount = 0.0;
		String remark = "";
		OutOfCirculationHistory och;
		BusinessUnit processBU = null;
		// One restocking fee price is used for all records; without one, residual value is -999.0
		// and amounts are 0.0.
		IPOPrice poPrice = pdCustomerRestockingFeePrice.getActualPrice (invoiceHeader.getCustomer().getID(), 
																				invoiceHeader.getInvoiceDate());
		// Budget protection exclusion needs both the customer and later the distribution point and
		// product list set up for garment setup.
		boolean excludeBudgetProtection = hasBudgetProtection && customer.getCustomerBudgetProtection()!=null &&
										customer.getCustomerBudgetProtection().isGarmentSetup (); 

		//loop the restocking lines
		for (Iterator it=restockingLines.iterator(); it.hasNext(); )
		{
			och = (OutOfCirculationHistory) it.next ();
			// Records are grouped only by process business unit, so input should be sorted by it
			// for one line per unit.
			if (processBU==null)
				processBU = och.getProcessBusinessUnit ();
			else if (processBU.getID()!=och.getProcessBusinessUnit ().getID())
			{
				//business unit changed -> write line
				if (billQty!=0.0)
				{
					price = (poPrice==null?-999.0:poPrice.getPrice ());
					String code = res.getString("RESTOCK"),
						   description = res.getString("RESTOCK_DESCR");
					InvoiceLine invLine = createVariousInvoiceLine (invoiceLineTypes[12], 
																	invoiceHeader, 
																	code, 
																	description, 
																    ABSUtil.round (amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals ()), 
																	0.0, 
																	true, 
																	null, 
																	null, 
																	null, 
																	price,
																	specialCharges,
																	custSpecChargeAmounts,
																	processBU.getID());
					invLine.setBilledQty (billQty);
					lastLineNumber++;
					invLine.setLineNumber (lastLineNumber);	
					// Subtype 12 marks restocking lines, matching the line type index used above.
					invLine.setInvoiceLineSubType (12L);	//restocking
					invoiceHeader.getInvoiceLines().add (invLine);
					billQty = 0.0;
					amount = 0.0;
				}
				processBU = och.getProcessBusinessUnit ();
			}

			//update residual value
			och.setResidualValue (poPrice==null?-999.0:poPrice.getPrice ());
			
		    if ( excludeBudgetProtection )
            {
		        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer (	invoiceHeader.getInvoiceDate(), 
	                    customer.getID(),
	                    och.getProduct ().getID (),
	                    och.getSizeDefinition ().getID (),
	                    -1L,
	                    -1,
	                    false);
	
	            // plpc is used without a null check once the distribution point qualifies, so a
	            // product list entry is expected for every such record.
	            if ( och.getDistributionPoint () != null && och.getDistributionPoint ().getDistribPointBgProtection ().isGarmentSetup () && 
	                 plpc.getPlpcBudgetProtection () != null && plpc.getPlpcBudgetProtection ().isGarmentSetup () )
	            { 
	                //Budget protection on garment setup for Distribution Point and ProductListPerCustomer: exclude record
	                och.setStatus (3);
	            }
            }

		    // Amount is residual value times quantity, e.g. 2.50 x 4 = 10.00, rounded to the
		    // invoice decimals.
		    och.setAmount (poPrice==null?0.0:ABSUtil.round (och.getResidualValue ()*och.getQuantity (), invoiceHeader.getCurrency().getInvoiceAmountDecimals ()));
			showDebugMessage(proxyPL, logProcessing, 3,  "Price="+och.getResidualValue ()+", QTY="+och.getQuantity()+", STATUS="+och.getStatus ());
			
			//process the record if not processed yet
			if (och.getStatus()==0)
			{
				amount += och.getAmount ();
				billQty += och.getQuantity();
			}
		}
		
		//create last line
		if (billQty!=0.0)
		{
			price = (poPrice==null?-999.0:poPrice.getPrice ());
			String code = res.getString("RESTOCK"),
				   description = res.getString("RESTOCK_DESCR");
			InvoiceLine invLine = createVariousInvoiceLine (invoiceLineTypes[12], 
															invoiceHeader, 
															code, 
															description, 
															ABSUtil.round (amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals ()), 
															0.0, 
															true, 
															null, 
															null,
															null,
															price,
															specialCharges,
															custSpecChargeAmounts,
															processBU.getID());
			invLine.setBilledQty(billQty);
			lastLineNumber++;
			invLine.setLineNumber (lastLineNumber);	
			invLine.setInvoiceLineSubType (12L);	//restocking
			invoiceHeader.getInvoiceLines ().add(invLine);
		}
		
		return lastLineNumber;
	}
	
	
	
	private int createRepairInvoiceLines(	ProxyCallbackProgressListener proxyPL, 
											Customer customer,
											InvoiceHeader invoiceHeader, 
											ArrayList repairLines, 
											ArrayList specialCharges,
											Hashtable custSpecChargeAmounts,
											int lastLineNumber) 
		throws ServerArchipelException
	{
		showDebugMessage(proxyPL, null, 2, "Create REPAIR lines");
		
		if (repairLines==null || repairLines.size()==0)
			return lastLineNumber;
			
		ArrayList repairPriceLists = pdPrices.getAllActivePriceLists (invoiceHeader.getCustomer(), 
																			6,
																			invoiceHeader.getInvoiceDate(), true);
		// The first record seeds the grouping keys so it does not trigger a group change and flush
		// an empty line.
		RepairHistory rh1 = (RepairHistory) repairLines.get(0);
		WearerEmployment lastWEmp = rh1.getWearerEmployment();
		Product lastProduct = rh1.getUniqueItem()!=null?rh1.getUniqueItem().getProduct():null;
		SizeDefinition lastSize = rh1.getUniqueItem()!=null?rh1.getUniqueItem().getSizeDefinition():null;
		FinishingMethod lastFM = rh1.getUniqueItem()!=null?rh1.getUniqueItem().getFinishingMethod():null;
		// Every repair history record is assumed to have a repair type; a null one fails here and
		// in rhTypeChanged.
		int lastRepairTypeCategory = rh1.getRepairType ().getCategory ();
		int billQty = 0;
		double amount = 0.0;
		RepairHistory rh = null;
		ArrayList lastRHs = new ArrayList ();
		
		int subtypes = 1; 
		Hashtable repairLinesPerSubtypes = new Hashtable ();
		// With variable services the records are split into subtype buckets keyed "0" to "9";
		// otherwise all records go to subtype 0.
		if (hasVariableServices)
		{
			subtypes = 10;
			splitRepairLinesPerSubtypes (repairLines, repairLinesPerSubtypes);
		}
		else	//always NORMAL REPAIR lines, subtype 0
		{
			subtypes = 1;	
			repairLinesPerSubtypes.put (String.valueOf (0), repairLines);
		}
		
		BusinessUnit processBU = null;
		boolean excludeBP = false;
		boolean excludeBudgetProtection = hasBudgetProtection && customer.getCustomerBudgetProtection()!=null &&
										customer.getCustomerBudgetProtection().isGarmentRepair (); 
		
		// Subtypes are processed in order 0 to 9, and the line subtype written is the bucket index
		// i.
		for (int i=0; i<subtypes; i++)
		{
			ArrayList repairLinesPerSubType = (ArrayList) repairLinesPerSubtypes.get (String.valueOf (i));
			if (repairLinesPerSubType==null || repairLinesPerSubType.size()<1)
				continue;	//skip this subtype
			
			//loop the repair lines
			for (Iterator it=repairLinesPerSubType.iterator(); it.hasNext(); )
			{
				rh = (RepairHistory) it.next();		
	
				//check if BusinessUnit changed
				if (processBU==null)
					processBU = rh.getBusinessUnit ();
				else if (processBU.getID()!=rh.getBusinessUnit().getID())
				{
					//business unit changed -> write line for the previous business unit
					if (billQty>0)
					{
						// Remembering the line number lets the caller detect that createRepairLine
						// wrote no line, which is the only signal that the accumulated records
						// were skipped.
						int prevLastLineNumber = lastLineNumber; 
						lastLineNumber = createRepairLine (proxyPL, 
															customer,
															invoiceHeader, 
															lastWEmp, 
															lastProduct, 
															lastSize, 
															lastFM, 
															billQty, 
															amount,
															specialCharges,
															custSpecChargeAmounts,
															lastLineNumber,
															i,
															processBU.getID(),
															lastRepairTypeCategory);
						
						//if no line created, exclude the last included RepairHistory records
						if (prevLastLineNumber==lastLineNumber)
							setStatusForLastRHLines (lastRHs, 3);
						billQty = 0;
						amount = 0.0;
						lastRHs.clear();
					}
					processBU = rh.getBusinessUnit ();
				}
					
				showDebugMessage(proxyPL, null, 5,
						"wemp="+(rh.getWearerEmployment()==null?0L:rh.getWearerEmployment().getID())+
						", product="+(rh.getUniqueItem()==null || rh.getUniqueItem().getProduct()==null?0L:rh.getUniqueItem().getProduct().getID())+
						", size="+(rh.getUniqueItem()==null || rh.getUniqueItem().getSizeDefinition()==null?0L:rh.getUniqueItem().getSizeDefinition().getID())+
						", finMeth="+(rh.getUniqueItem()==null || rh.getUniqueItem().getFinishingMethod()==null?0L:rh.getUniqueItem().getFinishingMethod().getID())+
						", status="+rh.getStatus());
					
				// A group ends when wearer employment, product, size, finishing method or repair
				// type category differs from the previous record, so input must be sorted by these
				// keys (and by business unit) for records to merge into one line.
				if (rhTypeChanged (rh, lastWEmp, lastProduct, lastSize, lastFM, lastRepairTypeCategory))
				{
					//create repair line
					if (billQty>0)
					{
						int prevLastLineNumber = lastLineNumber; 
						lastLineNumber = createRepairLine (proxyPL, 
															customer,
															invoiceHeader, 
															lastWEmp, 
															lastProduct, 
															lastSize, 
															lastFM, 
															billQty, 
															amount,
															specialCharges,
															custSpecChargeAmounts,
															lastLineNumber,
															i,
															processBU.getID(),
															lastRepairTypeCategory);
						
						//if no line created, exclude the last included RepairHistory records
						if (prevLastLineNumber==lastLineNumber)
							setStatusForLastRHLines (lastRHs, 3);
					}
					
					lastWEmp = rh.getWearerEmployment();
					lastProduct = (rh.getUniqueItem()==null?null:rh.getUniqueItem().getProduct());
					lastSize = (rh.getUniqueItem()==null?null:rh.getUniqueItem().getSizeDefinition());
					lastFM = (rh.getUniqueItem()==null?null:rh.getUniqueItem().getFinishingMethod());
					lastRepairTypeCategory = rh.getRepairType ().getCategory ();
					billQty = 0;
					amount = 0.0;				
					lastRHs.clear();
				}
	
				//find repair type in list
				GenericRepairPrice currentPrice = pdPrices.findRepairPrice (	repairPriceLists, 
																			rh.getRepairType(), 
																			invoiceHeader.getCustomer(), 
																			invoiceHeader.getEndDate ()); //check by enddate
				
				rh.setPricePerMinute (currentPrice==null?-999.0:currentPrice.getPricePerMinute ());
				rh.setUnitPrice (currentPrice==null?-999.0:currentPrice.getPrice ());
				// Amount is quantity times unit price plus minute price, e.g. 2 x (3.00 + 0.50 x 4
				// minutes) = 10.00, rounded to the currency's invoice decimals; with no price
				// found it is 0.0 and the unit prices are set to -999.0.
				rh.setAmount (currentPrice==null?0.0:
						ABSUtil.round (rh.getQuantity()*(rh.getUnitPrice()+rh.getPricePerMinute()*rh.getMinutes()), invoiceHeader.getCurrency().getInvoiceAmountDecimals ()));
				showDebugMessage(proxyPL, logProcessing, 3,  
						"PRICE PER MINUTE="+rh.getPricePerMinute()+", PER UNIT="+rh.getUnitPrice ()+", MINUTES="+rh.getMinutes());
		
				//if budget protection, then check if record must be excluded
				excludeBP = false;
				// The product list lookup uses the group's last product, size and finishing
				// method, which at this point already equal the current record's values after any
				// group switch above.
				if (excludeBudgetProtection && lastProduct!=null && lastSize!=null && lastFM!=null)
		        {
					ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer (	invoiceHeader.getInvoiceDate(), 
							customer.getID(),
							lastProduct.getID(),
							lastSize.getID(),
							lastFM.getID(),
							-1,
							false,
							true);

					if ( rh.getDistributionPoint () != null && rh.getDistributionPoint ().getDistribPointBgProtection () != null && rh.getDistributionPoint ().getDistribPointBgProtection ().isGarmentRepair () && 
					     plpc != null && plpc.getPlpcBudgetProtection () != null && plpc.getPlpcBudgetProtection ().isGarmentRepair () )
					{ 
					   //Budget protection on garment repair for Distribution Point and ProductListPerCustomer: exclude record
						excludeBP = true;
					}
		        }
				
				//exclude RepairHistory record if necessary (status 3 = excluded)
				if (rh.getStatus()!=3)
				{
					if (excludeBP)
						rh.setStatus (3);					
					else if (rh.getRepairType().getCategory()==1)
					{
						if (rh.getUniqueItem()!=null && rh.getUniqueItem().isCustomerOwned())
						{
							//customer owned garment: only charged when billed by price list
							if (invoiceHeader.getCustomer().getChargeRepairCog()!=2)
								rh.setStatus (3);
						}
						else
						{
							//only charged when billed by price list
							if (invoiceHeader.getCustomer().getChargeRepairs()!=2)
								rh.setStatus (3);
						}
					}
					else
					{
						//VARIABLE SERVICES: only charged when billed by price list
						if (invoiceHeader.getCustomer().getVariableServices()!=2)
						    rh.setStatus (3);
					}
				}
				
				//process the record if not processed yet
				if (rh.getStatus()==0)
				{	
					amount += rh.getAmount();
					billQty += rh.getQuantity();
					
					//add to list so that the associated repair history can be excluded when necessary
					lastRHs.add (rh);
				}			
			}
			
			
			//CREATE REPAIR LINE WITH REMAINING BILLQTY, AMOUNT where billqty>0
			if (billQty>0)
			{
				int prevLastLineNumber = lastLineNumber; 
				lastLineNumber = createRepairLine (	proxyPL, 
													customer,
													invoiceHeader, 
													lastWEmp, 
													lastProduct, 
													lastSize, 
													lastFM, 
													billQty, 
													amount,
													specialCharges,
													custSpecChargeAmounts,
													lastLineNumber,
													i,
													processBU.getID(),
													lastRepairTypeCategory);
				
				//if no line created, exclude the last included RepairHistory records
				if (prevLastLineNumber==lastLineNumber)
					setStatusForLastRHLines (lastRHs, 3);
				
				// With variable services each subtype gets its own line, so totals reset here;
				// otherwise the accumulators carry on into nothing, since only subtype 0 exists.
				if (hasVariableServices)
				{
					billQty = 0;
					amount = 0.0;				
					lastRHs.clear();
				}
			}
		}
		
		
		return lastLineNumber;
	}
	
	
	
	private int createRepairLine (	ProxyCallbackProgressListener proxyPL, 
									Customer customer,
									InvoiceHeader invoiceHeader,
									WearerEmployment wemp,
									Product product,
									SizeDefinition sizeDef,
									FinishingMethod finMeth,
									int billQty,
									double amount,
									ArrayList specialCharges,
									Hashtable custSpecChargeAmounts,
									int lastLineNumber,
									int invoiceLineSubtype,
									long processBU_ID,
									int lastRepairTypeCategory)
		throws ServerArchipelException
	{
		if (wemp!=null)
		{
		    try
		    {
		        // If loading related info fails, wearer number and name come from the employment
		        // link so the line can still show them.
		        pdWearerEmployment.loadRelatedInfo (wemp);
		    }
		    catch (Exception e)
		    {
		        //retrieve related person info from the employment link instead
		        WearerEmploymentLink wempL = new WearerEmploymentLink (wemp.getID());
		        pdWearerEmploymentLink.loadInfo (wempL);
		        wemp.setWearer (new Wearer ());
		        wemp.getWearer ().setWearerNumber (wempL.getWearerNumber ());
		        wemp.getWearer ().setFullName (wempL.getWearerName ());
		    }
		}
		
		if (product!=null)
		{
			loadProductFromList (product);
			updateStrDescription (product, customer.getLanguage());
		}

		if (sizeDef!=null)
		{
			loadSizeDefinitionFromList (sizeDef);
			updateStrDescription (sizeDef, customer.getLanguage());
		}
		
		if (finMeth!=null)
		{
			loadFinishingMethodFromList (finMeth);
			updateStrDescription(finMeth, customer.getLanguage());
			// The price factor is forced to 1 so the finishing method does not scale the already
			// computed amount.
			finMeth.setPriceFactor (1);
		}
		
		ProductListPerCustomer plpc = null;
		if (product!=null && sizeDef!=null && finMeth!=null)
			plpc = pdProductListPerCustomer.getProductListPerCustomer (invoiceHeader.getInvoiceDate(), 
		                                                            customer.getID(),
		                                                            product.getID(),
		                                                            sizeDef.getID(),
		                                                            finMeth.getID());
		
		// This field is reset on every call so a skip decided for one group never carries over to
		// the next.
		skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
		
		// When this applies, a line is written only if the product list per customer, or the
		// customer when no product list exists, is billed on the invoice date.
		if ( deliveryDaysUS && directInvoiceHandlingCharges == 2 ) 
		{
			if ( plpc != null )
			{
				if ( !plpc.isBilledOnDate (invoiceHeader.getInvoiceDate ()) )
				{
					showWarningMessage (	proxyPL, 
											logProcessing, 
											"\t\tCustomer "+invoiceHeader.getCustomer ()+": "+
											"Product list per customer has no billing day: "+
											"Product "+product.getCode ()+
											", Size "+sizeDef.getCode ());
					skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
				}
			}
			else
			{
				if ( !customer.isBilledLinenOnDate (invoiceHeader.getInvoiceDate ()) )
				{
					showWarningMessage (	proxyPL, 
											logProcessing, 
											"\t\tCustomer "+invoiceHeader.getCustomer ()+": "+
											" has no linen billing day: "
											);
					skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
				}
			}
		}
		
		boolean hasImageCareForRepair = false;
		
		if ( plpc != null )
		{
			// Image care values 1, 3, 5 and 7 count as covering repairs.
			hasImageCareForRepair = ( plpc.getImageCare () == 1 || plpc.getImageCare () == 3 ||
									  plpc.getImageCare () == 5 || plpc.getImageCare () == 7 );
		}
		
		boolean isModificationCharge = lastRepairTypeCategory == 3;
		
		boolean hasBudgetProtectionForRepair = hasBudgetProtection && customer.getCustomerBudgetProtection()!=null &&
											customer.getCustomerBudgetProtection().isGarmentRepair() && 
		                                     plpc != null && plpc.getPlpcBudgetProtection () != null && plpc.getPlpcBudgetProtection ().isGarmentRepair () && 
		                                     wemp != null && wemp.getDistributionPoint ().getDistribPointBgProtection () != null && wemp.getDistributionPoint ().getDistribPointBgProtection ().isGarmentRepair (); 
			                         
		// The line is skipped when billing is off for the date, or when image care covers the
		// repair and budget protection applies, unless the category is 3 (modification charge).
		if ( !skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES && 
			 ( !hasImageCare || plpc == null || !hasImageCareForRepair || 
			   isModificationCharge || !hasBudgetProtectionForRepair )
		   )
		{
				// With easy care and active garment insurance covering the item, the billed
				// quantity is zeroed while the amount is kept.
				if ( hasEasyCare && 
				( customer.getGarmentInsurance () == 1 || customer.getGarmentInsurance () == 3 || customer.getGarmentInsurance () == 5 || customer.getGarmentInsurance () == 7 ) &&
				ABSUtil.compareSQLDates (customer.getInsuranceStartDate (), invoiceHeader.getInvoiceDate ()) <= 0 &&
				plpc != null && ( plpc.getImageCare () == 5 || plpc.getImageCare () == 7 ||
				plpc.getImageCare () == 1 || plpc.getImageCare () == 3
				) )
				{
					billQty = 0;
				}

				TaxGroup taxGroup = (product == null ? null : getTaxGroup (customer, 2, product.getID ()) );
				
				showDebugMessage(proxyPL, null, 4, "Create line billQty="+billQty+", amount="+amount);
				InvoiceLineProduct ilp = createProductInvoiceLine (	proxyPL,
																	invoiceLineTypes[6], 
																	invoiceHeader, 
																	product, 
																	sizeDef, 
																	finMeth,
																	plpc!=null?plpc.getCustomCode ():null, 
																	plpc!=null?plpc.getCustomDescription ():null, 
																	plpc!=null?plpc.getBillingMethod ():0, 
																	0,
																	0.0,
																	0.0,
																	0,
																	billQty,
																	0,
																	true, 
																	taxGroup,
																	null, 
																	specialCharges,
																	custSpecChargeAmounts,
																	0.0,
																	false,
																	processBU_ID,
																	plpc);
				
				ilp.setWearerEmployment (wemp);
				
				//amount is already calculated with unitprice and minute price
				ilp.setAmount (ABSUtil.round (amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals ())); 
					
				addSpecialChargesToInvLine (ilp, specialCharges, custSpecChargeAmounts);	
				
				// Line numbers increase by one per written line; an unchanged return value means
				// no line was added.
				lastLineNumber++;
				ilp.setLineNumber (lastLineNumber);
				ilp.setInvoiceLineSubType (invoiceLineSubtype);
				invoiceHeader.getInvoiceLines().add (ilp);
		}
		
		return lastLineNumber;
	}
	
	
	
	private boolean rhTypeChanged (	RepairHistory rh, 
									WearerEmployment lastWEmp, 
									Product lastProduct, 
									SizeDefinition lastSize, 
									FinishingMethod lastFM,
									int lastRepairTypeCategory)
	{
		// Any differing key starts a new repair group; equals is expected to treat two nulls as
		// equal.
		if (!equals (rh.getWearerEmployment(), lastWEmp))
			return true;
		
		if (!equals (rh.getUniqueItem()==null?null:rh.getUniqueItem().getProduct(), lastProduct))
			return true;
		
		if (!equals (rh.getUniqueItem()==null?null:rh.getUniqueItem().getSizeDefinition(), lastSize))
			return true;
		
		if (!equals (rh.getUniqueItem()==null?null:rh.getUniqueItem().getFinishingMethod(), lastFM))
			return true;
		
		if (rh.getRepairType ().getCategory ()!=lastRepairTypeCategory)
			return true;
		
		return false;
	}
	
	
	
	/**
	 * Out of circulation records also split on process business unit, unlike repair records where
	 * the unit is checked separately.
	 */
	private boolean ochTypeChanged (OutOfCirculationHistory och, WearerEmployment lastWEmp, Product lastProduct, SizeDefinition lastSize, BusinessUnit processBU)
	{
		if (!equals (och.getWearerEmployment(), lastWEmp))
			return true;
		
		if (!equals (och.getProduct(), lastProduct))
			return true;
		
		if (!equals (och.getSizeDefinition(), lastSize))
			return true;
		
		if (!equals (och.getProcessBusinessUnit (), processBU))
			return true;
		
		return false;
	}
	
}
