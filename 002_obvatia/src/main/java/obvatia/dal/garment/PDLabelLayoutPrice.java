package obvatia.dal.garment;

import obvatia.bl.garment.IPOPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

/**
 * The prices charged for printing a label layout (table LABELLAYOUTPRICE): a price valid from its
 * start date until the next one.
 */
@Repository
public class PDLabelLayoutPrice implements IPDLabelLayoutPrice
{
	/** A price read from LABELLAYOUTPRICE. */
	private static final class Price implements IPOPrice
	{
		private double price;

		@Override
		public double getPrice()
		{
			return price;
		}

		@Override
		public void setPrice(double price)
		{
			this.price = price;
		}
	}

	/** The price of the label layout valid on the date (the last one started by then), null when none. */
	@Override
	public IPOPrice getActualPrice(long labelLayoutID, Date date) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Newest start date first, so the first row is the price in force on the date. A start
			// date equal to the date counts.
			stmt = Transaction.getConnection().prepareStatement("select PRICE from LABELLAYOUTPRICE where LABELLAYOUT_ID = ? and STARTDATE <= ? order by STARTDATE desc");
			DbUtils.bind(stmt, labelLayoutID, date);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			Price p = new Price();
			p.setPrice(rs.getDouble(1));
			return p;
		}
		catch (Exception e)
		{
			// If the handler returns, an error gives null, the same as no price.
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
