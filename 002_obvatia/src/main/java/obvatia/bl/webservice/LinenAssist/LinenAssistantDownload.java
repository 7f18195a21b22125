package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;

/**
 * Result of a linen assistant download: status code and the data.
 */
public class LinenAssistantDownload implements Serializable {

	private static final long serialVersionUID = 1L;

	private int statusCode;
	/**
	 * Null until set, while statusCode reads 0 until set.
	 */
	private Download linen;

	public LinenAssistantDownload() {
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public Download getLinen() {
		return linen;
	}

	public void setLinen(Download linen) {
		this.linen = linen;
	}
}
