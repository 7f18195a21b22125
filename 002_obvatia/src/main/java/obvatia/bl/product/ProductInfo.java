package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * Product Info business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class ProductInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A plain int; nothing here limits its values.
	 */
	private int documentType;
	private String fileName;
	private byte[] info;

	public ProductInfo() {
		super();
	}

	public ProductInfo(long id) {
		super(id);
	}

	public int getDocumentType() {
		return documentType;
	}

	public void setDocumentType(int documentType) {
		this.documentType = documentType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public byte[] getInfo() {
		// Returns the stored array, not a copy; writing into it changes this object.
		return info;
	}

	public void setInfo(byte[] info) {
		this.info = info;
	}
}
