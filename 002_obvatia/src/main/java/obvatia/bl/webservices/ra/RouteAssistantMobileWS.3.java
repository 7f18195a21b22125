package obvatia.bl.webservices.ra;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SafetyCheckPerTruck;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dto.ra.InvoiceDTO;
import obvatia.dto.ra.InvoiceLineDTO;
import obvatia.dto.ra.SafetyDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {	
	
	
	/**
	 * get safety checks that should be done on truck for specified route
	 * @param rc - route
	 * @return list of SafetyDTO, or null if there are none
	 */
	private List<SafetyDTO> exportSafetyChecksPerRoute(RouteControl rc)
	{
		List<SafetyDTO> safetyDTOList = null;
		SafetyDTO safetyDTO = null;
		
		try {
			//get safety checks per truck for this route.
			SelectionCriteria sc = new SelectionCriteria();
			// Checks are matched by truck code and plant of this route.
			sc.addCondition("code", 1, rc.getTruck().getCode(), 9);
			sc.addCondition("plant", 1, Long.valueOf(rc.getPlant().getID()), 9);
			ArrayList checks = pdSafetyCheckPerTruck.getCollection(sc);
			
			if(checks==null) return null;
			
			Iterator it = checks.iterator();
			while(it.hasNext()){
				SafetyCheckPerTruck sct = (SafetyCheckPerTruck)it.next();			
				boolean addCheck = false;
				//if last check date is the max date
				if(ABSUtil.compareSQLDates(sct.getLastCheckDate(),ABSUtil.getABSMaxDate())==0)
				{
					addCheck = true;
				}else{
					Date date = sct.getLastCheckDate();
					// A due date is the last check date plus 30, 7 or 1 days. An unknown frequency
					// leaves the last check date itself, so the check is due from that day.
					switch(sct.getSafetyCheck().getFrequency()){
						case 2: // MONTHLY
							date = ABSUtil.getDatePlusDays(date, 30);
							break;
						case 1: //WEEKLY
							date = ABSUtil.getDatePlusDays(date, 7);
							break;
						case 0: // DAILY
							date = ABSUtil.getDatePlusDays(date, 1);
							break;
					}
					
					//if driving date is not earlier than compared date 
					if(ABSUtil.compareSQLDates(rc.getDrivingDate(), date)>=0){
						addCheck = true;
					}
				}
				
				if(addCheck){
					safetyDTO = new SafetyDTO();
					safetyDTO.setSafetycode(sct.getSafetyCheck().getCode());
					safetyDTO.setDescription(sct.getSafetyCheck().getDescription());
					// New checks are sent as not done and not in maintenance.
					safetyDTO.setOk(false);
					safetyDTO.setMaintenance(false);
					//create list if null
					if(safetyDTOList==null) safetyDTOList = new ArrayList<SafetyDTO>();
					safetyDTOList.add(safetyDTO);
				}
			}
			return safetyDTOList;
		} catch (Exception ex) {
			writeError("Error while exporting safetychecks!  "+ex.getMessage(), ex);
		}
		return safetyDTOList;
	}
	
	
	
	/**
	 * export all lines for this invoice
	 * 
	 * @param invoiceDTO invoice whose lines are exported
	 * @param invoiceSpecialCharges special charge codes of the invoice
	 * @return list of InvoiceLineDTO, or null if there are none
	 */
	private ArrayList<InvoiceLineDTO> exportAllInvoiceLinesPerInvoice(InvoiceDTO invoiceDTO, ArrayList invoiceSpecialCharges){

		ArrayList<InvoiceLineDTO> invoiceLineDTOList = null;
		/*
		 * get all lines for this invoice
		 */
		SelectionCriteria invoiceLinesCriteria = new SelectionCriteria();
		invoiceLinesCriteria.addCondition("invoiceHeader", 1, Long.valueOf(invoiceDTO.getOriginal_id()), 9);

		ArrayList<InvoiceLine> invoiceLines = null;
		try {
			writeMessage("Start getCollection invoice lines for invoice# "+invoiceDTO.getInvoiceNumber(), 6);
			// A failed fetch is logged and leaves the list null, so the method returns null rather
			// than throwing.
			invoiceLines = pdInvoiceLine.getCollection(invoiceLinesCriteria,false,false,false,false,false,true);
			writeMessage("End getCollection invoice lines for invoice# "+invoiceDTO.getInvoiceNumber(), 6);
		} catch (ServerArchipelException ex) {
			writeError(ex.getMessage(), ex);
		}

		/*
		 * export all lines for this invoice
		 */
		Language plantLanguage = plant.getLanguage();
		InvoiceLineDTO invoiceLineDTO = null;
		InvoiceLine invoiceLine = null;
		InvoiceLineProduct invoiceLineProduct = null;
		InvoiceLineVarious invoiceLineVarious = null;

		// An empty or missing line list returns null, not an empty list.
		if(invoiceLines != null && invoiceLines.size() > 0){
			for(Iterator<InvoiceLine>it=invoiceLines.iterator();it.hasNext();){
				invoiceLine = it.next();
				invoiceLineDTO = new InvoiceLineDTO();
				if(invoiceLine instanceof InvoiceLineProduct){
					invoiceLineProduct =  (InvoiceLineProduct)invoiceLine;
				}
				if(invoiceLine instanceof InvoiceLineVarious){
					invoiceLineVarious = (InvoiceLineVarious)invoiceLine;
				}

				// Stays null when the lookup fails, which makes every special charge slot "" for
				// this line.
				ArrayList lineSpecialCharges = null;
				try {
					lineSpecialCharges = pdInvoiceLine.getSpecChargeCodes(invoiceLine.getID());
				} catch (ServerArchipelException ex) {
					this.writeError(ex.getMessage(), ex);
				}

				invoiceLineDTO.setOriginal_id(invoiceLine.getID());
				invoiceLineDTO.setLineType(invoiceLine.getInvoiceLineType().getType());
				this.setLineTypeDescription(plantLanguage, invoiceLineDTO, invoiceLine);
				invoiceLineDTO.setCode(invoiceLine.getCode());
				invoiceLineDTO.setLineNumber(invoiceLine.getLineNumber());

				if(invoiceLineProduct!=null && invoiceLineProduct.getProduct()!=null && invoiceLineProduct.getWearerEmployment()!=null && invoiceLineProduct.getWearerEmployment().getWearer() != null && invoiceLine.getInvoiceLineType().getID()==1 && (invoiceLineProduct.getInvoiceLineSubType()==1 || invoiceLineProduct.getInvoiceLineSubType()==2 )) {
					String shortDescription = null;
					shortDescription = invoiceLineProduct.getProduct().getShortDescription();
					// When the short description is null the whole description becomes "", so the
					// wearer name is dropped too, not just the prefix.
					invoiceLineDTO.setDescription(shortDescription == null ? "" : shortDescription + " " + invoiceLineProduct.getWearerEmployment().getWearer().getFullName());
				} else {
					invoiceLineDTO.setDescription(invoiceLine.getDescription());
				}

				if (invoiceLineProduct != null) {
					invoiceLineDTO.setSizeCode(invoiceLineProduct.getSizeDefinition() == null ? "" : invoiceLineProduct.getSizeDefinition().getCode());
					invoiceLineDTO.setFinMethodCode(invoiceLineProduct.getFinishingMethod() == null ? "" : invoiceLineProduct.getFinishingMethod().getCode());

					if(invoiceLineProduct.getWearerEmployment()!=null){
						// The wearer is read without a null check here, unlike in the description
						// branch above.
						invoiceLineDTO.setWearerNumber(invoiceLineProduct.getWearerEmployment().getWearer().getWearerNumber());
						invoiceLineDTO.setWearerName(invoiceLineProduct.getWearerEmployment().getWearer().getFullName());

						String bankLocker = "";
						if(invoiceLineProduct.getWearerEmployment().getLocker()!=null){
							bankLocker = invoiceLineProduct.getWearerEmployment().getLocker().getBank();
							if (bankLocker == null) {
								bankLocker = "";
							}
							// Bank and locker are joined as "bank-locker" only when the bank is
							// non-empty and a locker exists; a locker without a bank is not sent.
							if(!"".equals(bankLocker) && invoiceLineProduct.getWearerEmployment().getLocker().getLocker() != null ){
								bankLocker = bankLocker + "-";
								bankLocker = bankLocker + invoiceLineProduct.getWearerEmployment().getLocker().getLocker();
							}
						}						
						
						invoiceLineDTO.setWearerLocker(bankLocker);
					}else{
						invoiceLineDTO.setWearerName("");
						invoiceLineDTO.setWearerLocker("");
					}
				}else{
					invoiceLineDTO.setSizeCode("");
					invoiceLineDTO.setFinMethodCode("");
					invoiceLineDTO.setWearerName("");
					invoiceLineDTO.setWearerLocker("");					
				}

				invoiceLineDTO.setTaxType(invoiceLine.getTaxType());

				long billingmethod = 0;
				if (invoiceLineProduct != null) {
					invoiceLineDTO.setBillingMethod(invoiceLineProduct.getBillingMethod());
					billingmethod = invoiceLineProduct.getBillingMethod();
				}else{
					invoiceLineDTO.setBillingMethod(0);
				}

				if (invoiceLineProduct != null && invoiceLineProduct.getDeliverySchemeCode() != null) {
					invoiceLineDTO.setFrequencyCode(invoiceLineProduct.getDeliverySchemeCode());
				} else {
					invoiceLineDTO.setFrequencyCode("");
				}

				//-999 quantities are sent as 0, except for line types 3 and 4
				if(invoiceLineProduct != null){
					if(invoiceLine.getInvoiceLineType().getID()==4 || invoiceLine.getInvoiceLineType().getID()==3){
						invoiceLineDTO.setDelQty((int)invoiceLineProduct.getDeliveredQty());
						invoiceLineDTO.setInvQty((int)invoiceLineProduct.getInventoryQty());
					}else{
						if(invoiceLineProduct.getDeliveredQty()==-999){
							invoiceLineDTO.setDelQty(0);
						}else{
							if(invoiceLine.getInvoiceLineType().getID()==7 || invoiceLine.getInvoiceLineType().getID()==8 ){
								invoiceLineDTO.setDelQty(0);
							}else{
								invoiceLineDTO.setDelQty((int)invoiceLineProduct.getDeliveredQty());
							}
						}
						if(invoiceLineProduct.getInventoryQty()==-999){
							invoiceLineDTO.setInvQty(0);
						}else{
							invoiceLineDTO.setInvQty((int)invoiceLineProduct.getInventoryQty());
						}
					}
				}else{
					invoiceLineDTO.setDelQty(0);
					invoiceLineDTO.setInvQty(0);
				}
				invoiceLineDTO.setPrebilledQty((int)invoiceLine.getBilledQty());
				invoiceLineDTO.setAdjQty((int)invoiceLine.getAdjustmentBilledQty());
				if (invoiceLineProduct != null) {
					invoiceLineDTO.setAdjDelQty((int)invoiceLineProduct.getAdjustmentDeliveredQty());
				}else{
					invoiceLineDTO.setAdjDelQty(0);
				}

				// Net price is the list price less the discount percentage, e.g. 12.50 at 20 gives
				// 12.50 * 80 / 100 = 10.00.
				double netPrice = invoiceLine.getPrice() * (100 - invoiceLine.getDiscountPercentage()) / 100;
				invoiceLineDTO.setPrebilledAmt(invoiceLine.getAmount());
				// When an adjustment reason exists the adjustment is sent as the difference from
				// the billed amount, e.g. adjusted 90 on billed 100 gives -10; otherwise the
				// adjustment amount is sent as it is.
				invoiceLineDTO.setAdjAmt(invoiceLine.getAdjustmentReason()!=null?(invoiceLine.getAdjustmentAmount()-invoiceLine.getAmount()):invoiceLine.getAdjustmentAmount());
				invoiceLineDTO.setPrice(netPrice);

				if (invoiceLineVarious != null) {
					invoiceLineDTO.setPercentage(invoiceLineVarious.getPercentage());
					invoiceLineDTO.setOverAmt(invoiceLineVarious.getOverAmount());
					invoiceLineDTO.setTransactionDate(ABSUtil.fromDateToLong(invoiceLineVarious.getTransactionDate()));
				}else{
					invoiceLineDTO.setPercentage(0.0);
					invoiceLineDTO.setOverAmt(0.0);
					invoiceLineDTO.setTransactionDate(0);
				}

				invoiceLineDTO.setAdjReason_id(invoiceLine.getAdjustmentReason() == null ? -1 : invoiceLine.getAdjustmentReason().getID());
				invoiceLineDTO.setExtend(invoiceLine.isExtend());
				invoiceLineDTO.setSubjectToMin(invoiceLine.isSubjectToMinimum());

				//populate min amount and max amount for csc
				if(invoiceLine.getInvoiceLineType().getID() == 16){
					CustomerSpecialCharge csc=null;
					try {
						csc = pdCustomerSpecialCharge.getCustomerSpecialChargeMinMaxSpecificOrDefault(invoiceDTO.getCustomerID(), invoiceLine.getCode());
					} catch (Exception ex) {
						writeError(ex.getMessage(),ex);
					}

					//if csc has min-max values
					if (csc != null && !csc.isFixedAmount()) {
						// Min and max stay -999 only when the flag is off and the stored value is
						// already -999; otherwise the stored amount is sent as it is.
						invoiceLineDTO.setMinAmount((csc.isHasMinim() == false && csc.getMinimumAmount() == -999) ? -999 : csc.getMinimumAmount());
						invoiceLineDTO.setMaxAmount((csc.isHasMaxim() == false && csc.getMaximumAmount() == -999) ? -999 : csc.getMaximumAmount());
						invoiceLineDTO.setIsFixedAmountSpecialCharge(false);

					} else if(csc != null && csc.isFixedAmount()){
						invoiceLineDTO.setIsFixedAmountSpecialCharge(true);
					}

				} else{
					invoiceLineDTO.setIsFixedAmountSpecialCharge(false);
				}

				//special charge codes
				for(int i=0;i<invoiceSpecialCharges.size();i++){
					int size = invoiceSpecialCharges.size();
					invoiceLineDTO.setSpecialChargeCodes(new String[size]);
					switch(i){
					case 0:
						if(lineSpecialCharges!=null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
							invoiceLineDTO.setSpecialChargeCode1(invoiceSpecialCharges.get(i).toString());
						else
							invoiceLineDTO.setSpecialChargeCode1("");
						break;
					case 1:
						if(lineSpecialCharges!=null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
							invoiceLineDTO.setSpecialChargeCode2(invoiceSpecialCharges.get(i).toString());
						else
							invoiceLineDTO.setSpecialChargeCode2("");
						break;
					case 2:
						if(lineSpecialCharges!=null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
							invoiceLineDTO.setSpecialChargeCode3(invoiceSpecialCharges.get(i).toString());
						else
							invoiceLineDTO.setSpecialChargeCode3("");
						break;
					case 3:
						if(lineSpecialCharges!=null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
							invoiceLineDTO.setSpecialChargeCode4(invoiceSpecialCharges.get(i).toString());
						else
							invoiceLineDTO.setSpecialChargeCode4("");
						break;
					case 4:
						if(lineSpecialCharges!=null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
							invoiceLineDTO.setSpecialChargeCode5(invoiceSpecialCharges.get(i).toString());
						else
							invoiceLineDTO.setSpecialChargeCode5("");
						break;
					}
				}

				//minimum lines
				double minQty = 0;
				int minFreq = 0;
				double minPerc = 0;

				if(invoiceLine.getInvoiceLineType().getID() == 1){

					if (billingmethod == 2 && invoiceLineProduct  != null) {

						if (invoiceLineProduct.getMinPercentage() == 0.0) {
							minQty = invoiceLineProduct.getMinQuantity();
						} else {
							// With a minimum percentage set, the minimum quantity is that share of
							// inventory rounded to whole units, e.g. 15% of 42 gives 6.3, rounded
							// to 6. A percentage of exactly 0.0 uses the fixed minimum quantity
							// instead.
							minQty = ABSUtil.round((invoiceLineProduct.getMinPercentage() * invoiceLineProduct.getInventoryQty()) / 100, 0);
						}
						minPerc = invoiceLineProduct.getMinPercentage();
						try {
							if (invoiceLineProduct.getProductListPerCustomer() != null) {
								minFreq = invoiceLineProduct.getProductListPerCustomer().getMinFrequency();
							}
						} catch (Exception ex) {
							writeError(ex.getMessage(), ex);
						}
					}
				}

				invoiceLineDTO.setMinQty(minQty);
				invoiceLineDTO.setMinFreq(minFreq);
				invoiceLineDTO.setMinPerc(minPerc);


				//straight even exchange: soil count method and qty to pick
				int ser = 0;
				long qtyToPick = 0;
				if((invoiceLine.getInvoiceLineType().getID() == 1 || invoiceLine.getInvoiceLineType().getID() == 2)&& invoiceLineProduct!=null && invoiceLineProduct.getProduct()!=null && invoiceLineProduct.getSizeDefinition()!=null && invoiceLineProduct.getFinishingMethod()!=null && invoiceLineProduct.getProductListPerCustomer()!=null){
					// Soil count method 3 is treated as no straight even exchange, so ser stays 0
					// and no quantity to pick is looked up.
					if(invoiceLineProduct.getProductListPerCustomer().getSoilCountMethod()!=3 && invoiceLineProduct.getProductListPerCustomer().isStraightEvenExchange())ser = invoiceLineProduct.getProductListPerCustomer().getSoilCountMethod();
					if(ser!=0){
						try {
							writeMessage("Start pdStraightEvenReturn.getQtyToPick", 6);
							qtyToPick = pdStraightEvenReturn.getQtyToPick(invoiceDTO.getCustomerID(), invoiceDTO.getStop().getOriginalID(), invoiceLineProduct.getProduct().getID(), invoiceLineProduct.getSizeDefinition().getID(), invoiceLineProduct.getFinishingMethod().getID(),ABSUtil.fromLongToDate(invoiceDTO.getInvoiceDate()));
							writeMessage("End pdStraightEvenReturn.getQtyToPick", 6);
						} catch (Exception ex) {
							writeError(ex.getMessage(), ex);
						}
					}
				}
				invoiceLineDTO.setSer(ser);
				invoiceLineDTO.setQtyToPick(qtyToPick);

				//pick up qty is the qty to pick, except when ser is 0 or 1
				if(ser==1 || ser==0)
					invoiceLineDTO.setPickUpQty(0);
				else invoiceLineDTO.setPickUpQty(qtyToPick);

				// suppress state tax
				if (invoiceLine.getTaxGroup() != null && invoiceDTO.getCountryID()>0 &&  invoiceDTO.getStateID() > 0) {
					// Only the answer "Y" suppresses state tax. When a lookup fails the flag stays
					// at the DTO default.
					try {
						invoiceLineDTO.setSuppressStateTax("Y".equals(pdTaxGroup.getSuppressStateTaxForInvoiceLineTaxGroup(invoiceDTO.getCountryID(), invoiceLine.getTaxGroup().getCode(), invoiceDTO.getStateID())));
					} catch (Exception ex) {
						writeError(ex.getMessage(), ex);
					}

				} else {
					invoiceLineDTO.setSuppressStateTax(false);
				}

				//get src method from the customer's product list
				if (invoiceLineProduct != null && invoiceLineProduct.getProduct() != null) {	//invoice line is product

					//look up the product list per customer at the invoice date
					if (invoiceLineProduct.getProductListPerCustomer() == null) {
						try {
							ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceLineProduct.getInvoiceHeader().getInvoiceDate(),
									invoiceLineProduct.getInvoiceHeader().getCustomer().getID(), invoiceLineProduct.getProduct().getID(),
									invoiceLineProduct.getSizeDefinition() != null ? invoiceLineProduct.getSizeDefinition().getID() : -1,
											invoiceLineProduct.getFinishingMethod() != null ? invoiceLineProduct.getFinishingMethod().getID() : -1);
							invoiceLineProduct.setProductListPerCustomer(plpc);
							invoiceLineProduct.setPLPC(plpc);
						} catch (Exception ex) {
							writeError(ex.getMessage(), ex);
						}
					}

					if (invoiceLineProduct.getProductListPerCustomer() != null) {

						invoiceLineDTO.setSrcMethod(invoiceLineProduct.getProductListPerCustomer().getSrcMethod());
						// Src methods 1, 2 and 4 choose the percentage basis: soil count,
						// inventory or billed quantity. Any other method sends 0.0.
						switch (invoiceLineProduct.getProductListPerCustomer().getSrcMethod()) {
						case 1: invoiceLineDTO.setSrcPercentage(invoiceLineProduct.getProductListPerCustomer().getSrcPercentageSoilCount());break;
						case 2: invoiceLineDTO.setSrcPercentage(invoiceLineProduct.getProductListPerCustomer().getSrcPercentageInventory());break;
						case 4: invoiceLineDTO.setSrcPercentage(invoiceLineProduct.getProductListPerCustomer().getSrcPercentageBilledQty());break;
						default:
							invoiceLineDTO.setSrcPercentage(0.0);break;
						}

					}else{
						invoiceLineDTO.setSrcMethod(0);
						invoiceLineDTO.setSrcPercentage(0.0);
					}

				}else{
					invoiceLineDTO.setSrcMethod(0);
					invoiceLineDTO.setSrcPercentage(0.0);
				}
				
				fillInvoiceLineDTOLossInfo(invoiceLineDTO, invoiceLine);

				if(invoiceLineDTOList==null)invoiceLineDTOList = new ArrayList<InvoiceLineDTO>();
				invoiceLineDTOList.add(invoiceLineDTO);
				
				// Both casts carry over from one iteration to the next unless reset here. Without
				// this, a line that is neither product nor various would reuse the previous line's
				// product or various data.
				invoiceLineProduct = null;
				invoiceLineVarious = null;
			}
		}
		return invoiceLineDTOList;
	}

}
