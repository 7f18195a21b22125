/*
 * Carries printer and print-job settings for one workstation and business unit to the Packing
 * Assistant app: host, port, local print server, report name, dialog code and a preview switch. It
 * is a plain serializable bean with no validation.
 */
package obvatia.dto.pa;

import java.io.Serializable;

/**
 * PA printer data exchanged with the Packing Assistant app.
 */
public class PAPrinterDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String workstationCode;
	private String businessUnitCode;
	/**
	 * An int flag rather than a boolean; no allowed values are enforced here.
	 */
	private int delNotePrintAndProcess;
	private String dialogCode;
	/**
	 * Host name and port are kept as separate strings; the port is text, so it is not parsed or
	 * range-checked here and may be null or empty.
	 */
	private String hostname;
	private long localPrintServerID;
	/**
	 * Reads false unless set, since the no-argument constructor leaves booleans at their default.
	 */
	private boolean preview;
	private String reportName;
	private String webSrvPort;

	public PAPrinterDTO() {
	}

	public String getWorkstationCode() {
		return workstationCode;
	}

	public void setWorkstationCode(String workstationCode) {
		this.workstationCode = workstationCode;
	}

	public String getBusinessUnitCode() {
		return businessUnitCode;
	}

	public void setBusinessUnitCode(String businessUnitCode) {
		this.businessUnitCode = businessUnitCode;
	}

	public int getDelNotePrintAndProcess() {
		return delNotePrintAndProcess;
	}

	public void setDelNotePrintAndProcess(int delNotePrintAndProcess) {
		this.delNotePrintAndProcess = delNotePrintAndProcess;
	}

	public String getDialogCode() {
		return dialogCode;
	}

	public void setDialogCode(String dialogCode) {
		this.dialogCode = dialogCode;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public long getLocalPrintServerID() {
		return localPrintServerID;
	}

	public void setLocalPrintServerID(long localPrintServerID) {
		this.localPrintServerID = localPrintServerID;
	}

	public boolean isPreview() {
		return preview;
	}

	public void setPreview(boolean preview) {
		this.preview = preview;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getWebSrvPort() {
		return webSrvPort;
	}

	public void setWebSrvPort(String webSrvPort) {
		this.webSrvPort = webSrvPort;
	}
}
