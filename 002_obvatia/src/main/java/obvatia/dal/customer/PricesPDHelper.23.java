package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@SuppressWarnings({ "unchecked" })
public class PricesPDHelper implements IPricesPDHelper, MethodObject {
	/**
	 * Selects customers for price update.
	 */
	@Override
	public ArrayList getCustomersForPriceUpdate(long businessUnitID, boolean allMarketSegments,
			String fromMarketSegmentCode, String toMarketSegmentCode,
			boolean allChains, String fromChainCode, String toChainCode,
			boolean allCustomers, long minCustomerNumber, long maxCustomerNumber,
			boolean applyCurrency, long currencyID, Date startDate, boolean updateMoreCustomerPriceListType,
			boolean allPriceIndexCodes, String priceIndexCode, int priceType) throws ServerArchipelException {
		ArrayList al = null;
		Connection con=null ;
		PreparedStatement stmt=null;
		ResultSet rs =null;
		String sqlStatement = null;
 
		con = Transaction.getConnection();
		// The selected columns and FROM list depend on updateMoreCustomerPriceListType: with it
		// set, rows come from PRICELISTPERCUSTOMER and carry five extra columns; without it,
		// MARKETSEGMENT is joined and the date window applies instead.
		sqlStatement = new StringBuilder("select c.CUSTOMER_ID, c.CUSTOMERNUMBER, c.NAME, c.CURRENCY_ID " +
				(updateMoreCustomerPriceListType ? ", plc.PRICEUPDATELOCKDATE, plc.PRICELISTPERCUSTOMER_ID, " +
						"plc.PRICETYPE, plc.PRICEINDEXCODE, plc.GENERALPRICELIST_ID " : "") +
				" from CUSTOMER c left outer join CHAIN ch on c.chain_id = ch.chain_id, ")
				.append(" V_CUSTOMERSPERBUSINESSUNITDI cb, ")
				.append(updateMoreCustomerPriceListType ? "PRICELISTPERCUSTOMER plc " : "MARKETSEGMENT m ")
				.append("where c.CUSTOMER_ID=cb.CUSTOMER_ID and c.ACTIVE='Y' ")
				.append(!updateMoreCustomerPriceListType ? " and c.DATEACTIVE <= ? and c.DATEINACTIVE >= ? " : "")
				.append("and cb.BUSINESSUNIT_ID = ? ")
				.append(updateMoreCustomerPriceListType ?
						new StringBuilder(" and plc.CUSTOMER_ID=c.CUSTOMER_ID and plc.PRICETYPE=? ")
								.append((priceIndexCode != null ? " and plc.PRICEINDEXCODE=? " :
								(!allPriceIndexCodes ? " and plc.PRICEINDEXCODE is null " : ""))).toString() :
						" and c.MARKETSEGMENT_ID=m.MARKETSEGMENT_ID ").toString();
		// Market segment bounds are ignored in price list mode because MARKETSEGMENT is not joined
		// there.
		if(!allMarketSegments && !updateMoreCustomerPriceListType)
			sqlStatement = sqlStatement + "and m.CODE>=? and m.CODE<=? ";
		if(applyCurrency) {
			// A currencyID of zero or less adds no currency filter even when applyCurrency is set.
			if (currencyID > 0)
				sqlStatement = sqlStatement + "and c.CURRENCY_ID = ? ";
		}
		if(!allCustomers)
			sqlStatement = sqlStatement + "and c.CUSTOMERNUMBER>=? and c.CUSTOMERNUMBER<=? ";
		// Chain bounds never match customers without a chain, since the outer join leaves ch.CODE
		// null.
		if(!allChains)
			sqlStatement = sqlStatement + " and ch.CODE>=? and ch.CODE<=? ";
		String orderby = " order by c.CUSTOMERNUMBER, c.NAME ";
		sqlStatement = sqlStatement + orderby;
		try{
			stmt = con.prepareStatement(sqlStatement);
			// parameters are bound in the order their placeholders were appended above
			int next = 1;
			// startDate is bound twice, so customers are kept only if it falls inside their active
			// period, inclusive at both ends.
			if (!updateMoreCustomerPriceListType) {
				stmt.setDate(next++, startDate);
				stmt.setDate(next++, startDate);
			}
			stmt.setLong(next++, businessUnitID);
			if (updateMoreCustomerPriceListType) {
				stmt.setInt(next++, priceType);
				if (priceIndexCode != null)
					stmt.setString(next++, priceIndexCode);
			}
			if (!allMarketSegments && !updateMoreCustomerPriceListType) {
				stmt.setString(next++, fromMarketSegmentCode);
				stmt.setString(next++, toMarketSegmentCode);
			}
			if(applyCurrency) {
				if (currencyID > 0)
					stmt.setLong(next++, currencyID);
			}
			if(!allCustomers) {
				stmt.setLong(next++, minCustomerNumber);
				stmt.setLong(next++, maxCustomerNumber);
			}
			if(!allChains) {
				stmt.setString(next++, fromChainCode);
				stmt.setString(next++, toChainCode);
			}
			rs = stmt.executeQuery();
			// The fetch size serves only as the list's initial capacity.
			al = new ArrayList(rs.getFetchSize());
			while(rs.next()) {
				Customer c = new Customer();
				c.setID(rs.getLong(1));
				c.setNumber(rs.getLong(2));
				c.setName(rs.getString(3));
				c.setCurrency(new Currency(rs.getLong(4)));
				// Columns 5 to 9 exist only in price list mode; reading them otherwise would fail.
				if (updateMoreCustomerPriceListType) {
					c.setLostDate(rs.getDate(5));
					c.setTransferId(rs.getLong(6));
					c.setAssociationType(rs.getInt(7));
					c.setLoadingProgram(rs.getString(8));
					c.setSicCodeId(rs.getLong(9));
				}
				al.add(c);
			}
		}
		catch(Exception ex){ // Catch generic exceptions for each operation
			// If the handler returns instead of throwing, al may be null or partly filled when
			// returned.
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(rs,stmt);
		}
		return al;
	}
}
