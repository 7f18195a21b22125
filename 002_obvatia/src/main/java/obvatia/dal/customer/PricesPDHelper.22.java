package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralRepairPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection point its own instance of this helper.
 */
@Service
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class PricesPDHelper implements IPricesPDHelper, MethodObject
{

	/**
	 * Get the start date condition used when undoing a price update.
	 * @param undoPriceUpdateDate
	 * 
	 * @return the condition, or an empty string if no date is given
	 */
	private String getUndoPriceDateSQL( Date undoPriceUpdateDate )
	{
		// When no date is given the condition is empty, so the caller must not bind a start date
		// either.
		return undoPriceUpdateDate != null ? " and x.STARTDATE=? " : "";
	}
 	
	/**
	 * Get the price type for the rent price. Expects the string thus far
	 * @param priceType
	 * @param priceUpdateListType
	 * @param allChanges if true then the value of changes per week is ignored
	 * @param sqlStatement
	 * 
	 * @return
	 */
	private String getRentPriceTypeSql( int priceType, int priceUpdateListType, boolean allChanges, String sqlStatement )
	{
		// Only rent prices (type 2) get a rent type filter, and list types 2 and 28 add none.
		if ( priceType == 2 )
		{
			if ( priceUpdateListType != 28
				&& priceUpdateListType != 2 )
			{
				sqlStatement = sqlStatement + " and x.TYPEOFRENT = ";
				switch ( priceUpdateListType )
				{
				case 3:
					// When allChanges is true, list type 3 adds no CHANGESPERWEEK range, so the
					// caller binds two fewer values. List type 4 always adds the two range
					// placeholders.
					sqlStatement = sqlStatement + 2 + (allChanges ? "" : " and x.CHANGESPERWEEK>=? and x.CHANGESPERWEEK<=? ");
					break;
				case 4:
					sqlStatement = sqlStatement + 4 +" and x.CHANGESPERWEEK>=? and x.CHANGESPERWEEK<=? ";
					break;
				case 14:
					sqlStatement = sqlStatement + 6;
					break;
				case 16:
					sqlStatement = sqlStatement + 7;
					break;
				case 17:
					sqlStatement = sqlStatement + 5;
					break;
				case 21:
					sqlStatement = sqlStatement + 8;
					break;
				case 22:
					sqlStatement = sqlStatement + 9;
					break;
				case 23:
					sqlStatement = sqlStatement + 10;
					break;
				default:
				}
			}
		}


		// The trailing space keeps the next appended fragment from running into this one.
		sqlStatement = sqlStatement + " ";
		return sqlStatement;
	}
	
	/**
	 * Set the wash price type sql
	 * @param priceUpdateListType
	 * @param sqlStatement
	 * 
	 * @return
	 */
	private String setWashPriceTypeSql( int priceUpdateListType, String sqlStatement )
	{
		switch ( priceUpdateListType )
		{
		case 13:
			// The fragment starts with "and" and no leading space, so the incoming string must
			// already end in a space.
			sqlStatement = sqlStatement + "and x.PRICETYPE = " + 2;
			break;
		case 15:
			sqlStatement = sqlStatement + "and x.PRICETYPE = " + 4;
			break;
		case 24:
			sqlStatement = sqlStatement + "and x.PRICETYPE = " + 5;
			break;
		default:
		}

		sqlStatement = sqlStatement + " ";
		return sqlStatement;
	}
	
		
	@Override
	public int getLastPriceForUpdateGPL( long gplID, long productID,
			long sizeID, long finishingMethodID, boolean bPriorTo,
			GenericPrice genericPrice, int priceType, int priceUpdateListType, boolean applyCurrency, long currencyID,
			Date startDate
			)
		throws ServerArchipelException
	{
		// Passes -1 as the price component, which is bound only for budget protection prices.
		return getLastPriceForUpdateGPL( gplID, productID, sizeID, finishingMethodID,
				bPriorTo, genericPrice, priceType, priceUpdateListType, applyCurrency,
				currencyID, startDate, -1 );
	}
	
	/** 
	 * Get Last Price for a Products at a given date
	 * 
	 * @param gplID
	 * @param productID
	 * @param sizeID
	 * @param finishingMethodID
	 * @param bPriorTo
	 * @param genericPrice
	 * @param priceType
	 * @param priceUpdateListType
	 * @param applyCurrency
	 * @param currencyID
	 * @param startDate Only used if bPriorTo is true.
	 * @param priceComponent only used for budget protection prices
	 * 
	 * @return 2 if a price was found, 1 otherwise
	 * @throws ServerArchipelException
	 */
	@Override
	public int getLastPriceForUpdateGPL( long gplID, long productID,
			long sizeID, long finishingMethodID, boolean bPriorTo,
			GenericPrice genericPrice, int priceType, int priceUpdateListType, boolean applyCurrency, long currencyID,
			Date startDate, int priceComponent )
		throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rsPrice = null;

		String sqlStatement = "", sqlStatement2 = "", priorTo = null, priceTypeName = "err";

		int idx = 1;

		switch ( priceType )
		{
		case 1:
			priceTypeName = "WASH";
			sqlStatement = "select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL"; 
			sqlStatement = sqlStatement + priceTypeName + "PRICE x ";
			sqlStatement = sqlStatement	+ ", GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s ";
			sqlStatement = sqlStatement + ", FINISHINGMETHOD f ";
			sqlStatement = sqlStatement	+ "where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ";
			sqlStatement = sqlStatement	+ "and x.GENERALPRICELIST_ID=? ";
			sqlStatement = sqlStatement	+ "and x.PRODUCT_ID=? ";
			sqlStatement = sqlStatement	+ "and x.PRODUCT_ID=p.PRODUCT_ID ";
			sqlStatement = sqlStatement	+ "and x.SIZEDEFINITION_ID=? ";
			sqlStatement = sqlStatement	+ "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ";
			sqlStatement = sqlStatement	+ "and x.FINISHINGMETHOD_ID=? and x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID ";
			// These PRICETYPE filters are repeated in the subquery below, so the newest start date
			// is looked up among rows of the same wash price type.
			if ( priceUpdateListType == 1 )
			{
				sqlStatement = sqlStatement + "and x.PRICETYPE = 1 ";
			}
			if ( priceUpdateListType == 13 )
			{
				sqlStatement = sqlStatement + "and x.PRICETYPE = 2 ";
			}
			if ( priceUpdateListType == 15 )
			{
				sqlStatement = sqlStatement + "and x.PRICETYPE = 4 ";
			}

			sqlStatement2 = sqlStatement2
					+ "and x.STARTDATE = (select max(STARTDATE) from GENERAL"; 
			sqlStatement2 = sqlStatement2 + priceTypeName + "PRICE ";
			sqlStatement2 = sqlStatement2
					+ "where GENERALPRICELIST_ID=? ";
			sqlStatement2 = sqlStatement2 + "and PRODUCT_ID=? ";
			sqlStatement2 = sqlStatement2 + "and SIZEDEFINITION_ID=? ";
			sqlStatement2 = sqlStatement2 + "and FINISHINGMETHOD_ID=? ";
			if ( priceUpdateListType == 1 )
			{
				sqlStatement2 = sqlStatement2 + "and PRICETYPE = 1 ";
			}
			if ( priceUpdateListType == 13 )
			{
				sqlStatement2 = sqlStatement2 + "and PRICETYPE = 2 ";
			}
			if ( priceUpdateListType == 15 )
			{
				sqlStatement2 = sqlStatement2 + "and PRICETYPE = 4 ";
			}


			break;
		case 2:
			priceTypeName = "RENT";
			sqlStatement = "select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL";
			sqlStatement = sqlStatement + priceTypeName + "PRICE x ";
			sqlStatement = sqlStatement	+ ", GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s ";
			sqlStatement = sqlStatement + ", FINISHINGMETHOD f ";
			sqlStatement = sqlStatement	+ "where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ";
			sqlStatement = sqlStatement	+ "and x.GENERALPRICELIST_ID=? ";
			sqlStatement = sqlStatement	+ "and x.PRODUCT_ID=? ";
			sqlStatement = sqlStatement	+ "and x.PRODUCT_ID=p.PRODUCT_ID ";
			sqlStatement = sqlStatement	+ "and x.SIZEDEFINITION_ID=? ";
			sqlStatement = sqlStatement	+ "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ";
			sqlStatement = sqlStatement	+ "and x.FINISHINGMETHOD_ID=? and x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID ";
			sqlStatement = sqlStatement	+ "and x.TYPEOFRENT=? ";
			
			// CHANGESPERWEEK is filtered only for list types 3 and 4, both here and in the
			// subquery. The binds further down follow the same rule.
			if (priceUpdateListType == 4 || 
					priceUpdateListType == 3)
				sqlStatement = sqlStatement + "and x.CHANGESPERWEEK=? ";

			sqlStatement2 = sqlStatement2
					+ "and x.STARTDATE = (select max(STARTDATE) from GENERAL";
			sqlStatement2 = sqlStatement2 + priceTypeName + "PRICE ";
			sqlStatement2 = sqlStatement2
					+ "where GENERALPRICELIST_ID=? ";
			sqlStatement2 = sqlStatement2 + "and PRODUCT_ID=? ";
			sqlStatement2 = sqlStatement2 + "and SIZEDEFINITION_ID=? ";
			sqlStatement2 = sqlStatement2 + "and FINISHINGMETHOD_ID=? ";
			sqlStatement2 = sqlStatement2 + "and TYPEOFRENT=? ";
			if (priceUpdateListType == 4 || 
					priceUpdateListType == 3)
				sqlStatement2 = sqlStatement2 + "and CHANGESPERWEEK=? ";

			break;
		case 3:
			priceTypeName = "REPLACEMENT";
			sqlStatement = "select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL";
			sqlStatement = sqlStatement + priceTypeName + "PRICE x ";
			sqlStatement = sqlStatement + ", GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s ";
			sqlStatement = sqlStatement
					+ "where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ";
			sqlStatement = sqlStatement + "and x.GENERALPRICELIST_ID=? ";
			sqlStatement = sqlStatement + "and x.PRODUCT_ID=? ";
			sqlStatement = sqlStatement + "and x.PRODUCT_ID=p.PRODUCT_ID ";
			sqlStatement = sqlStatement + "and x.SIZEDEFINITION_ID=? ";
			sqlStatement = sqlStatement + "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ";

			sqlStatement2 = sqlStatement2
					+ "and x.STARTDATE = (select max(STARTDATE) from GENERAL";
			sqlStatement2 = sqlStatement2 + priceTypeName + "PRICE ";
			sqlStatement2 = sqlStatement2
					+ "where GENERALPRICELIST_ID=? ";
			sqlStatement2 = sqlStatement2 + "and PRODUCT_ID=? ";
			sqlStatement2 = sqlStatement2 + "and SIZEDEFINITION_ID=? ";

			break;
		case 4:
			priceTypeName = "SALES";
			sqlStatement = "select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL";
			sqlStatement = sqlStatement + priceTypeName + "PRICE x ";
			sqlStatement = sqlStatement + ", GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s ";
			sqlStatement = sqlStatement
					+ "where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ";
			sqlStatement = sqlStatement + "and x.GENERALPRICELIST_ID=? ";
			sqlStatement = sqlStatement + "and x.PRODUCT_ID=? ";
			sqlStatement = sqlStatement + "and x.PRODUCT_ID=p.PRODUCT_ID ";
			sqlStatement = sqlStatement + "and x.SIZEDEFINITION_ID=? ";
			sqlStatement = sqlStatement + "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ";

			sqlStatement2 = sqlStatement2
					+ "and x.STARTDATE = (select max(STARTDATE) from GENERAL";
			sqlStatement2 = sqlStatement2 + priceTypeName + "PRICE ";
			sqlStatement2 = sqlStatement2
					+ "where GENERALPRICELIST_ID=? ";
			sqlStatement2 = sqlStatement2 + "and PRODUCT_ID=? ";
			sqlStatement2 = sqlStatement2 + "and SIZEDEFINITION_ID=? ";

			break;
		case 6:
			priceTypeName = "REPAIR";
			// Only repair prices select PRICEPERMINUTE, which is read back as the fourth column
			// further down.
			sqlStatement = "select x.price, x.STARTDATE, l.CURRENCY_ID, x.PRICEPERMINUTE from GENERAL";
			sqlStatement = sqlStatement	+ priceTypeName	+ "PRICE x ";
			sqlStatement = sqlStatement	+ ", GENERALPRICELIST l ";
			sqlStatement = sqlStatement + ", REPAIRTYPE t ";
			sqlStatement = sqlStatement	+ "where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ";
			sqlStatement = sqlStatement	+ "and x.GENERALPRICELIST_ID=? ";
			sqlStatement = sqlStatement	+ "and x.REPAIRTYPE_ID=? ";
			sqlStatement = sqlStatement	+ "and t.REPAIRTYPE_ID=x.REPAIRTYPE_ID ";

			sqlStatement2 = sqlStatement2 + "and x.STARTDATE = (select max(STARTDATE) from GENERAL";
			sqlStatement2 = sqlStatement2 + priceTypeName + "PRICE ";
			sqlStatement2 = sqlStatement2
					+ "where GENERALPRICELIST_ID=? ";
			sqlStatement2 = sqlStatement2 + "and REPAIRTYPE_ID=? ";

			break;
		case 7:
			priceTypeName = "EMBLEM";
			sqlStatement = "select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL";
			sqlStatement = sqlStatement + priceTypeName + "PRICE x ";
			sqlStatement = sqlStatement + ", GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s ";
			sqlStatement = sqlStatement
					+ "where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ";
			sqlStatement = sqlStatement + "and x.GENERALPRICELIST_ID=? ";
			sqlStatement = sqlStatement + "and x.PRODUCT_ID=? ";
			sqlStatement = sqlStatement + "and x.PRODUCT_ID=p.PRODUCT_ID ";
			sqlStatement = sqlStatement + "and x.SIZEDEFINITION_ID=? ";
			sqlStatement = sqlStatement + "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ";

			sqlStatement2 = sqlStatement2 + "and x.STARTDATE = (select max(STARTDATE) from GENERAL";
			sqlStatement2 = sqlStatement2 + priceTypeName + "PRICE ";
			sqlStatement2 = sqlStatement2
					+ "where GENERALPRICELIST_ID=? ";
			sqlStatement2 = sqlStatement2 + "and PRODUCT_ID=? ";
			sqlStatement2 = sqlStatement2 + "and SIZEDEFINITION_ID=? ";

			break;
		case 9:
			// hasBudgetProtection() selects between two tables with different filter columns. It
			// is called again while binding, and both calls must agree for the placeholder count
			// to match.
			if ( hasBudgetProtection() )
			{
				priceTypeName = "BGPROTECTION";
				sqlStatement = "select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL";
				sqlStatement = sqlStatement + priceTypeName + "PRICE x ";
				sqlStatement = sqlStatement + 			"     , GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s ";
				sqlStatement = sqlStatement	+ 		"where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ";
				sqlStatement = sqlStatement + 			"      and x.GENERALPRICELIST_ID = ? ";
				sqlStatement = sqlStatement + 			"      and x.PRODUCT_ID = ? ";
				sqlStatement = sqlStatement + 			"      and x.PRODUCT_ID = p.PRODUCT_ID ";
				sqlStatement = sqlStatement + 			"      and x.SIZEDEFINITION_ID = ? ";
				sqlStatement = sqlStatement + 			"      and x.SIZEDEFINITION_ID = s.SIZEDEFINITION_ID ";
				sqlStatement = sqlStatement + 			"      and x.PRICECOMPONENT = ? ";
				
				sqlStatement2 = sqlStatement2 + 	"and x.STARTDATE = (select max(STARTDATE) from GENERAL";
				sqlStatement2 = sqlStatement2 + priceTypeName + "PRICE ";
				sqlStatement2 = sqlStatement2 + 			"                   where GENERALPRICELIST_ID = ? ";
				sqlStatement2 = sqlStatement2 + 			"                   and PRODUCT_ID = ? ";
				sqlStatement2 = sqlStatement2 + 			"                   and SIZEDEFINITION_ID = ? ";
				sqlStatement2 = sqlStatement2 + 			"\t\t\t\t\t\t\t\t\t\tand PRICECOMPONENT = ? ";
			}
			else
			{
				priceTypeName = "INSURANCE";
				sqlStatement = "select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL";
				sqlStatement = sqlStatement + priceTypeName + "PRICE x ";
				sqlStatement = sqlStatement + 			"     , GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s, FINISHINGMETHOD f ";
				sqlStatement = sqlStatement	+ 		"where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ";
				sqlStatement = sqlStatement + 			"      and x.GENERALPRICELIST_ID = ? ";
				sqlStatement = sqlStatement + 			"      and x.PRODUCT_ID = ? ";
				sqlStatement = sqlStatement + 			"      and x.PRODUCT_ID = p.PRODUCT_ID ";
				sqlStatement = sqlStatement + 			"      and x.SIZEDEFINITION_ID = ? ";
				sqlStatement = sqlStatement + 			"      and x.SIZEDEFINITION_ID = s.SIZEDEFINITION_ID ";
				sqlStatement = sqlStatement + 			"      and x.FINISHINGMETHOD_ID = ? and x.FINISHINGMETHOD_ID = f.FINISHINGMETHOD_ID ";
				
				sqlStatement2 = sqlStatement2 + 	"and x.STARTDATE = (select max(STARTDATE) from GENERAL";
				sqlStatement2 = sqlStatement2 + priceTypeName + "PRICE ";
				sqlStatement2 = sqlStatement2 + 			"                   where GENERALPRICELIST_ID = ? ";
				sqlStatement2 = sqlStatement2 + 			"                   and PRODUCT_ID = ? ";
				sqlStatement2 = sqlStatement2 + 			"                   and SIZEDEFINITION_ID = ? ";
				sqlStatement2 = sqlStatement2 + 			"                   and FINISHINGMETHOD_ID = ? ";
			}
			break;
		default:
		}

		// build search criteria
		if ( applyCurrency && currencyID > 0 ) 
		{
			sqlStatement += " and l.CURRENCY_ID=? ";
		}

		// The subquery text is appended after the currency filter, so that filter stays on the
		// outer query and does not narrow the max(STARTDATE) search.
		sqlStatement += sqlStatement2;

		priorTo = " and STARTDATE <= ?";

		try
		{
			if (bPriorTo) {
				// The closing parenthesis ends the "(select max(STARTDATE) ..." subquery that
				// sqlStatement2 opened. With bPriorTo, "STARTDATE <= ?" goes inside that subquery,
				// so the newest start date is taken only from rows on or before startDate. It has
				// no "x." prefix because it applies to the subquery's own table.
				sqlStatement = sqlStatement + priorTo + ")";
			} else {
				sqlStatement = sqlStatement + ")";
			}

			con = Transaction.getConnection();
			stmt = con.prepareStatement( sqlStatement );
			// Values must be bound in exactly the order the placeholders appear. First come the
			// outer query's filters, then the optional currency, then the subquery's filters, and
			// last the optional start date. Any clause added above needs a matching bind here, in
			// the same position.
			idx = 1;

			stmt.setLong( idx++, gplID );
			if ( priceType == 1
				|| priceType == 2
				|| priceType == 4 
				|| priceType == 3 
				|| priceType == 7
				|| priceType == 9 )
			{
				stmt.setLong( idx++, productID );
				stmt.setLong( idx++, sizeID );
			}
			if ( priceType == 1
				|| priceType == 2 )
				stmt.setLong( idx++, finishingMethodID );
			// For budget protection the fourth filter is the price component, bound as an int.
			// Otherwise it is the finishing method of the insurance price.
			if (priceType == 9) {
				if ( hasBudgetProtection() )
					stmt.setInt( idx++, priceComponent );
				else
					stmt.setLong( idx++, finishingMethodID );
			}
			// The type of rent and the changes per week are bound only when genericPrice is a
			// GeneralRentPrice, because their values come from that object.
			if ( priceType == 2
					&& genericPrice instanceof GeneralRentPrice ) 
			{
				GeneralRentPrice grp = (GeneralRentPrice) genericPrice;
				stmt.setLong( idx++, grp.getTypeOfRent() );
				if (priceUpdateListType == 4 || 
						priceUpdateListType == 3)
					stmt.setLong( idx++, grp.getChangesPerWeek() );
			}
			
			// for repair prices the product id holds the repair type id
			if (priceType == 6) {
				stmt.setLong( idx++, productID );
			}
			
			// The currency placeholder was appended before sqlStatement2, so it is bound after the
			// outer filters and before the subquery's gplID.
			if ( applyCurrency && currencyID > 0 ) stmt.setLong( idx++, currencyID );

			stmt.setLong( idx++, gplID );
			if ( priceType == 1
					|| priceType == 2
					|| priceType == 4 
					|| priceType == 3 
					|| priceType == 7
					|| priceType == 9 ) 
			{
				stmt.setLong( idx++, productID );
				stmt.setLong( idx++, sizeID );
			}
			if ( priceType == 1
					|| priceType == 2)
				stmt.setLong( idx++, finishingMethodID );
			if (priceType == 9) {
				if ( hasBudgetProtection() )
					stmt.setInt( idx++, priceComponent );
				else
					stmt.setLong( idx++, finishingMethodID );
			}
			if ( priceType == 2 
					&& genericPrice instanceof GeneralRentPrice ) 
			{
				GeneralRentPrice grp = (GeneralRentPrice) genericPrice;
				stmt.setLong( idx++, grp.getTypeOfRent() );
				if (priceUpdateListType == 4 || 
						priceUpdateListType == 3)
					stmt.setLong( idx++, grp.getChangesPerWeek() );
			}
			if (priceType == 6) {
				stmt.setLong( idx++, productID );
			}
			if (bPriorTo) stmt.setDate( idx++, startDate );
			rsPrice = stmt.executeQuery();
			// A missing row returns 1 and leaves genericPrice unchanged.
			if (!rsPrice.next())
				return 1;
			// Result columns are read by position: price, start date, currency id, and for repair
			// prices the price per minute as the fourth column.
			idx = 1;

			// grab the values
			genericPrice.setPrice( rsPrice.getDouble( idx++ ) );
			genericPrice.setStartDate( rsPrice.getDate( idx++ ) );
			genericPrice.getGeneralPriceList().setCurrency( new Currency( rsPrice.getLong( idx++ ) ) );
			
			if ( priceType == 6 
					&& genericPrice instanceof GeneralRepairPrice ) 
			{
				GeneralRepairPrice grp = (GeneralRepairPrice) genericPrice;			
				grp.setPricePerMinute( rsPrice.getDouble( idx++ ) );
			}

		} catch (Exception e)
		{
			// Any failure while building, binding or reading is passed to the handler and reported
			// as 1, the same as "no price found".
			ExceptionHandlerServer.handle( e );
			return 1;
		}
		finally
		{
			// The result set and statement are closed here. The connection comes from Transaction
			// and is not closed in this method.
			try
			{
				if ( rsPrice != null )
					rsPrice.close();
				rsPrice = null;
	
				DbUtils.close( stmt );
			} 
			catch( Exception e )
			{
				ExceptionHandlerServer.handle( e );
			}
		}

		return 2;
	}
}
