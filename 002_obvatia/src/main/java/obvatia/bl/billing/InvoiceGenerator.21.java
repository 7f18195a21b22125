package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.DTOSQItemsInCirculation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Generate invoice according to type given
 *
 */
@Service
@Scope("prototype")
@Deprecated
public class InvoiceGenerator extends InvoiceGenerator_Rent{
	
	/**
	 * Process on sq item circulation line
	 */
	private void createRENTInArrearInvoiceLinesFromSQItem(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, Date startDate,
			ProductListPerCustomer plpc, WearerEmployment wEmp, ArrayList sqLines,
			Hashtable deliveredAmtIncludingNoChargePerPrice,
			Hashtable allActiveRENTPricesPerDate, boolean rentReturnPoolItems)
					throws ServerArchipelException {
		
		if (sqLines==null) return;

		double discount = plpc.getCurrentDiscountValue(2);

		long invQuantity = 0;
		//PRICE, REPORT LINE
		Hashtable costCenterReportLinesPerPrice = new Hashtable();
		Hashtable costCenterInvoiceLinesPerPrice = new Hashtable(); 
		Hashtable costCenterReportBeyondLinesPerPrice = new Hashtable();
		Hashtable costCenterInvoiceBeyondLinesPerPrice = new Hashtable(); 
		Hashtable costCenterReportDepositStockLinesPerPrice = new Hashtable();
		Hashtable costCenterInvoiceDepositStockLinesPerPrice = new Hashtable(); 
		Hashtable costCenterReportLinesPerPricePool = new Hashtable();
		Hashtable costCenterInvoiceLinesPerPricePool = new Hashtable();
		ArrayList costCenterReportLinesFreeOfCharge = new ArrayList();
		ArrayList costCenterInvoiceLinesFreeOfCharge = new ArrayList();

		Hashtable invoicelineActivitiesPerProcBU_PerPrice = new Hashtable();
		Hashtable invoicelineActivitiesBeyondPerProcBU_PerPrice = new Hashtable();
		Hashtable invoicelineActivitiesDepositStockPerProcBU_PerPrice = new Hashtable();
		Hashtable invoicelineActivitiesFreeOfChargePerProcBU = new Hashtable();

		int startYear = ABSUtil.getYearNumberOfWeek(startDate);
		int startWeek = ABSUtil.getWeekNumber(startDate);

		if(useSQItemFromPreviousWeek){
			startDate = ABSUtil.getDatePlusWeeks(startDate,-1);
			startYear = ABSUtil.getYearNumberOfWeek(startDate);
			startWeek = ABSUtil.getWeekNumber(startDate);
		}

		showDebugMessage(proxyPL,logProcessing,3,"process SQItemInCirculation" + (rentReturnPoolItems?"for Return Pool items":"")+ ": start date="+startDate+ ", start year="+startYear+", start week="+startWeek);

		if(wEmp!=null) showDebugMessage(proxyPL,logProcessing,4, "wemp="+wEmp.getID());
		Date lastDateFromWeekBeforeEndDate =  ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getEndDate()); 
		int maxYear = 	ABSUtil.getYearNumberOfWeek(lastDateFromWeekBeforeEndDate);
		int maxWeek = ABSUtil.getWeekNumber(lastDateFromWeekBeforeEndDate);
		boolean useBudget = false;
		if(hasTextileControlling && plpc.getBudgetUsage()==2 &&  plpc.getCustomerBudegetDef() != null) {
			CustomerBudgetDefinition budget = plpc.getCustomerBudegetDef();
			if(!( (ABSUtil.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate())<=0 && ABSUtil.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate())>=0) && budget.isUsedForInvoicing()) ){  
			} else {
				useBudget = true;
			}
		}
		ArrayList allProcessingBU = (ArrayList) allProcessingBUPerActivity.get(plpc.getProduct().getProductGroup().getActivity());

		double coef = invoiceHeader.getCustomer().getContractCoefficient()==0?1:invoiceHeader.getCustomer().getContractCoefficient();

		for ( Iterator it = sqLines.iterator(); it.hasNext();) {
			DTOSQItemsInCirculation sqItemInCirculation = (DTOSQItemsInCirculation) it.next();
			boolean dateOk = true;
			if(invoiceHeader.getInvoiceFrequency().getID()==115L || invoiceHeader.getInvoiceFrequency().getID()==112L|| isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())){
				
				dateOk = (maxYear==sqItemInCirculation.getStatusQuoHeader().getYear() && maxWeek==sqItemInCirculation.getStatusQuoHeader().getWeek()) ;  
			}else {
				dateOk  =  (startYear<sqItemInCirculation.getStatusQuoHeader().getYear() || (startYear==sqItemInCirculation.getStatusQuoHeader().getYear() && startWeek<=sqItemInCirculation.getStatusQuoHeader().getWeek()));	
				
				int startYearPLPC = ABSUtil.getYearNumberOfWeek(plpc.getDateActive());
				int startWeekPLPC = ABSUtil.getWeekNumber(plpc.getDateActive());
				int endYearPLPC = ABSUtil.getYearNumberOfWeek(plpc.getDateInactive());
				int endWeekPLPC = ABSUtil.getWeekNumber(plpc.getDateInactive());
				dateOk = dateOk && ( (startYearPLPC <= sqItemInCirculation.getStatusQuoHeader().getYear()&& startWeekPLPC <= sqItemInCirculation.getStatusQuoHeader().getWeek())
						|| startYearPLPC < sqItemInCirculation.getStatusQuoHeader().getYear());
				int startYearNewPLPC = ABSUtil.getYearNumberOfWeek(plpc.getDateUtilCorrection());
				int startWeekNewPLPC = ABSUtil.getWeekNumber(plpc.getDateUtilCorrection());
				// when the corrected PLPC starts in the week this one ends, that end week itself is excluded
				if(plpc.getDateUtilCorrection()!=null && (startYearNewPLPC==endYearPLPC && endWeekPLPC==startWeekNewPLPC)){
					dateOk = dateOk && ( (endYearPLPC>=sqItemInCirculation.getStatusQuoHeader().getYear() && endWeekPLPC > sqItemInCirculation.getStatusQuoHeader().getWeek())||
							endYearPLPC > sqItemInCirculation.getStatusQuoHeader().getYear());
				} else {
					dateOk = dateOk && ( (endYearPLPC>=sqItemInCirculation.getStatusQuoHeader().getYear() && endWeekPLPC >= sqItemInCirculation.getStatusQuoHeader().getWeek())||
							endYearPLPC > sqItemInCirculation.getStatusQuoHeader().getYear());
				}
			}
			if(wEmp!=null && sqItemInCirculation.getWearerEmploymentID()<0 ) {
				showWarningMessage(proxyPL,logProcessing,res.getString("msgSQONWEARERLEVEL"));
				continue;
			}
			boolean wearerOk = wEmp==null  || (wEmp!=null && wEmp.getID()==sqItemInCirculation.getWearerEmploymentID()); 
			if ( !dateOk || !wearerOk ||	
					!(plpc.getProduct().getID() == sqItemInCirculation.getProductID()
							&& ((plpc.getSizeDefinition().getID() == sqItemInCirculation.getSizeDefID()) || plpc.getSizeDefinition().getCode().equals("*"))
							&& (plpc.getFinishingMethod().getID() == sqItemInCirculation.getFinishingMethodID())))
			{
				continue;
			}

			invQuantity += sqItemInCirculation.getTotalCircInv();
			//PRICE VALID AT THE STATUS QUO DATE
			double price =   getPriceAtWeekend(sqItemInCirculation.getStatusQuoHeader().getStatusQuoDate(),allActiveRENTPricesPerDate);
			if(invoiceHeader.getInvoiceFrequency().getID()==112L){

				//GET THE COEFFICIENT FROM CUSTOMER RENT PRICE LINK ATTACHED
				GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
				if(rentPriceFromPLPC instanceof CustomerRentPrice)
					coef = ((CustomerRentPrice) rentPriceFromPLPC).getCoefficient();
				
				
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef); 

			}

			showDebugMessage(proxyPL,logProcessing,4, 
					"QTYRENTED="+sqItemInCirculation.getQtyRentedPerPiece()+
					", QTYBEYOND="+sqItemInCirculation.getBeyondLifeTimeCirc()+
					", QTYSEASONFREE="+sqItemInCirculation.getFreeSeasonCircInv()+
					", QTYDEPOSITSTOCK="+sqItemInCirculation.getQtyRentedDepositStock()+
					", QTYRENTEDPOOL="+sqItemInCirculation.getQtyRentedPerPiecePool()+
					", YEAR="+sqItemInCirculation.getStatusQuoHeader().getYear()+
					", WEEK="+sqItemInCirculation.getStatusQuoHeader().getWeek()+
					", price="+price+", BU_ID="+sqItemInCirculation.getStatusQuoHeader().getProcessBusinessUnitID());

			String budgetCode = "";
			if(hasTextileControlling) {
				if (useBudget){
					if(sqItemInCirculation.isNoDepartmentBudget()){
						budgetCode = "";
					} else {
						budgetCode = plpc.getCustomerBudegetDef().getCode();
					}
				}
				if(!budgetCode.equals("")){
					ArrayList<PLPCDistribPointNoBudget> list = plpc.getAllPLPCDistribPointNoBudget();
					if(list!=null){
						for(Iterator i = list.iterator();i.hasNext();){
							PLPCDistribPointNoBudget plpcDistribPointNoBudget = (PLPCDistribPointNoBudget) i.next();
							if(sqItemInCirculation.getDistributionPointID() == plpcDistribPointNoBudget.getDistributionPoint().getID())
								budgetCode = "";
						}
					}
				}
			}

			createCCLinesFromSQItemInCirculation(sqItemInCirculation.getQtyRentedPerPiece()- sqItemInCirculation.getFreeSeasonCircInv(),
					sqItemInCirculation.getBeyondLifeTimeCirc(),
					sqItemInCirculation.getQtyRentedDepositStock(),
					sqItemInCirculation.getQtyRentedPerPiecePool(),
					plpc.isShowFOCRentOnInvoice()? sqItemInCirculation.getFreeIssuedCircInv()+sqItemInCirculation.getFreeSeasonCircInv()+sqItemInCirculation.getQtyCustomerRentStop()+(plpc.getPercentageAfterDepreciation()==0?sqItemInCirculation.getBeyondLifeTimeCirc():0):0,
							new CostCenter(sqItemInCirculation.getCostCenterID()), 
							costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, 
							costCenterReportBeyondLinesPerPrice, costCenterInvoiceBeyondLinesPerPrice, 
							costCenterReportDepositStockLinesPerPrice, costCenterInvoiceDepositStockLinesPerPrice, 
							costCenterReportLinesPerPricePool, costCenterInvoiceLinesPerPricePool,
							costCenterReportLinesFreeOfCharge, costCenterInvoiceLinesFreeOfCharge,
							sqItemInCirculation.getStatusQuoHeader().getYear(), sqItemInCirculation.getStatusQuoHeader().getWeek(), plpc.getPercentageAfterDepreciation(), price, 0,false,rentReturnPoolItems, budgetCode, (allProcessingBU.size()>0?new BusinessUnit(sqItemInCirculation.getStatusQuoHeader().getProcessBusinessUnitID()):null),
									invoicelineActivitiesPerProcBU_PerPrice, invoicelineActivitiesBeyondPerProcBU_PerPrice, invoicelineActivitiesDepositStockPerProcBU_PerPrice, invoicelineActivitiesFreeOfChargePerProcBU);

			it.remove();

		}

		//INVOICE LINE PRODUCT PROCESSED IN THIS PERIOD FOR ACTIVE NORMAL PART OF THE LIFE TIME
		if(costCenterReportLinesPerPrice!=null && costCenterReportLinesPerPrice.size()!=0 && !rentReturnPoolItems) {
			Iterator itCostCenterReportLinesPerPrice = costCenterReportLinesPerPrice.keySet().iterator();
			while (itCostCenterReportLinesPerPrice.hasNext()) {
				KeyStructure key = (KeyStructure) itCostCenterReportLinesPerPrice.next();
				ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
				ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
				ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);

				int deliveredAmtIncludingNoCharge = getDeliveredAmtIncludingNoChargefromHTHT(key.getPrice(), deliveredAmtIncludingNoChargePerPrice);
				 
				double price = key.getPrice();
								
				double discount1 = discount;
				if(isNETPRICEONINVOICE && price!=-999) {
					price = getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
					discount1=0;
				}
				
				double quantity = processCostCenterReport(costCenterReportLines,price,discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor(),invoiceHeader,1);
				if (quantity>0 ) { 

					processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU,price,discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,true,plpc.getFinishingMethod().getPriceFactor(), false, invoiceHeader, 1);

					double notRoundedAmount = 0;
					if(price!=-999)
						notRoundedAmount = processCostCenterInvoiceFillDelQty(costCenterInvoiceLines,price,discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,deliveredAmtIncludingNoChargePerPrice,plpc.getFinishingMethod().getPriceFactor(),invoiceHeader,1);
					InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1],
							invoiceHeader,plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(),
							plpc.getSoilCountMethod(),price,discount1, quantity, deliveredAmtIncludingNoCharge,0,notRoundedAmount,plpc.getRentBusinessUnit().getID(),0, key.getBudget(),plpc);
					
					if(invoiceHeader.getInvoiceFrequency().getID()==112L){
						invLine.setContractCoefficient(coef);
					}

					if(wEmp!=null) {
						pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);
						invLine.setInvoiceLineSubType(1L);
						invLine.setWearerEmployment(wEmp);
						invLine.setInventoryQty(invQuantity);
					}

					//FILL THE ARRAYLIST OF CostCenterReportLine AND CostCenterInvoiceLine FOR THIS InvoiceLineProduct;
					invLine.setAllCostCenterReportLines(costCenterReportLines);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
					boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU);
					if(hasMoreBU)
						createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU,invLine);
					else
						if(invoicelineActivitiesPerProcBU!=null &&invoicelineActivitiesPerProcBU.size()==1)
							invLine.setProcessingBusinessUnit(getUniqueProcessBU(invoicelineActivitiesPerProcBU));

				}

			}
		}
		
		//INVOICE LINE PRODUCT PROCESSED IN THIS PERIOD FOR ACTIVE BEYOND LIFE TIME PART OF THE LIFE TIME
		if(costCenterReportBeyondLinesPerPrice!=null && costCenterReportBeyondLinesPerPrice.size()!=0  && !rentReturnPoolItems) {
			Iterator itCostCenterReportLinesPerPrice = costCenterReportBeyondLinesPerPrice.keySet().iterator();
			while (itCostCenterReportLinesPerPrice.hasNext()) {
				KeyStructure key = (KeyStructure) itCostCenterReportLinesPerPrice.next();
				ArrayList costCenterReportBeyondLines = (ArrayList) costCenterReportBeyondLinesPerPrice.get(key);
				ArrayList costCenterInvoiceBeyondLines = (ArrayList) costCenterInvoiceBeyondLinesPerPrice.get(key);
				ArrayList invoicelineActivitiesBeyondPerProcBU = (ArrayList) invoicelineActivitiesBeyondPerProcBU_PerPrice.get(key);

				double price = key.getPrice();
				
				double discount1 = 100 - plpc.getPercentageAfterDepreciation();
				if(isNETPRICEONINVOICE && price!=-999) {
					price = getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
					discount1 = 0;
				}									
				double quantity = processCostCenterReport(costCenterReportBeyondLines,price,discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor(),invoiceHeader,1);
				double notRoundedAmount = 0;
				if(price!=-999)
					notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceBeyondLines,price,discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor(),invoiceHeader,1);
				//ACTIVITIES ON BEYOND LIFETIME ARE MANAGED BY ACTIVITIES JUST LIKE PRODUCT PIECES
				processInvoiceLineActivitiesPerProc(invoicelineActivitiesBeyondPerProcBU,price,discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,true,plpc.getFinishingMethod().getPriceFactor(), false, invoiceHeader,1);
				InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1],invoiceHeader,plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),plpc.getCustomDescription(), plpc.getBillingMethod(),
						plpc.getSoilCountMethod(),price,discount1, quantity,0,0,notRoundedAmount,plpc.getRentBusinessUnit().getID(),0,key.getBudget(),plpc);

				if(wEmp!=null) {
					pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);
					invLine.setInvoiceLineSubType(1L);
					invLine.setWearerEmployment(wEmp);				
				}

				invLine.setAllCostCenterReportLines(costCenterReportBeyondLines);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceBeyondLines);

				boolean hasMoreBU = hasMoreBU(invoicelineActivitiesBeyondPerProcBU);
				if(hasMoreBU)
					createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesBeyondPerProcBU,invLine);
				else
					if(invoicelineActivitiesBeyondPerProcBU!=null &&invoicelineActivitiesBeyondPerProcBU.size()==1)
						invLine.setProcessingBusinessUnit(getUniqueProcessBU(invoicelineActivitiesBeyondPerProcBU));

			}
		}

		//INVOICE LINE PRODUCT PROCESSED IN THIS PERIOD FOR DEPOSIT STOCK
		if(costCenterReportDepositStockLinesPerPrice!=null && costCenterReportDepositStockLinesPerPrice.size()!=0  && !rentReturnPoolItems) {
			Iterator itCostCenterReportLinesPerPrice = costCenterReportDepositStockLinesPerPrice.keySet().iterator();
			while (itCostCenterReportLinesPerPrice.hasNext()) {
				KeyStructure key = (KeyStructure) itCostCenterReportLinesPerPrice.next();
				ArrayList costCenterReportDepositStockLines = (ArrayList) costCenterReportDepositStockLinesPerPrice.get(key);
				ArrayList costCenterInvoiceDepositStockLines = (ArrayList) costCenterInvoiceDepositStockLinesPerPrice.get(key);
				ArrayList invoicelineActivitiesDepositStockPerProcBU = (ArrayList) invoicelineActivitiesDepositStockPerProcBU_PerPrice.get(key);

				double price = key.getPrice();
				
				
				double discount1 = discount;
				double priceForDepositStock = -999;
				if (price!=-999) priceForDepositStock = ABSUtil.round(price * plpc.getDepositStockChargePercentage()/100, invoiceHeader.getCurrency().getDecimals());
				if(isNETPRICEONINVOICE && price!=-999) {
					priceForDepositStock = getNETPrice(priceForDepositStock, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
					discount1 = 0;
				}									
				double quantity = processCostCenterReport(costCenterReportDepositStockLines,priceForDepositStock,discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor());
				double notRoundedAmount = 0;
				if(price!=-999)
					notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceDepositStockLines,priceForDepositStock,discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor(), invoiceHeader,1);
				processInvoiceLineActivitiesPerProc(invoicelineActivitiesDepositStockPerProcBU,price,discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor());
				InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing,invoiceLineTypes[1], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), 
						priceForDepositStock,discount1,quantity,0,0,notRoundedAmount, plpc.getRentBusinessUnit().getID(),0,key.getBudget(),plpc);

				invLine.setInvoiceLineSubType(14L);
				if(wEmp!=null) {
					pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);
					invLine.setWearerEmployment(wEmp);
					invLine.setInventoryQty(invQuantity);
				}

				invLine.setAllCostCenterReportLines(costCenterReportDepositStockLines);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceDepositStockLines);
				boolean hasMoreBU = hasMoreBU(invoicelineActivitiesDepositStockPerProcBU);
				if(hasMoreBU)
					createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesDepositStockPerProcBU,invLine);
				else
					if(invoicelineActivitiesDepositStockPerProcBU!=null &&invoicelineActivitiesDepositStockPerProcBU.size()==1)
						invLine.setProcessingBusinessUnit(getUniqueProcessBU(invoicelineActivitiesDepositStockPerProcBU));
			}
		}

		//INVOICE LINE PRODUCT FOR RETURN POOL ITEMS NOT RETURNED ONLY ACTIVE IF BUSINESS RULE MUST CHARGE THESE PIECES, WHICH
		//IN BL ARE MARKED AS POOL ITEMS
		if(costCenterReportLinesPerPricePool!=null && costCenterReportLinesPerPricePool.size()!=0 && plpc.getChargeRentNoReturnPoolAfterWeeks()>0  && plpc.isCodeUniquely() && plpc.getInventoryBillingType()==4) {

			if(!recOnSiteInventory)
				showDebugMessage(proxyPL,logProcessing, 3, "No invoice line for Rent Not Returned Pool Items will be created because system setting RECORDONSITEINVENTORY = N.");

			Iterator itcostCenterReportLinesPerPricePool = costCenterReportLinesPerPricePool.keySet().iterator();
			while (itcostCenterReportLinesPerPricePool.hasNext() && recOnSiteInventory) {
				KeyStructure key = (KeyStructure) itcostCenterReportLinesPerPricePool.next();
				ArrayList costCenterReportPoolLines = (ArrayList) costCenterReportLinesPerPricePool.get(key);
				ArrayList costCenterInvoicePoolLines = (ArrayList) costCenterInvoiceLinesPerPricePool.get(key);

				double price = key.getPrice();
				
				double discount1 = discount;
				if(isNETPRICEONINVOICE && price!=-999) {
					price = getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
					discount1 = 0;
				}				
				double quantity = processCostCenterReport(costCenterReportPoolLines,price,discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor());
				double notRoundedAmount = 0;
				if(price!=-999)
					notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoicePoolLines,price,discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor(), invoiceHeader,1);				
				InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1],invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), 
						price,discount1,quantity,0,0,notRoundedAmount,plpc.getRentBusinessUnit().getID(),0,key.getBudget() ,plpc);

				invLine.setInvoiceLineSubType(44L);
				invLine.setWearerEmployment(null);
				invLine.setInventoryQty(0.0);
				invLine.setAllCostCenterReportLines(costCenterReportPoolLines);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoicePoolLines);
			}
		}

		//INVOICE LINE PRODUCT FOR FREE OF CHARGE PIECES
		if(costCenterReportLinesFreeOfCharge!=null && costCenterReportLinesFreeOfCharge.size()!=0) {

			double quantity = processCostCenterReport(costCenterReportLinesFreeOfCharge,0,0,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor());
			processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesFreeOfCharge,0,0,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor(), invoiceHeader,1);
			InvoiceLineType invLineType = invoiceLineTypes[1];
			ArrayList<InvoiceLineSubType> invLineSubTypes = new ArrayList<InvoiceLineSubType>();
			InvoiceLineSubType invLineSubType = new InvoiceLineSubType();
			invLineSubType.setSubtype(45L);
			invLineSubTypes.add(invLineSubType);
			invLineType.setSubType(invLineSubTypes);

			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invLineType,invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), 
					0,0,quantity,0,0,plpc.getRentBusinessUnit().getID(),0,null,plpc);

			invLine.setInvoiceLineSubType(45L);

			invLine.setWearerEmployment(null);
			invLine.setInventoryQty(0.0);
			invLine.setAllCostCenterReportLines(costCenterReportLinesFreeOfCharge);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesFreeOfCharge);
		}


		// let's save memory
		costCenterReportLinesPerPrice.clear();
		costCenterInvoiceLinesPerPrice.clear();
		costCenterReportBeyondLinesPerPrice.clear();
		costCenterInvoiceBeyondLinesPerPrice.clear();
		costCenterReportDepositStockLinesPerPrice.clear();
		costCenterInvoiceDepositStockLinesPerPrice.clear();
		costCenterReportLinesPerPricePool.clear();
		costCenterInvoiceLinesPerPricePool.clear();

		costCenterReportLinesPerPrice = null;
		costCenterInvoiceLinesPerPrice= null;
		costCenterReportBeyondLinesPerPrice= null;
		costCenterInvoiceBeyondLinesPerPrice= null;
		costCenterReportDepositStockLinesPerPrice= null;
		costCenterInvoiceDepositStockLinesPerPrice= null;
		costCenterReportLinesPerPricePool= null;
		costCenterInvoiceLinesPerPricePool= null;

	}	
}
