/*
 * Ties one product of a client to a finishing method code as a persistent child, holding the
 * client and product references and the code.
 */
package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;

/**
 * Finishing method chosen for one product of a client.
 */
public class ClientProdFinishingMethod extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private Client client;
	private Product product;
	/**
	 * Plain string with no check against any list of finishing methods; null while unset.
	 */
	private String code;
	private char dbFlag;

	public ClientProdFinishingMethod() {
		super();
	}

	public ClientProdFinishingMethod(long id) {
		super(id);
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public Product getProduct() {
		return product;
	}

	public String getCode() {
		return code;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
