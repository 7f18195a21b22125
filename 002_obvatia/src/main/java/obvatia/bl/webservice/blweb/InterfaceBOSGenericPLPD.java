/*
 * Validates the keys of a product-list-per-distribution-point request (customer, department,
 * distribution point, product, size, finishing method) and loads or checks the existence of the
 * matching record. It then applies the request's count sequence, ordering method, holiday usage
 * factor and norm stock amounts before creating or storing it. validateAndLoadPLPDP must run
 * first, because the object it returns carries the linked distribution point, department, customer
 * and product. setPLPDPValuesFromRequest and processNormStockAmount read those links. Count
 * sequences of the other records in the same distribution point are shifted in the database before
 * the record itself is saved.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.AmountPerDay;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.delivery.IPDStockCountScheduleDist;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.NormStockAmountType;
import obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.ProductListPerDistribType;
import obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.UniquePLPDPType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSGenericPLPD extends InterfaceBOSGenericWebSrv {

	
	//main objects
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	
	/**
	 * Used only to pick the default ordering method when a record is created without one.
	 */
	private IPDStockCountScheduleDist pdStockCountScheduleDist;
	
	
	protected ProductListPerDistributionPoint validateAndLoadPLPDP (
			UniquePLPDPType plpdType, boolean isJustCreate, boolean isJustUpdate, boolean isAnyFormOfCreateOrUpdate, boolean isRetrieve  ) 
									throws ABSWebServiceException,ServerArchipelException  {
		
		//init aux objects 
		Customer customer = null; 
		// Each lookup below needs the ID returned by the one before it, so the order customer,
		// department, distribution point, product, size cannot change.
		Department department = null; 
		DistributionPoint distribPoint = null;
		Product product = null;
		SizeDefinition sizeDefinition = null; 
		FinishingMethod finMethod = null;  
		ProductListPerDistributionPoint prodListPerDistribPoint = null;
		// load useful data and validate
		// customer
		customer = validateCustomer(plpdType.getCustomerNumber(),null,false, isAnyFormOfCreateOrUpdate);
		// department
		department = validateDepartment(plpdType.getDepartmentNumber(),customer.getID(), isAnyFormOfCreateOrUpdate );
		//distributionPoint
		distribPoint = validateDistribPoint(plpdType.getDistributionPointNumber(),department.getID(), isAnyFormOfCreateOrUpdate );
		// product
		product = validateProduct(plpdType.getProductCode(),false,customer.getID());
		// size
		sizeDefinition = validateSizeDefinition( plpdType.getSizeDefinitionCode(), product.getID(), true);
		// Checked on every call, including retrieval, whereas the finishing-method combination
		// below is only checked for create or update.
		validateCustProdSizeCombination( customer.getID(),  product.getID(), sizeDefinition.getID());
		// finishing method  
		finMethod = validateFinishingMethod(plpdType.getFinishingMethodCode(), product.getID());
		if (isAnyFormOfCreateOrUpdate){
			validateCustProdSizeFinMethodCombination( customer.getID(), product.getID(), sizeDefinition.getID(), finMethod.getID());
		}
		//prodListPerDistribpoint
		prodListPerDistribPoint = loadProdListPerDistribPoint( distribPoint.getID(), product.getID(), 
				sizeDefinition.getID(), finMethod.getID(), isJustUpdate || isRetrieve, isJustCreate);
		//now make the relations between objects (linking)
		prodListPerDistribPoint.setDistributionPoint(distribPoint );
		// These links are required later: processNormStockAmount reaches the customer through
		// distribution point and department, and reads the product's merchandise type.
		distribPoint.setDepartment(department);
		department.setCustomer(customer);
		prodListPerDistribPoint.setProduct(product);
		prodListPerDistribPoint.setSizeDefinition(sizeDefinition);
		prodListPerDistribPoint.setFinishingMethod(finMethod);
		return prodListPerDistribPoint;
	}

	
	private void setPLPDPValuesFromRequest(ProductListPerDistribType completePldp, ProductListPerDistributionPoint prodListPerDistribPoint, boolean isForCreate) throws Exception{
		long dipID = prodListPerDistribPoint.getDistributionPoint().getID();
		// Sequences are kept dense from 1 to maxSeq per distribution point; a new record would
		// take maxSeq + 1.
		int maxSeq = pdProductListPerDistributionPoint.getMaxCountSequence(dipID);
		if (completePldp != null &&  completePldp.isSetCountSequence()){
			int newSeq = completePldp.getCountSequence().shortValue();
			int oldSeq = isForCreate? maxSeq + 1 : prodListPerDistribPoint.getCountSequence();
			if (newSeq < 1 || newSeq > 999999){
				throw new ABSWebServiceException("ABS005", "", ": CountSequence");
			}
			// Requests past the end are clamped: with maxSeq 5 and a request of 50, an update
			// moves to 5 and a create takes 6.
			if (newSeq > maxSeq){
				newSeq = maxSeq + (isForCreate ? 1 : 0);
			}
			// Moving down, for example oldSeq 2 to newSeq 4: the record at 2 is given offset -3,
			// which parks it outside the valid range, and entries 3 to 4 get offset -1. That
			// closes the gap at 2 and frees 4 for this record.
			if(newSeq > oldSeq){
				pdProductListPerDistributionPoint.changeCountSequenceForDistribPoint(dipID,
						oldSeq, oldSeq, -oldSeq - 1);
				pdProductListPerDistributionPoint.changeCountSequenceForDistribPoint(dipID,
						oldSeq + 1, newSeq, -1 );
			} else if (newSeq < oldSeq){
				pdProductListPerDistributionPoint.changeCountSequenceForDistribPoint(dipID,
						oldSeq, oldSeq, -oldSeq - 1);
				pdProductListPerDistributionPoint.changeCountSequenceForDistribPoint(dipID,
						newSeq, oldSeq - 1,  1 );
			}
			prodListPerDistribPoint.setCountSequence((short) newSeq);
		} else if (isForCreate) {
			prodListPerDistribPoint.setCountSequence((short)( maxSeq + 1));
		}
		if (completePldp != null &&  completePldp.isSetOrderingMethod()){
			byte orderingMethod = completePldp.getOrderingMethod().byteValue();
			if (orderingMethod < 1 || orderingMethod > 2){
				throw new ABSWebServiceException("ABS005", "", ": OrderingMethod");
			}
			prodListPerDistribPoint.setOrderingMethod(orderingMethod);
		} else if (isForCreate) {
			// Default for a new record is method 1 when the distribution point is counted and 2
			// otherwise; norm stock amounts are only applied under method 1.
			boolean isCounted = pdStockCountScheduleDist.isDistribuionPointCounted(prodListPerDistribPoint.getDistributionPoint().getID());
			prodListPerDistribPoint.setOrderingMethod((byte)(isCounted ?1:2));
		}
		if (completePldp != null &&  completePldp.isSetHolidayUsageFactor()){
			int holidayUsegeFactor = completePldp.getHolidayUsageFactor().intValue();
			if (holidayUsegeFactor < 1 || holidayUsegeFactor > 999){
				throw new ABSWebServiceException("ABS005", "", ": HoliDayUsageFactor");
			}
			prodListPerDistribPoint.setHolydayUsageFactor(holidayUsegeFactor);
		} else if (isForCreate) {
			// Default holiday usage factor for a new record when the request has none.
			prodListPerDistribPoint.setHolydayUsageFactor(100);
		}
	}
	
	
	private void processNormStockAmount(List allNormStockAmountsFromReq ,ProductListPerDistributionPoint pldp ) throws Exception{
		Iterator nsaIt =allNormStockAmountsFromReq.iterator();
		int amount = 0 ;
		// Creates the list if missing so amounts can be added to a record that had none.
		if (pldp.getAllAmounts() == null){
			pldp.setAllAmounts(new ArrayList());
		}
		ArrayList allNormStockAmounts = pldp.getAllAmounts();
		while (nsaIt.hasNext()){
			NormStockAmountType nsa = (NormStockAmountType)nsaIt.next(); 
			int day =nsa.getDayNumber().intValue();
			if (day < 1 || day > 7){
				throw new ABSWebServiceException("CPL005");
			}
			// The day must be a delivery day for this customer and merchandise type, and must not
			// already be a department delivery day (CPL007), checked in that order.
			if 	(pdCustomer.isDeliveryDay(pldp.getDistributionPoint().getDepartment().getCustomer().getID(),day , pldp.getProduct().getTypeOfMerchandise()) <= 0){
				throw new ABSWebServiceException("CPL006");
			}
			if (pdDepartment.existsDeliveryDayForDepartment (day, pldp.getDistributionPoint().getDepartment().getID())){
				throw new ABSWebServiceException("CPL007");
			}
			amount = nsa.getAmount().intValue();
			if (amount < 0 || amount > 9999){
				throw new ABSWebServiceException("ABS005", "", ": Amount");
				}
			// Matches an existing entry by Day equality. An amount of 0 deletes that day's entry;
			// a non-zero amount overwrites it, or adds a new entry if the day had none. For
			// example, existing day 1 = 5 with request day 1 = 0 removes the entry.
			int idx = allNormStockAmounts.indexOf ( new Day(day));
			if (idx >= 0){
				if (nsa.getAmount().intValue() == 0) {
					allNormStockAmounts.remove(idx);
					continue;
				} else {
					AmountPerDay normStockAmnt = (AmountPerDay) allNormStockAmounts.get(idx);
					normStockAmnt.setAmount(amount);
				}
			}else if (nsa.getAmount().intValue() != 0){
				AmountPerDay normStockAmnt = new AmountPerDay( new Day(day) ,amount);
				allNormStockAmounts.add(normStockAmnt);
			} 			
		}
	}
	
	
	protected void createPLPD( ProductListPerDistribType completePldp, ProductListPerDistributionPoint prodListPerDistribPoint )  throws Exception {
		setPLPDPValuesFromRequest(completePldp, prodListPerDistribPoint, true);
		// Norm stock amounts in the request are ignored unless the resulting ordering method is 1.
		if (completePldp != null &&  completePldp.isSetNormStockAmount() &&  prodListPerDistribPoint.getOrderingMethod() == 1){
			processNormStockAmount(completePldp.getNormStockAmount(),prodListPerDistribPoint);	
		}
		// The ID returned by create replaces the -1 placeholder set during loading.
		prodListPerDistribPoint.setID(pdProductListPerDistributionPoint.create(prodListPerDistribPoint));
	}
	
	protected void storePLPD(ProductListPerDistribType completePldp,ProductListPerDistributionPoint prodListPerDistribPoint ) throws Exception {
		// A request without detail data leaves the record untouched; nothing is stored.
		if (completePldp == null){
			return;
		}
		setPLPDPValuesFromRequest(completePldp, prodListPerDistribPoint, false);
		if (completePldp.isSetNormStockAmount() &&  prodListPerDistribPoint.getOrderingMethod() == 1){
			processNormStockAmount(completePldp.getNormStockAmount(),prodListPerDistribPoint);	
		}
		pdProductListPerDistributionPoint.store(prodListPerDistribPoint);
	}
	

    protected ProductListPerDistributionPoint loadProdListPerDistribPoint(long dipID, long prodID, long sizeID, long fmID, boolean shouldExist, boolean shouldNotExist) throws ABSWebServiceException {
    	ProductListPerDistributionPoint pldp = null;
    	// The four key columns identify one record; field names and values must stay in the same
    	// order.
    	String[] fieldNames = new String[] {"DISTRIBUTIONPOINT_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID"};
    	Object [] values = new Object[] { new Long(dipID), new Long(prodID), new Long(sizeID), new Long(fmID)};

    	try {
    		long pldpID = -1;
      		try {
    			pldpID = HelperService.getIDByCode("PRODUCTLISTPERDISTRIBPOINT", "PRODUCTLISTPERDISTRIBPOINT_ID", 4,
    					fieldNames, values);
      		} catch (ExhaustedResultSetException erse) {
      			pldpID = -1;
      		}
      		// The object is built even when nothing was found, so a create receives an unloaded
      		// object with ID -1 that createPLPD fills and saves.
      		pldp = new ProductListPerDistributionPoint(pldpID);
      		if (pldpID <= 0 && shouldExist) {
      			throw new ABSWebServiceException("ABS002");
      		} else if  (pldpID > 0){
      			if (shouldNotExist){
      				throw new ABSWebServiceException("ABS001");
      			}
      			pdProductListPerDistributionPoint.loadInfo(pldp);
      		}

    	} catch (Exception ex) { 
    		if (levelLog == 2 || ex instanceof ABSWebServiceException ){
    			if (ex instanceof ABSWebServiceException){
    				throw (ABSWebServiceException)ex;
    			}
    			throw new ABSWebServiceException("ABS999");
    		} else {
    			ExceptionHandlerServer.handleWithLogOnly(ex, "");
    			throw new ABSWebServiceException("ABS999");
    		}
    	}
    	return pldp;
    }

}
