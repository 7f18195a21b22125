/*
 * Holds one price of a wearer employment, with its start date, as a child record of that
 * employment. The dbFlag required by IPOChild is kept as a plain char field.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Wearer emp price of the garment module, with the values its persistence delegate loads and stores.
 */
public class WearerEmpPrice extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * A double taken as given; nothing here rounds it or checks its sign.
	 */
	private double price;
	private WearerEmployment wearerEmployment;
	private Date startDate;
	/**
	 * Starts as a space character and changes only through setDbFlag. This class gives no meaning
	 * to any particular value.
	 */
	private char dbFlag = ' ';

	public WearerEmpPrice() {
		super();
	}

	public WearerEmpPrice(long id) {
		super(id);
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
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
