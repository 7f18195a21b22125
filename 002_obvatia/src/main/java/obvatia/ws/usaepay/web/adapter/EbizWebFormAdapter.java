/*
 * Copies the DTO into the SOAP form field by field without checks; long values become decimal text
 * and the due date a Calendar in the default time zone, with null staying null.
 */
package obvatia.ws.usaepay.web.adapter;

import SOAP.ServiceModel.eBizCharge.EbizWebForm;

import obvatia.ws.usaepay.web.USAEPayWebUtils;
import obvatia.ws.usaepay.web.domain.EbizWebFormDto;

/**
 * Builds the eBizCharge web form request from an EbizWebFormDto. Numbers are sent as text.
 */
public class EbizWebFormAdapter {

	public EbizWebForm convert(EbizWebFormDto dto) {
		EbizWebForm form = new EbizWebForm();
		form.setCustomerId(String.valueOf(dto.getCustomerNumber()));
		form.setCustFullName(dto.getCustomerName());
		form.setEmailAddress(dto.getEmailAddress());
		// An invoice number of 0 means none and is sent as null; 1234 is sent as "1234".
		form.setInvoiceNumber(dto.getInvoiceNumber() != 0 ? String.valueOf(dto.getInvoiceNumber()) : null);
		form.setOrderId(dto.getOrderId());
		form.setDescription(dto.getDescription());
		form.setTotalAmount(dto.getTotalAmount());
		form.setAmountDue(dto.getAmountDue());
		form.setDueDate(USAEPayWebUtils.convertTimestampToCalendar(dto.getDueDate()));
		form.setApprovedURL(dto.getApprovedURL());
		form.setDeclinedURL(dto.getDeclinedURL());
		form.setErrorURL(dto.getErrorURL());
		// Unlike the invoice number, a key of 0 is sent as "0".
		form.setTransactionLookupKey(String.valueOf(dto.getTransactionLookupKey()));
		form.setSendEmailToCustomer(dto.isSendEmailToCustomer());
		return form;
	}
}
