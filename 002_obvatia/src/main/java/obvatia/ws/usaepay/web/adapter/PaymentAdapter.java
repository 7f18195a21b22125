/*
 * Reads a payment the service reports into a PaymentDto: fields are copied as given, the paid date
 * becomes a Timestamp (null stays null), and only customer id and lookup key are parsed to long
 * through the lenient toLong.
 */
package obvatia.ws.usaepay.web.adapter;

import SOAP.ServiceModel.eBizCharge.Payment;

import obvatia.ws.usaepay.web.USAEPayWebUtils;
import obvatia.ws.usaepay.web.domain.PaymentDto;

/**
 * Turns a payment reported by eBizCharge into a PaymentDto. Customer number and lookup key that
 * are missing or not numeric become 0.
 */
public class PaymentAdapter {

	public PaymentDto convert(Payment payment) {
		PaymentDto dto = new PaymentDto();
		dto.setPaymentInternalId(payment.getPaymentInternalId());
		dto.setCustomerNumber(toLong(payment.getCustomerId()));
		dto.setInvoiceNumber(payment.getInvoiceNumber());
		dto.setOrderId(payment.getOrderId());
		dto.setPaidAmount(payment.getPaidAmount());
		dto.setCurrency(payment.getCurrency());
		dto.setDatePaid(USAEPayWebUtils.convertCalendarToTimestamp(payment.getDatePaid()));
		dto.setPaymentMethod(payment.getPaymentMethod());
		dto.setLast4(payment.getLast4());
		dto.setAuthCode(payment.getAuthCode());
		dto.setRefNum(payment.getRefNum());
		dto.setResultCode(payment.getResultCode());
		dto.setTransactionLookupKey(toLong(payment.getTransactionLookupKey()));
		return dto;
	}

	/**
	 * Trims first, so " 42 " gives 42; null, "", "abc", "4.5" and numbers beyond the long range
	 * all give 0, so a result of 0 cannot be told apart from a real 0.
	 */
	private static long toLong(String value) {
		if (value == null) {
			return 0;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
