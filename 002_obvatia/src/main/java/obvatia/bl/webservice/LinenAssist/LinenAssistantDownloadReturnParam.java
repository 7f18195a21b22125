/*
 * Holds a status code and a LinenParam payload as one serializable result; both are plain fields
 * stored as given, so the status reads 0 and the payload null until set.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;

/**
 * Result of a download (older interface): status code and the data.
 */
public class LinenAssistantDownloadReturnParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private int statusCode;
	private LinenParam linen;

	public LinenAssistantDownloadReturnParam() {
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public LinenParam getLinen() {
		return linen;
	}

	public void setLinen(LinenParam linen) {
		this.linen = linen;
	}
}
