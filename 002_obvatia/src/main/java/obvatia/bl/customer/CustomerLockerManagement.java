/*
 * Child record of a customer's locker settings. It holds how rent and service are charged, a fixed
 * bank count, two route and obligation switches, and two lists of dated CustomerLockerPrice
 * entries, one for rent and one for service. Both lists are null until set.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.util.ArrayList;

/**
 * Locker settings of a customer: how rent and service are charged, the fixed number of banks and
 * the rent and service prices.
 */
public class CustomerLockerManagement extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, other values unchanged.
	 */
	private char dbFlag;

	/**
	 * The getters return these list objects themselves, so adding to or removing from a returned
	 * list changes this record. Both lists hold the same price type, and nothing here checks which
	 * list an entry sits in.
	 */
	private ArrayList<CustomerLockerPrice> allRentPrices;
	private ArrayList<CustomerLockerPrice> allServicePrices;
	/**
	 * The charge modes are bare int codes with no named values here.
	 */
	private int chargeRent;
	private int chargeService;
	private int fixedNumberBank;
	private boolean showLockerOnRouteList;
	private boolean useLockerObligated;

	public CustomerLockerManagement() {
		super();
	}

	public CustomerLockerManagement(long id) {
		super(id);
	}

	/**
	 * Same as getDbFlag.
	 */
	public char getDBFlag() {
		// Reads the same dbFlag field; for a new object that is the char zero, which counts as
		// unchanged.
		return dbFlag;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public ArrayList<CustomerLockerPrice> getAllRentPrices() {
		return allRentPrices;
	}

	public void setAllRentPrices(ArrayList<CustomerLockerPrice> allRentPrices) {
		this.allRentPrices = allRentPrices;
	}

	public ArrayList<CustomerLockerPrice> getAllServicePrices() {
		return allServicePrices;
	}

	public void setAllServicePrices(ArrayList<CustomerLockerPrice> allServicePrices) {
		this.allServicePrices = allServicePrices;
	}

	public int getChargeRent() {
		return chargeRent;
	}

	public void setChargeRent(int chargeRent) {
		this.chargeRent = chargeRent;
	}

	public int getChargeService() {
		return chargeService;
	}

	public void setChargeService(int chargeService) {
		this.chargeService = chargeService;
	}

	public int getFixedNumberBank() {
		return fixedNumberBank;
	}

	public void setFixedNumberBank(int fixedNumberBank) {
		this.fixedNumberBank = fixedNumberBank;
	}

	public boolean isShowLockerOnRouteList() {
		return showLockerOnRouteList;
	}

	public void setShowLockerOnRouteList(boolean showLockerOnRouteList) {
		this.showLockerOnRouteList = showLockerOnRouteList;
	}

	public boolean isUseLockerObligated() {
		return useLockerObligated;
	}

	public void setUseLockerObligated(boolean useLockerObligated) {
		this.useLockerObligated = useLockerObligated;
	}
}
