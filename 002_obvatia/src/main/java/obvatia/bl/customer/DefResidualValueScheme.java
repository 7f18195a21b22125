package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Def residual value scheme of the customer data, as loaded and stored by its persistence delegate.
 */
public class DefResidualValueScheme extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private ResidualValueScheme residualValueScheme;
	private boolean useAsDefault;

	public DefResidualValueScheme() {
		super();
	}

	public DefResidualValueScheme(long id) {
		super(id);
	}

	public ResidualValueScheme getResidualValueScheme() {
		return residualValueScheme;
	}

	public void setResidualValueScheme(ResidualValueScheme residualValueScheme) {
		this.residualValueScheme = residualValueScheme;
	}

	public boolean isUseAsDefault() {
		return useAsDefault;
	}

	public void setUseAsDefault(boolean useAsDefault) {
		this.useAsDefault = useAsDefault;
	}
}
