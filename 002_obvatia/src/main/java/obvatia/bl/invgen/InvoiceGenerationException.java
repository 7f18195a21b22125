package obvatia.bl.invgen;

import obvatia.util.ProxyCallbackProgressListener;

public class InvoiceGenerationException extends RuntimeException {

	public InvoiceGenerationException(String message) {
		super(message);
	}
	
	public InvoiceGenerationException(InvoiceLogger invoiceLog, String mess){
		super(mess);
		// Also records the message on the logger; a null logger throws a NullPointerException
		// instead.
		invoiceLog.setErrorMessage(mess);
	}
	public InvoiceGenerationException(ProxyCallbackProgressListener proxyPL, String mess){
		super(mess);
		// Also records the message on the progress listener before the exception is thrown.
		proxyPL.setErrorMessage(mess);
	}
}
