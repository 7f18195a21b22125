/*
 * Holds the settings shared by an invoice run: a callback object, a dialog code, the invoice date,
 * a processing file name and a job flag. InvoiceParametersForPeriodicalInvoiceDTO extends it, and
 * those objects serialize these fields as well.
 */
package obvatia.dto.invgen;

import java.io.Serializable;
import java.sql.Date;
import obvatia.callback.CallbackObject;

/**
 * Parameters of an invoice run that every invoice generator uses.
 */
public class InvoiceParametersForGlobalUseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * When this object is serialized with a non-null callback, the callback's runtime class must
	 * be Serializable, or ObjectOutputStream throws NotSerializableException.
	 */
	private CallbackObject callbackobject;
	private String dialogcode;
	private Date invoiceDate;
	private String processingFileName;
	/**
	 * Defaults to false until setRunFromInvoiceJob is called.
	 */
	private boolean runFromInvoiceJob;

	public InvoiceParametersForGlobalUseDTO() {
	}

	public CallbackObject getCallbackobject() {
		return callbackobject;
	}

	public void setCallbackobject(CallbackObject callbackobject) {
		this.callbackobject = callbackobject;
	}

	public String getDialogcode() {
		return dialogcode;
	}

	public void setDialogcode(String dialogcode) {
		this.dialogcode = dialogcode;
	}

	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public String getProcessingFileName() {
		return processingFileName;
	}

	public void setProcessingFileName(String processingFileName) {
		this.processingFileName = processingFileName;
	}

	public boolean isRunFromInvoiceJob() {
		return runFromInvoiceJob;
	}

	public void setRunFromInvoiceJob(boolean runFromInvoiceJob) {
		this.runFromInvoiceJob = runFromInvoiceJob;
	}
}
