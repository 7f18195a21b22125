/*
 * Declares persistence and queries for stock values at average purchase price. It covers storing
 * single rows, general and detailed listings, the current value for one stock key and an overview
 * across all stock rooms. It also declares a bulk update that sets a new average price for a
 * product over chosen sizes and grades.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.StockValueAvgpp;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.ArrayList;

/**
 * Persistence delegate for StockValueAvgpp, implemented by PDStockValueAvgpp.
 */
public interface IPDStockValueAvgpp extends IPersistenceDelegate<StockValueAvgpp> {

	/**
	 * Takes the row as a general PersistentObject, and throws plain Exception instead of
	 * ServerArchipelException.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	/**
	 * getAllStockValueAvgppGeneral
	 *
	 * @param stockroomID long
	 * @param customerID long
	 * @param purchaseNr long
	 * @param sc SelectionCriteria
	 * @return ArrayList
	 */
	public ArrayList getAllStockValueAvgppGeneral(long stockroomID, long customerID, long purchaseNr, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The history window is given by showEntireHistory together with a from and a to date of type
	 * java.sql.Date, for one stock room, product, size, customer and grade.
	 */
	public ArrayList getAllStockValueAvgppDetails(long stockRoomID, long productID, long sizeID, long customerID, long gradeID, boolean showEntireHistory, Date dateFrom, Date dateTo, SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getActualStockValueAvgpp(long stockRoomID, long productID, long sizeID, long qualityID, long customerID) throws ServerArchipelException;

	/**
	 * Sizes and grades are either all included through allSizes or allGrades, or bounded by min
	 * and max code strings.
	 */
	public ArrayList getAllStockroomsStockValueAvgpp(long productID, long customerID, int stockType, boolean allSizes, boolean allGrades, String minSize, String maxSize, String minGrade, String maxGrade) throws ServerArchipelException;

	/**
	 * The new price is a double in the given Currency, recorded with a remark and reason code, and
	 * the same size and grade range parameters select the rows; the outcome comes back as a raw
	 * list.
	 */
	public ArrayList updateAvgPrices(boolean allSizes, boolean allGrades, long productID, String minSize, String maxSize, String minGrade, String maxGrade, int stockType, long customerID, double newAvgPrice, Currency currency, String remark, long reasonCodeID) throws ServerArchipelException;
}
