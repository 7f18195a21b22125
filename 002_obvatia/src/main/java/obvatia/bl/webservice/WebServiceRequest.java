package obvatia.bl.webservice;

import java.io.Serializable;

/**
 * One web-service call as received by the server: the header XML (ABSServiceHeader), the body XML
 * of the requested function, the function code taken from the header and whether the response XML
 * is to be encoded.
 */
public class WebServiceRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Header and body are held as Object, so callers must know which type they put in.
	 */
	private Object webServiceHeaderRequest = null;
	private Object webServiceRequest = null;
	/**
	 * Stays null until set: the two-argument constructor fills only header and body.
	 */
	private String function = null;
	/**
	 * False unless set, so by default the response XML is not encoded.
	 */
	private boolean encodeXML = false;

	public WebServiceRequest() {
	}

	/**
	 * @param webServiceHeaderRequest header XML
	 * @param webServiceRequest body XML
	 */
	public WebServiceRequest(Object webServiceHeaderRequest, Object webServiceRequest) {
		this.webServiceHeaderRequest = webServiceHeaderRequest;
		this.webServiceRequest = webServiceRequest;
	}

	public Object getWebServiceHeaderRequest() {
		return webServiceHeaderRequest;
	}

	public void setWebServiceHeaderRequest(Object webServiceHeaderRequest) {
		this.webServiceHeaderRequest = webServiceHeaderRequest;
	}

	public Object getWebServiceRequest() {
		return webServiceRequest;
	}

	public void setWebServiceRequest(Object webServiceRequest) {
		this.webServiceRequest = webServiceRequest;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public boolean getEncodeXML() {
		return encodeXML;
	}

	public void setEncodeXML(boolean encodeXML) {
		this.encodeXML = encodeXML;
	}
}
