package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.dal.PersistenceDelegate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Builds, among other things, the prepared statements that find the prices due for update
 * at a customer's anniversary date, one method per price kind (rent, wash, sales,
 * replacement, image care, weight, wearer function, wearer employment, wearer inventory
 * and route).
 */
@Service
@Scope("prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject {

	/**
	 * Builds the anniversary customer query for one plant. Parameters in order: plant id,
	 * reference date for dateactive, reference date for nextanniversarydate, then the inactive
	 * cut-off twice. Both branches bind the same five parameters, so callers can bind without
	 * checking groupByRoute.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateCustomer(Connection conn, boolean groupByRoute) throws SQLException {

		String sqlQuery = "";
		PreparedStatement pstmt;
		if (groupByRoute) {
			// Adds routeNumber as the lowest route number among this customer's stops in the same
			// plant. A customer with no stop there gets null and sorts with the nulls under the
			// database's ordering.
			sqlQuery = "select c.customer_id, cpc.anniversarypriceadj, cpc.nextanniversarydate, " +
				" cpc.signalingweeks, cpc.cpibased, cc.decimals, " +
				" cpc.fixedrentperc, cpc.fixedwashperc, cpc.fixedweightperc, " +
				"        cpc.fixedreplaceperc, cpc.fixedsalesperc, cpc.fixedimagecareperc, " +
				"        c.customernumber, c.name, cpc.contractspercustomer_id, " +
				"        c.garmentrentspecification, " +
				" (select min(r.routenumber) from route r, routestop rs " +
				" 	where c.customer_id = rs.customer_id and rs.route_id = r.route_id and r.plant_id = b.plant_id) routeNumber " +
				" from contractspercustomer cpc, " +
				" 	customer c, " +
				" 	currency cc, businessunit b " +
				" where cpc.customer_id = c.customer_id and " +
				" 	c.currency_id = cc.currency_id and " +
				" 	c.defaultbusinessunit_id = b.businessunit_id and " +
				" 	b.plant_id = ? and " +
				" 	cpc.dateactive = (select max(y.dateactive) from contractspercustomer y " +
				" 						where y.dateactive <= ? and  " +
				"							y.anniversarypriceadj != 1 and  " +
				"							y.nextanniversarydate <= ? and " +
				"							y.customer_id = cpc.customer_id) and " +
				" 	( cpc.dateinactive >= ? OR ( cpc.dateinactive <= ? and cpc.continueservice = 'Y' ) ) " +
				"   order by routeNumber, c.customernumber ";

		}
		else {
			// Same columns and parameters as the route branch except routeNumber, so result column
			// indexes match up to garmentrentspecification and only the route branch has a
			// seventeenth column.
			sqlQuery = "" +
				"select cpc.customer_id, cpc.anniversarypriceadj, cpc.nextanniversarydate, " +
				" cpc.signalingweeks, cpc.cpibased, cc.decimals, " +
				" cpc.fixedrentperc, cpc.fixedwashperc, cpc.fixedweightperc, " +
				"        cpc.fixedreplaceperc, cpc.fixedsalesperc, cpc.fixedimagecareperc, " +
				"        c.customernumber, c.name, cpc.contractspercustomer_id, " +
				"        c.garmentrentspecification " +
				"	from contractspercustomer cpc, customer c,  currency cc, businessunit b " +
				" 	where cpc.customer_id = c.customer_id and " +
				" 			c.currency_id = cc.currency_id and " +
				" 			c.defaultbusinessunit_id = b.businessunit_id and " +
				" 			b.plant_id = ? and " +
				" 			cpc.dateactive = (select max(y.dateactive) from contractspercustomer y " +
				" 						where y.dateactive <= ? and  " +
				"							y.anniversarypriceadj != 1 and  " +
				"							y.nextanniversarydate <= ? and " +
				"							y.customer_id = cpc.customer_id) and " +
				" 			( cpc.dateinactive >= ? OR ( cpc.dateinactive <= ? and cpc.continueservice = 'Y' ) ) " +
				"   order by c.customernumber ";

		}
		pstmt = conn.prepareStatement(sqlQuery);
		
		return pstmt;
	}

	/**
	 * Parameters in order: cut-off date three times (startdate < ?, max startdate < ?, no price
	 * from ? on), then two dates for the active window of the product line, then customer id. The
	 * second column is a literal null so the row lines up with the other price queries that return
	 * a product and size id there.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateWash(Connection conn) throws SQLException {
		String sqlQuery = "";
		PreparedStatement pstmt;
		// A line is picked only if its latest price starts before the cut-off and no price starts
		// on or after it. A line that already has a future price is skipped, so running the update
		// twice does not add a second new price.
		sqlQuery =
				" select a.productlistpercustomer_id, null, a.price, " + 
				"				C.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("C.PRODUCT_ID", "PRODUCT") + ", D.CODE, E.CODE, " +
				"				a.pricetype " +
				"	from customerwashprice a, productlistpercustomer b, product c, sizedefinition d, finishingmethod e " +
				"	where a.productlistpercustomer_id = b.productlistpercustomer_id and " +
				"				b.product_id = c.product_id and " +
				"				b.sizedefinition_id = d.sizedefinition_id and " +
				"				b.finishingmethod_id = e.finishingmethod_id and " +
				"				a.startdate < ? and " +
				"				a.startdate = (select max(y.startdate) from customerwashprice y  " +
				"											where y.productlistpercustomer_id = a.productlistpercustomer_id and " +
				"															y.startdate < ? ) and  " +
				"				not exists (select x.customerwashprice_id from customerwashprice x  " +
				"											where x.productlistpercustomer_id = a.productlistpercustomer_id and  " +
				"															x.startdate >= ?) and " +
				"				exists (select z.productlistpercustomer_id from productlistpercustomer z " +
				"											where a.productlistpercustomer_id = z.productlistpercustomer_id and " +
				"															z.dateactive <= ? and ? <= z.dateinactive) and " +
				"				b.customer_id = ?";

		pstmt = conn.prepareStatement(sqlQuery);
		return pstmt;
	}

	/**
	 * Parameters: cut-off date three times, then customer id. There is no active-window check,
	 * unlike wash and rent, so four parameters are bound instead of six.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateImageCare(Connection conn) throws SQLException {
		String sqlQuery = "";
		PreparedStatement pstmt;
		// The last column is an empty literal to keep seven leading columns in step with the wash
		// and rent queries, where it holds the finishing method code.
		sqlQuery =
			"select c.product_id, d.sizedefinition_id, a.price,     C.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("C.PRODUCT_ID", "PRODUCT") + ", D.CODE, '' " +
				" from CUSTOMERIMAGECAREPRICE a, product c, sizedefinition d " +
				" where a.product_id = c.product_id and " +
				"       a.sizedefinition_id = d.sizedefinition_id and " +
				"       a.startdate < ? and " +
				"       a.startdate = (select max(y.startdate) from CUSTOMERIMAGECAREPRICE y " +
				"                       where y.customer_id = a.customer_id and " +
				"                             y.product_id = a.product_id and " +
				"                             y.sizedefinition_id = a.sizedefinition_id and " +
				"                             y.startdate < ?) and " +
				"       not exists (select x.CUSTOMERIMAGECAREPRICE_id from CUSTOMERIMAGECAREPRICE x " +
				"                   where x.customer_id = a.customer_id and " +
				"                         x.product_id = a.product_id and " +
				"                         x.sizedefinition_id = a.sizedefinition_id and " +
				"                         x.startdate >= ?) and " +
				"       a.customer_id = ?";

		pstmt = conn.prepareStatement(sqlQuery);
		return pstmt;
	}

	/**
	 * Parameters: customer id first, then the cut-off date three times. The order differs from the
	 * other price queries, where the customer id is last. Distinct drops duplicates that would
	 * otherwise come from several price rows on the same start date.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateWearerFunction(Connection conn) throws SQLException {
		String sqlQuery = "";
		PreparedStatement pstmt;
		sqlQuery =
			"select distinct f.wearerfunction_id, d.price, f.code, f.description \n" + 
			"from  wearerfunction f, defaultwearerprice d \n" + 
			"where d.wearerfunction_id = f.wearerfunction_id\n" + 
			"and f.customer_id = ?\n" + 
			"and d.startdate = (select max(dd.startdate) from defaultwearerprice dd where dd.wearerfunction_id = f.wearerfunction_id and dd.startdate < ?)\n" +  
			"and d.startdate < ?\n" +
			"and not exists (select dd.defaultwearerprice_id from defaultwearerprice dd where dd.wearerfunction_id = f.wearerfunction_id and dd.startdate >= ?)\n" + 
			"order by f.code";

		pstmt = conn.prepareStatement(sqlQuery);
		return pstmt;
	}

	/**
	 * Parameters follow the wash query: cut-off three times, active-window dates twice, customer
	 * id. The max and not-exists subqueries also match on changesperweek, typeofrent and
	 * invoicefrequencynumber, so each combination of those three is treated as its own price
	 * series. One product line can therefore return several rows.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateRent(Connection conn) throws SQLException {
		String sqlQuery = "";
		PreparedStatement pstmt;
		sqlQuery =
			"select a.productlistpercustomer_id, null, a.price,        C.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("C.PRODUCT_ID", "PRODUCT") + ", D.CODE, E.CODE, " +
				"       a.changesperweek, a.typeofrent, a.invoicefrequencynumber " +
				" from customerrentprice a, productlistpercustomer b, product c, sizedefinition d, finishingmethod e " +
				" where a.productlistpercustomer_id = b.productlistpercustomer_id and " +
				"       b.product_id = c.product_id and " +
				"       b.sizedefinition_id = d.sizedefinition_id and " +
				"       b.finishingmethod_id = e.finishingmethod_id and " +
				"       a.startdate < ? and " +
				"       a.startdate = (select max(y.startdate) from customerrentprice y  " +
				"                       where y.productlistpercustomer_id = a.productlistpercustomer_id and " +
				"                             y.startdate < ? and y.changesperweek = a.changesperweek and y.typeofrent = a.typeofrent and " +
				"                             y.invoicefrequencynumber = a.invoicefrequencynumber) and  " +
				"       not exists (select x.customerrentprice_id from customerrentprice x  " +
				"                   where x.productlistpercustomer_id = a.productlistpercustomer_id and  " +
				"                         x.startdate >= ? and x.changesperweek = a.changesperweek and x.typeofrent = a.typeofrent and " +
				"                         x.invoicefrequencynumber = a.invoicefrequencynumber) and " +
				"       exists (select z.productlistpercustomer_id from productlistpercustomer z " +
				"                   where a.productlistpercustomer_id = z.productlistpercustomer_id and " +
				"                         z.dateactive <= ? and ? <= z.dateinactive) and " +
				"       b.customer_id = ?";

		pstmt = conn.prepareStatement(sqlQuery);
		return pstmt;
	}

	/**
	 * Parameters: cut-off date three times, then customer id. Prices are keyed by customer,
	 * product and size, not by product line, so there is no active-window check.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateRepl(Connection conn) throws SQLException {
		String sqlQuery = "";
		PreparedStatement pstmt;
		sqlQuery =
				"select c.product_id, d.sizedefinition_id, a.price,     C.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("C.PRODUCT_ID", "PRODUCT") + ", D.CODE, ''  " +
				"	from customerreplacementprice a, product c, sizedefinition d " +
				"	where a.product_id = c.product_id and " +
				"				a.sizedefinition_id = d.sizedefinition_id and " +
				"				a.startdate < ? and " +
				"				a.startdate = (select max(y.startdate) from customerreplacementprice y " +
				"													where y.customer_id = a.customer_id and " +
				"															y.product_id = a.product_id and " +
				"															y.sizedefinition_id = a.sizedefinition_id and " +
				"															y.startdate < ?) and " +
				"				not exists (select x.customerreplacementprice_id from customerreplacementprice x " +
				"											where x.customer_id = a.customer_id and " +
				"													x.product_id = a.product_id and " +
				"													x.sizedefinition_id = a.sizedefinition_id and " +
				"													x.startdate >= ?) and " +
				"				a.customer_id = ?";
		pstmt = conn.prepareStatement(sqlQuery);
		return pstmt;
	}


	/**
	 * Has the same shape and parameter order as the replacement query, only against
	 * customersalesprice.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateSales(Connection conn) throws SQLException {
		String sqlQuery = "";
		PreparedStatement pstmt;
		sqlQuery =
				"select c.product_id, d.sizedefinition_id, a.price,     C.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("C.PRODUCT_ID", "PRODUCT") + ", D.CODE, '' " +
				"	from customersalesprice a, product c, sizedefinition d " +
				"	where a.product_id = c.product_id and " +
				"				a.sizedefinition_id = d.sizedefinition_id and " +
				"				a.startdate < ? and " +
				"				a.startdate = (select max(y.startdate) from customersalesprice y " +
				"													where y.customer_id = a.customer_id and " +
				"															y.product_id = a.product_id and " +
				"															y.sizedefinition_id = a.sizedefinition_id and " +
				"															y.startdate < ?) and " +
				"				not exists (select x.customersalesprice_id from customersalesprice x " +
				"											where x.customer_id = a.customer_id and " +
				"													x.product_id = a.product_id and " +
				"													x.sizedefinition_id = a.sizedefinition_id and " +
				"													x.startdate >= ?) and " +
				"				a.customer_id = ?";
		pstmt = conn.prepareStatement(sqlQuery);
		return pstmt;
	}

	/**
	 * Parameters: cut-off three times, active-window dates twice, customer id. Each soil value is
	 * its own price series, so a weighing category may return one row per soil. The two empty
	 * literals fill the size and finishing positions so A.SOIL lands as the eighth column.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateWeight(Connection conn) throws SQLException {
		String sqlQuery = "";
		PreparedStatement pstmt;
		sqlQuery =
			" select a.weighingcategpercustomer_id, null, a.price,  " +
				" 				C.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("C.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY") + ", '', '', A.SOIL " +
				"	from customerweightprice a, weighingcategpercustomer b, weighingcategory c " +
				"	where a.weighingcategpercustomer_id = b.weighingcategpercustomer_id and  " +
				"				b.weighingcategory_id = c.weighingcategory_id and  " +
				"				a.startdate < ? and  " +
				"				a.startdate = (select max(y.startdate) from customerweightprice y  " +
				"													where y.weighingcategpercustomer_id = a.weighingcategpercustomer_id and  " +
				"																	y.soil = a.soil and  " +
				"																	y.startdate < ?) and  " +
				"				not exists (select x.customerweightprice_id from customerweightprice x  " +
				"											where x.weighingcategpercustomer_id = a.weighingcategpercustomer_id and  " +
				"															x.soil = a.soil and  " +
				"															x.startdate >= ?) and " +
				"				exists (select z.weighingcategpercustomer_id from weighingcategpercustomer z " +
				"								where a.weighingcategpercustomer_id = z.weighingcategpercustomer_id and " +
				"								z.dateactive <= ? and ? <= z.dateinactive) and " +
				"				b.customer_id = ?";
		pstmt = conn.prepareStatement(sqlQuery);
		return pstmt;

	}


	/**
	 * Parameters: cut-off three times, then the wearer's active window twice, then customer id.
	 * Activity is checked on the wearer, not on the employment row.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryWearerEmp(Connection conn) throws SQLException {
		String sqlQuery = "select b.weareremployment_id, a.price, c.wearernumber, c.fullname, b.sequencenumber " +
			" 	from wearerempprice a, weareremployment b, wearer c " +
			" 	where a.weareremployment_id = b.weareremployment_id and " +
			" 				b.wearer_id = c.wearer_id and  " +
			" 				a.startdate < ? and  " +
			" 				a.startdate = (select max(y.startdate) from wearerempprice y  " +
			" 													where y.weareremployment_id = a.weareremployment_id and  " +
			" 																	y.startdate < ?) and  " +
			" 				not exists (select x.wearerempprice_id from wearerempprice x  " +
			" 											where x.weareremployment_id = a.weareremployment_id and  " +
			" 															x.startdate >= ?) and " +
			" 				exists (select z.wearer_id from wearer z " +
			" 								where c.wearer_id = z.wearer_id and " +
			" 								z.dateactive <= ? and ? <= z.dateinactive) and " +
			" 				c.customer_id = ?";
		PreparedStatement pstmt = conn.prepareStatement(sqlQuery);
		return pstmt;
	}


	/**
	 * Takes nine parameters: cut-off three times, the inventory active window twice, the wearer
	 * active window twice, then customer id. A row needs both the inventory line and its wearer to
	 * be active.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryWearerInv(Connection conn) throws SQLException {
		String sqlQuery = "";
		PreparedStatement pstmt;
		sqlQuery =
			" select b.wearerinventory_id, a.price, d.wearernumber, d.fullname, " +
				"				P.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", S.CODE, F.CODE " +
				"	from wearerinvprice a, wearerinventory b, weareremployment c, wearer d, " +
				"				product p, sizedefinition s, finishingmethod f " +
				"	where a.wearerinventory_id = b.wearerinventory_id and " +
				"				b.weareremployment_id = c.weareremployment_id and  " +
				"				c.wearer_id = d.wearer_id and  " +
				"				b.product_id = p.product_id and " +
				"				b.sizedefinition_id = s.sizedefinition_id and " +
				"				b.finishingmethod_id = f.finishingmethod_id and " +
				"				a.startdate < ? and  " +
				"				a.startdate = (select max(y.startdate) from wearerinvprice y  " +
				"													where y.wearerinventory_id = a.wearerinventory_id and  " +
				"																	y.startdate < ?) and  " +
				"				not exists (select x.wearerinvprice_id from wearerinvprice x  " +
				"											where x.wearerinventory_id = a.wearerinventory_id and " +
				"															x.startdate >= ?) and " +
				"				exists (select wi.wearerinventory_id from wearerinventory wi " +
				"								where b.wearerinventory_id = wi.wearerinventory_id and " +
				"								wi.dateactive <= ? and ? <= wi.dateinactive) and " +
				"				exists (select w.wearer_id from wearer w " +
				"								where d.wearer_id = w.wearer_id and " +
				"								w.dateactive <= ? and ? <= w.dateinactive) and " +
				"				d.customer_id = ? " +
				"";
		pstmt = conn.prepareStatement(sqlQuery);
		return pstmt;
	}

	/**
	 * Parameters: route number, then plant id. A route number can have one row per driving day, so
	 * callers get several descriptions ordered by drivingday_id.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateRoute(Connection conn) throws SQLException {
		String sqlQuery = "";
		PreparedStatement pstmt;
		sqlQuery =
			"select description from route where routenumber = ? and plant_id = ? order by drivingday_id";

		pstmt = conn.prepareStatement(sqlQuery);
		return pstmt;
	}


}
