package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Default wearer inv price of the garment module, with the values its persistence delegate loads and stores.
 */
public class DefaultWearerInvPrice extends PersistentObject implements IPOChild, IPOPrice {

	private static final long serialVersionUID = 1L;

	private Date startDate;
	private double price;
	private char dbFlag = ' ';

	public DefaultWearerInvPrice() {
		super();
	}

	public DefaultWearerInvPrice(long id) {
		super(id);
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}
