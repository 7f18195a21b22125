package obvatia.bl.webservice;

import java.io.Serializable;

/**
 * Answer to one web-service call: the response header XML (ABSServiceResponse) and the response
 * body of the function, normally an XML string.
 */
public class WebServiceResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object webServiceHeaderResponse = null;
	/**
	 * Both parts are null until set. The body is typed Object, so a reader must check its type
	 * before treating it as a string.
	 */
	private Object webServiceResponse = null;

	public WebServiceResponse() {
	}

	public Object getWebServiceHeaderResponse() {
		return webServiceHeaderResponse;
	}

	public void setWebServiceHeaderResponse(Object webServiceHeaderResponse) {
		this.webServiceHeaderResponse = webServiceHeaderResponse;
	}

	public Object getWebServiceResponse() {
		return webServiceResponse;
	}

	public void setWebServiceResponse(Object webServiceResponse) {
		this.webServiceResponse = webServiceResponse;
	}
}
