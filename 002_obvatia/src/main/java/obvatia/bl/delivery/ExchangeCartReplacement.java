/*
 * Records a container that stands in for an exchange cart, and whether it does so for good or only
 * for a while.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

/**
 * Container that replaces an exchange cart, with the kind of replacement.
 */
public class ExchangeCartReplacement extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private ExchangeCart exchangeCart;
	private Container container;
	private int replacementType;

	public ExchangeCartReplacement() {
		super();
	}

	public ExchangeCartReplacement(long id) {
		super(id);
	}

	public ExchangeCart getExchangeCart() {
		return exchangeCart;
	}

	public void setExchangeCart(ExchangeCart exchangeCart) {
		this.exchangeCart = exchangeCart;
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public int getReplacementType() {
		return replacementType;
	}

	public void setReplacementType(int replacementType) {
		this.replacementType = replacementType;
	}
}
