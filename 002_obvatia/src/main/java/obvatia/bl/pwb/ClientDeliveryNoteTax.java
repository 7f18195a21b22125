/*
 * Carries one tax row of a client delivery note: the tax group, the amount it applies over, the
 * percentage and the resulting amount.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TaxGroup;

/**
 * Tax amount of a client delivery note per tax code.
 */
public class ClientDeliveryNoteTax extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private TaxGroup taxgroup;
	private double overamount;
	private double taxpercentage;
	/**
	 * Stored, not computed: changing overamount or taxpercentage leaves this value as it was.
	 */
	private double taxamount;

	public ClientDeliveryNoteTax() {
		super();
	}

	public ClientDeliveryNoteTax(long id) {
		super(id);
	}

	public TaxGroup getTaxgroup() {
		return taxgroup;
	}

	public void setTaxgroup(TaxGroup taxgroup) {
		this.taxgroup = taxgroup;
	}

	public double getOveramount() {
		return overamount;
	}

	public void setOveramount(double overamount) {
		this.overamount = overamount;
	}

	public double getTaxpercentage() {
		return taxpercentage;
	}

	public void setTaxpercentage(double taxpercentage) {
		this.taxpercentage = taxpercentage;
	}

	public double getTaxamount() {
		return taxamount;
	}

	public void setTaxamount(double taxamount) {
		this.taxamount = taxamount;
	}
}
