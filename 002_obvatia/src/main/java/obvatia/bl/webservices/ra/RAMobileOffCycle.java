/*
 * Builds the customer list that a route-assistant mobile device downloads. The route IDs are
 * joined into one string and used to load the customers. Each customer then gets its driving days
 * for the current plant, its AR aging buckets and open credit, its last payment and its business
 * hours. A failure in the main loop discards the whole list, while a failure in the payment step
 * is only logged for that customer.
 */
package obvatia.bl.webservices.ra;

import obvatia.bl.billing.ARAgingControlDTO;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.garment.MobileDevice;
import obvatia.dto.ra.CustomerDTO;
import obvatia.dto.ra.RouteDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RAMobileOffCycle extends RouteAssistantMobileBasicWS {
	
	/**
	 * Result order follows the order returned by pdCustomer.getAllCustomersForRa; returns null
	 * instead of a partial list when any step throws.
	 */
	public List<CustomerDTO> exportAllCustomers(List<RouteDTO> routeControlDTOList, MobileDevice mobileDevice, Date minRouteDate) throws ServerArchipelException {

		List<CustomerDTO> customerDTOList= new ArrayList<CustomerDTO>();
		List<CustomerDTO> customerDTOListWithoutAra = null;
		RouteDTO routeControl = null;
		CustomerDTO customerDTO = null;
		// Joins original route IDs with commas, e.g. routes with IDs 5 and 7 give "5,7"; an empty
		// route list gives "".
		StringBuffer routeControlIDList = new StringBuffer();
		ListIterator<RouteDTO> routIt = routeControlDTOList.listIterator(); 
		try {
			while(routIt.hasNext()){
				routeControl = routIt.next();
				// The buffer is empty only before the first ID, so the comma goes between IDs and
				// never in front.
				if("".equals(routeControlIDList.toString()))
					routeControlIDList.append(routeControl.getOriginalRouteID());
				else
					routeControlIDList.append(",").append(routeControl.getOriginalRouteID());
			}

			customerDTOListWithoutAra = pdCustomer.getAllCustomersForRa(routeControlIDList.toString(), mobileDevice, minRouteDate);		
			
			ListIterator<CustomerDTO> customerDTOIt = customerDTOListWithoutAra.listIterator(); 
			while(customerDTOIt.hasNext()){
				customerDTO = customerDTOIt.next();
				// Days are looked up per customer for the plant of this service, so one query runs
				// for each customer.
				String daysList = pdRoute.getAllDrivingsDaysForCustAndPlant(customerDTO.getId(), getPlant().getID());
				customerDTO.setRouteDays(daysList);
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("open", 1, "null", 9);
				sc.addCondition("customer", 1, customerDTO.getId(), 9);
				sc.addCondition("not_child_consolid", 1, "null", 9);
				ArrayList<ARTransaction> data = null;
				// Aging is read through the criteria above, built for this customer only.
				ARAgingControlDTO arAgingControlDTO = billingService.getFinancialAggingInformation(sc);
				customerDTO.setAgingCurent(arAgingControlDTO.getAmountCurrent());
				customerDTO.setAging30(arAgingControlDTO.getAmount30());
				customerDTO.setAging60(arAgingControlDTO.getAmount60());
				customerDTO.setAging90(arAgingControlDTO.getAmount90());
				customerDTO.setAging120(arAgingControlDTO.getAmount120());
				customerDTO.setOpenCredit(arAgingControlDTO.getAmountUnapplied());
				// Errors inside setPaymentData are caught there, so they never reach the catch
				// below.
				setPaymentData(customerDTO);
				customerDTO.setBusinessHoursList(exportAllBusinessHoursData(null, customerDTO));
				customerDTOList.add(customerDTO);
			}
			
			
		} catch (Exception ex) {
			writeError("Error exportAllCustomers from ABSSolute ! ", ex );
			// Callers must handle null, since customers already enriched are dropped too.
			customerDTOList = null;
		}
		return customerDTOList;
	}
		
	
	/**
	 * Picks the latest transaction by date using a strict less-than, so on equal dates the one met
	 * first is kept. lastPaymentDate starts null, so the first match depends on how
	 * compareSQLDates orders null. The remit number is overwritten only when non-null, so it can
	 * come from an earlier transaction than the date and amount.
	 */
	private void setPaymentData(CustomerDTO customerDTO) throws ServerArchipelException{
		Date lastPaymentDate = null;
		double lastPaymentAmount = 0d;
		String lastPaymentNumber = null;
		List<ARTransaction> arTransactionList = null;
		ARTransaction at = null;
		try{
			arTransactionList =  pdARTransaction.getAllArTransactionForCustomerForRa(customerDTO.getId());
			ListIterator<ARTransaction> arTransactionIt = arTransactionList.listIterator();
			while(arTransactionIt.hasNext()){
				at = arTransactionIt.next();
				if(ABSUtil.compareSQLDates(lastPaymentDate, at.getArtransactionDate()) < 0){
					lastPaymentDate = at.getArtransactionDate();
					
					if(at.getRemitIdentification() != null)
						lastPaymentNumber =  at.getRemitIdentification();
					
					lastPaymentAmount = at.getAmount();
				}
			}
			customerDTO.setLastPaymentDate(ABSUtil.fromDateToLong(lastPaymentDate));
			customerDTO.setLastPaymentNumber(lastPaymentNumber);
			customerDTO.setLastPaymentAmount(lastPaymentAmount);
		}catch(Exception ex){
			// Exceptions are logged and swallowed, so the customer keeps whatever payment fields
			// were set before the failure.
			writeError("Error setting payment Data for customerID "+customerDTO.getId(), ex);
		}
	}

}
