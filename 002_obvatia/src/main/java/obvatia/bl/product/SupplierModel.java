/*
 * Stores one supplier model's code, description, remark, owning supplier, active and inactive
 * dates and two lists of terms. No method checks or derives anything, so each getter returns
 * exactly what its setter last stored.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Model of a supplier grouping supplier products for aggregated ordering and price terms.
 */
public class SupplierModel extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The getters return these lists themselves rather than copies, so a caller that adds or
	 * removes terms changes this model directly. Both lists stay null until a setter supplies
	 * them.
	 */
	private ArrayList<AggSupplierOrderingTerms> allSupplierOrderingTerms;
	private ArrayList<AggSupplierPriceTerms> allSupplierPricingTerms;
	private String code;
	/**
	 * java.sql.Date objects are mutable and kept as passed in, so a caller changing one afterwards
	 * also changes the model's period.
	 */
	private Date dateActive;
	private Date dateInactive;
	private String description;
	private String remark;
	/**
	 * Reference to the owning supplier; null until setSupplier runs.
	 */
	private Supplier supplier;

	public SupplierModel() {
		super();
	}

	public SupplierModel(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public ArrayList<AggSupplierOrderingTerms> getAllSupplierOrderingTerms() {
		return allSupplierOrderingTerms;
	}

	public void setAllSupplierOrderingTerms(ArrayList<AggSupplierOrderingTerms> allSupplierOrderingTerms) {
		this.allSupplierOrderingTerms = allSupplierOrderingTerms;
	}

	public ArrayList<AggSupplierPriceTerms> getAllSupplierPricingTerms() {
		return allSupplierPricingTerms;
	}

	public void setAllSupplierPricingTerms(ArrayList<AggSupplierPriceTerms> allSupplierPricingTerms) {
		this.allSupplierPricingTerms = allSupplierPricingTerms;
	}
}
