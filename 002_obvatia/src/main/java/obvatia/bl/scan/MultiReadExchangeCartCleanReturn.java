package obvatia.bl.scan;

/**
 * Contents of a multi-read scan of a clean exchange cart that comes back.
 */
public class MultiReadExchangeCartCleanReturn extends MultiReadScanBatchContents {

	private static final long serialVersionUID = 1L;

	/** ID of the product list line of the distribution point */
	private long productListPerDistributionPoint;
	/**
	 * Plain int with no range check; unset reads as 0.
	 */
	private int par;

	public MultiReadExchangeCartCleanReturn() {
		super();
	}

	public MultiReadExchangeCartCleanReturn(long id) {
		super(id);
	}

	public long getProductListPerDistributionPoint() {
		return productListPerDistributionPoint;
	}

	public void setProductListPerDistributionPoint(long productListPerDistributionPoint) {
		this.productListPerDistributionPoint = productListPerDistributionPoint;
	}

	public int getPar() {
		return par;
	}

	public void setPar(int par) {
		this.par = par;
	}
}
