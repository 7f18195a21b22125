/*
 * Declares persistence for CustomerSurveyType as an IPDPOChild: date-based checks for a customer,
 * a date update, a contact person lookup and survey type lookups by type and status.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerSurveyType;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

public interface IPDCustomerSurveyType extends IPDPOChild<CustomerSurveyType>{

	public boolean hasCustSurveyTypeforCustomer(long customerId, Date orderDate) throws ServerArchipelException;
	/**
	 * Same check as the overload above, with an extra isForServiceContract flag.
	 */
	public boolean hasCustSurveyTypeforCustomer(long customerId, Date orderDate,boolean isForServiceContract) throws ServerArchipelException;
	
	/**
	 * Returns the general PersistentObject type from two long ids, not a more specific class.
	 */
	public PersistentObject getContactPerson(long id, long oid) throws ServerArchipelException;
	
	public void updateCustomerSurveyTypeDate(long idCustomer, long idSurveyType, Date date) throws ServerArchipelException;

	/**
	 * Return CustomerSurveyType if it's available for current date, else return item 
	 * where customer2SurveyTypeId = MAX customer2SurveyTypeId
	 * @throws ServerArchipelException
	 */
	public CustomerSurveyType getCustomerSurveyTypeForSurveyType(long customerId, String surveyType, String status, boolean checkValid) throws ServerArchipelException;
	/**
	 * Adds an isForSurveyContract flag to the overload above, whose doc comment describes the
	 * fallback rule.
	 */
	public CustomerSurveyType getCustomerSurveyTypeForSurveyType(long customerId, String surveyType, String status, boolean checkValid,boolean isForSurveyContract) throws ServerArchipelException;
}
