package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonWeek;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.util.ArrayList;

/**
 * Child persistence delegate for seasons and their weeks. It includes lightweight loads that fill
 * only identification data.
 */
public interface IPDSeason extends IPDPOChild<Season> {

	/**
	 * returns all the available weeks of the season for the seasontype
	 * @param seasonId
	 * @param seasonTypeId
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getAvailableWeeksForSeasonType(long seasonId, long seasonTypeId)throws ServerArchipelException;

	/**
	 * get all season id and dates of the seasons that are defined for this product size fmcompany
	 * @param customerId
	 * @param productId
	 * @param sizeId
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getSeasonsForProductSizeFM(long customerId, long productId, long sizeId,
			long finishingMethodId)throws ServerArchipelException;

	/**
	 * get all (active) season id and dates of the seasons that are defined for this product size fmcompany
	 * @param customerId
	 * @param productId
	 * @param sizeId
	 */
	public ArrayList getSeasonsForProductSizeFM(long customerId,long productId, long sizeId,
	        long finishingMethodId, boolean onlyActive)throws ServerArchipelException;

	/**
	 * get all seasons and dates of the seasons that are defined for this product size fmcompany
	 * @param customerId
	 * @param productId
	 * @param sizeId
	 */
	public ArrayList getSeasonsForProductSizeFM(long customerId,long productId, long sizeId,
			long finishingMethodId, boolean onlyActive, boolean fetchWeekNumbers)throws ServerArchipelException;


	/**
	 * Load from database all seasonWeek-es for the specified season.
	 * @param id ID of the season.
	 * @return list with all weeks available for specified season.
	 * @throws ServerArchipelException if load process is failed.
	 */
	public ArrayList<SeasonWeek> loadAllSeasonWeeks(long id) throws ServerArchipelException;

	/**
	 * This method checks if a week is already defined for a seasonType.
	 * used in mobile
	 *
	 * @param seasonTypeId
	 * @param weeknumber
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	public boolean isWeekDefinedForSeasonType(long seasonTypeId, int weeknumber)throws ServerArchipelException;

	/**
	 * This is mainly used for Mobile.
	 *
	 * @param ps : should be a PreparedStatement with one parameter setter position. The encoded sql statement must
	 * be an ABSIdentification one.
	 * @param id : ID of the persistent object.
	 * @return: ArrayList of Integer objects that represent the identification(s) of the persistent object in the form
	 * of a number.
	 * @throws ServerArchipelException
	 */
	public ArrayList loadAllSeasonWeeksAsInts(PreparedStatement ps, long id) throws ServerArchipelException;

	/**
	 * This method allows to load a Season persistent object.
	 * It is assumed that the identification attribute (id) is present.
	 * The use of this method requires some caution as we do not check whether all is preceded
	 * in a proper way. This is subject of optimization when using identification objects.
	 * @param po
	 * Persistent Object to be filled. Note that it has to contain the proper id. Otherwise, an Exception is thrown.
	 * @throws ServerArchipelException
	 */
	public void loadSeasonMinInfo(PersistentObject po)
		throws ServerArchipelException;

}
