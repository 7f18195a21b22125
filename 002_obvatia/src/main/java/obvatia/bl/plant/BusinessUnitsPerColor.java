/*
 * Persistent child record linking a colour to a business unit, carrying its own code and
 * description strings. The setters store values as given, with no trimming, length or null checks.
 */
package obvatia.bl.plant;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Color;

/**
 * Business unit that uses a colour.
 */
public class BusinessUnitsPerColor extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private Color color;
	private BusinessUnit businessUnit;
	private String code;
	private String description;
	private char dbFlag;

	public BusinessUnitsPerColor() {
		super();
	}

	public BusinessUnitsPerColor(long id) {
		super(id);
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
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

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
