package obvatia.ws.usaepay.web;

import SOAP.ServiceModel.eBizCharge.CustomerResponse;
import SOAP.ServiceModel.eBizCharge.EBizServiceLocator;
import SOAP.ServiceModel.eBizCharge.EbizWebForm;
import SOAP.ServiceModel.eBizCharge.IeBizService;
import SOAP.ServiceModel.eBizCharge.Payment;
import SOAP.ServiceModel.eBizCharge.SearchFilter;
import SOAP.ServiceModel.eBizCharge.SecurityToken;

import obvatia.bl.customer.Customer;
import obvatia.bl.plant.PlantCreditCardEBC;
import obvatia.exceptions.CreditCardTransactionUSAEPayWebProcessException;
import obvatia.util.ABSCripto;
import obvatia.util.ABSResourceBundle;
import obvatia.ws.usaepay.web.adapter.CustomerAdapter;
import obvatia.ws.usaepay.web.adapter.EbizWebFormAdapter;
import obvatia.ws.usaepay.web.adapter.PaymentAdapter;
import obvatia.ws.usaepay.web.domain.EbizWebFormDto;
import obvatia.ws.usaepay.web.domain.PaymentDto;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Client for the eBizCharge SOAP service. Every call sends the security token built once in the
 * constructor, so one instance is bound to a single environment.
 */
public class USAEPayWebClient {
	public static final int ERROR_CODE_CUSTOMER_EXISTS = 2;
	private IeBizService ieBizService;
	private SecurityToken securityToken;
	private ABSResourceBundle res;

	public USAEPayWebClient(PlantCreditCardEBC plantCreditCardEBC) throws Exception {
		EBizServiceLocator eBizServiceLocator = new EBizServiceLocator();
		ieBizService = eBizServiceLocator.geteBizService();
		// Only the production environment uses the live credentials. Any other environment value
		// falls back to the test credentials.
		if(plantCreditCardEBC.getEnvironment() == PlantCreditCardEBC.ENVIRONMENT_PRODUCTION){
			// The stored security ID, user ID and password are kept encrypted and are decrypted
			// here before building the token.
			securityToken = new SecurityToken(ABSCripto.decryptPassword(plantCreditCardEBC.getSecurityID()),ABSCripto.decryptPassword(plantCreditCardEBC.getUserID()),ABSCripto.decryptPassword(plantCreditCardEBC.getPassword()));
		}else{
			securityToken = new SecurityToken(ABSCripto.decryptPassword(plantCreditCardEBC.getTestSecurityID()),ABSCripto.decryptPassword(plantCreditCardEBC.getTestUserID()),ABSCripto.decryptPassword(plantCreditCardEBC.getTestPassword()));
		}
		res = ABSResourceBundle.getBundle("CreditCardTransaction_Res");
	}
	
	/**
	 * This method will create a Customer record. Fields Number and CompanyName are mandatory. Both fields must be unique. Another
	 * Customer cannot exists with the same Number or the same CompanyName. Optional fields will be filled in as specified. If you
	 * would like to create a customer record and store credit card data pass in the billingID in paymentMethodProfileID. Additional
	 * fields may also have to be filled in for AVS and CVV validations, etc.
	 * If the customer already exists, the CustomerInternalId of the existing record is returned.
	 * 
	 * @param customer
	 * @return a String containing the CustomerInternalId of the customer record
	 * @throws CreditCardTransactionUSAEPayWebProcessException 
	 * @see	SOAP.ServiceModel.eBizCharge.Customer
	 * @see SOAP.ServiceModel.eBizCharge.PaymentMethodProfile
	 * @see SOAP.ServiceModel.eBizCharge.ApiResponse
	 */
	public String addCustomer(Customer customer) throws CreditCardTransactionUSAEPayWebProcessException{
		CustomerAdapter customerAdapter = new CustomerAdapter();
		String customerInternalId = null;
		SOAP.ServiceModel.eBizCharge.Customer webCustomer = customerAdapter.convert(customer);
		try{
			CustomerResponse response = ieBizService.addCustomer(securityToken, webCustomer);
			// A call counts as failed only when the error text is non-empty. A null or empty error
			// means success, even if an error code is set.
			if(response.getError() != null && !response.getError().isEmpty()){
				// Error code 2 means the customer already exists. Instead of failing, the existing
				// record is looked up by customer number and its internal id is returned.
				if(response.getErrorCode() == ERROR_CODE_CUSTOMER_EXISTS){
					SOAP.ServiceModel.eBizCharge.Customer ebizCustomer = ieBizService.getCustomer(securityToken, String.valueOf(customer.getNumber()), null);
					customerInternalId = ebizCustomer.getCustomerInternalId();
				}else{
					// The message carries the code and text together, for example "5 / some
					// error".
					throw new CreditCardTransactionUSAEPayWebProcessException(res.getString("msgExceptionOccurredWhileTryingToAddCustomer"),new StringBuilder(String.valueOf(response.getErrorCode())).append(" / ").append(response.getError()).toString());
				}
			}else{
				customerInternalId = response.getCustomerInternalId();
			}
			return customerInternalId;
		}catch(RemoteException rexc){
			throw new CreditCardTransactionUSAEPayWebProcessException(rexc.getMessage());
		}
	}

	
	/**
	 * This method will return a URL where your customer can submit their credit card/check information. Once submitted,
	 * eBizCharge will POST a response to the RedirectUrl with additional information about the payment.
	 * 
	 * @throws CreditCardTransactionUSAEPayWebProcessException 
	 */
	public String getEbizWebFormURL(EbizWebFormDto ebizWebFormDto) throws CreditCardTransactionUSAEPayWebProcessException{
		EbizWebFormAdapter ebizWebFormAdapter = new EbizWebFormAdapter();
		EbizWebForm ebizWebForm = ebizWebFormAdapter.convert(ebizWebFormDto);
		try {
			return ieBizService.getEbizWebFormURL(securityToken, ebizWebForm);
		} catch (Exception e) {
			throw new CreditCardTransactionUSAEPayWebProcessException(res.getString("msgExceptionOccurredWhileTryingToGetEbizWebFormURL"),e.getMessage());
		}
		
	}
	
	/**
	 * This method will allow to retrieve received payments by eBizCharge web form processor in given date range and allows to use search filters
	 * feature to narrow down results. To use search filters provide a field name in FieldName property along with a comparison operator (eq, lt, lte, gt, gte) and
	 * what value to use to compare the field with. Search filters can also teturn less results than specified in Pagination param (up to 1000) in current call but
	 * always must take to account that there might be more results on the next calls if results returned greather than those returned in current call.
	 * 
	 * @return a Collection of objects of type PaymentDto
	 * @throws CreditCardTransactionUSAEPayWebProcessException 
	 * @see PaymentDto
	 * 
	 */
	public List<PaymentDto> searchEbizWebFormReceivedPayments(long customerNumber, Timestamp fromPaymentRequestDateTime, long transactionLookupKey) throws CreditCardTransactionUSAEPayWebProcessException{
		List<PaymentDto> paymentList = new ArrayList<PaymentDto>();
		try {
			// A single filter restricts results to one exact transaction lookup key.
			SearchFilter [] searchFilters = new SearchFilter[1];
			searchFilters[0] = new SearchFilter();
			searchFilters[0].setFieldName("TransactionLookupKey");
			searchFilters[0].setComparisonOperator("eq");
			searchFilters[0].setFieldValue(String.valueOf(transactionLookupKey));
					
			// The date range runs from the given request time up to the current moment. Results
			// start at offset 0 and are capped at 1000 per call, and only this first page is read.
			Payment [] payments = ieBizService.searchEbizWebFormReceivedPayments(securityToken, String.valueOf(customerNumber), USAEPayWebUtils.convertTimestampToCalendar(fromPaymentRequestDateTime), USAEPayWebUtils.convertTimestampToCalendar(Timestamp.valueOf(LocalDateTime.now())),searchFilters, 0, 1000, null);
			PaymentAdapter paymentAdapter = new PaymentAdapter();
			// Each service payment is converted to a PaymentDto, keeping the service's order.
			for(Payment payment:payments){
				paymentList.add(paymentAdapter.convert(payment));
			}
			return paymentList;
		
		} catch (Exception e) {
			// The cause text is appended directly after the localized message with no separator.
			throw new CreditCardTransactionUSAEPayWebProcessException(new StringBuilder(String.valueOf(res.getString("msgExceptionOccurredWhileTryingToSearchEbizWebFormReceivedPayments"))).append(e.getMessage()).toString());
		}
		
	}

}
