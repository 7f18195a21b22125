/*
 * Mutable bean for an emblem: an int type, a font and two colors, each set and read as given.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * Emblem Product business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class EmblemProduct extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * borderColor and textColor may point to the same Color object; nothing here compares them.
	 */
	private Color borderColor;
	/**
	 * Any int is stored; the class checks no range and defaults to 0.
	 */
	private int emblemType;
	private EmblemFont font;
	private Color textColor;

	public EmblemProduct() {
		super();
	}

	public EmblemProduct(long id) {
		super(id);
	}

	public int getEmblemType() {
		return emblemType;
	}

	public void setEmblemType(int emblemType) {
		this.emblemType = emblemType;
	}

	public Color getTextColor() {
		return textColor;
	}

	public void setTextColor(Color textColor) {
		this.textColor = textColor;
	}

	public Color getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}

	public EmblemFont getFont() {
		return font;
	}

	public void setFont(EmblemFont font) {
		this.font = font;
	}
}
