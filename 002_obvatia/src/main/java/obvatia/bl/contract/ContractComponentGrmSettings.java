package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.LabelLayout;

/**
 * Garment settings component of a contract: automatic sales and the name label layout. Stored
 * under the contract ID.
 */
public class ContractComponentGrmSettings extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * May be null, and nothing here supplies a default layout.
	 */
	private LabelLayout nameLabelLayout;
	/**
	 * Starts false, so automatic sales stay off until this is set.
	 */
	private boolean allowAutomaticSales;

	public ContractComponentGrmSettings() {
		super();
	}

	public ContractComponentGrmSettings(long id) {
		super(id);
	}

	public LabelLayout getNameLabelLayout() {
		return nameLabelLayout;
	}

	public void setNameLabelLayout(LabelLayout nameLabelLayout) {
		this.nameLabelLayout = nameLabelLayout;
	}

	public boolean isAllowAutomaticSales() {
		return allowAutomaticSales;
	}

	public void setAllowAutomaticSales(boolean allowAutomaticSales) {
		this.allowAutomaticSales = allowAutomaticSales;
	}
}
