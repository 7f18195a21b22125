package obvatia.dal.product;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.NumberFormat;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

	@Override
	public long writeExportWeekly(OutputStreamWriter osw,
			ProxyCallbackProgressListener proxyPL, Date startResultDate,
			Date endResultDate, String productGroupFrom,
			String productGroupTo, boolean productGroupDummy,
			String productFrom, String productTo, boolean productDummy,
			long sizeStar, String separator, String message) throws ServerArchipelException {

		// A null writer returns -1 before any database work, so callers can tell this apart from
		// an export that found no rows (0).
		if (osw == null) {
			return -1;
		}

		// The connection belongs to the current transaction and is not closed here. Only the
		// result set and statement are released in finally.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long languageID = this.getSession().getCurrentBusinessUnit().getPlant()
				.getLanguage().getID();
		long businessUnitID = this.getSession().getCurrentBusinessUnit()
				.getID();
		long noOfRecords = 0;

		try {

			// The packing note status ID is looked up once and concatenated into the
			// delivered-pieces branch.
			long statusPNLnullID = AppServer.getInstance().getStatusID("PN",
					"30", this.getSession().getLocale());

			// Invoice line type and subtype IDs used to classify lines: 1 for rent, 2 and 5 for
			// delivery amount, 9 for loss, with subtype 36 split off as damaged.
			int invoiceLineTypeRent = 1;
			int invoiceLineTypeRepl = 2;
			int invoiceLineTypeLoss = 9;
			int invoiceLineTypeExtraCost = 5;
			int invoiceLineSubTypeRepl = 36;

			StringBuilder sbSql = new StringBuilder();
			// Every branch returns the same 16 columns: 1 product code, 2 custactiv, 3
			// out-of-circulation quantity, 4 lost amount, 5 lost quantity, 6 damaged amount, 7
			// damaged quantity, 8 new-garment issue quantity, 9 rent amount, 10 delivery amount,
			// 11 delivered pieces, 12 purchase price, 13 product description, 14 group code, 15
			// group description, 16 size code. Each branch fills only its own measure and puts 0
			// in the others, so summing a key's rows gives its combined totals.
			sbSql.append(" select p.code,\n");
			sbSql.append("       ochTable.custactiv,\n");
			sbSql.append("       SUM(ochTable.quantity),\n");
			sbSql.append("       0,0,0, 0,0,0, 0,0, 0,\n");
			sbSql
					.append(
							"       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ")
					.append(languageID).append(" ),");
			sbSql.append("       pg.code,\n");
			sbSql
					.append(
							"       (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = ")
					.append(languageID).append(" ),");
			sbSql.append("       sd.code\n");
			sbSql.append("  from productgroup            pg,\n");
			sbSql.append("       product                 p,\n");
			sbSql.append("       productsize             ps,\n");
			sbSql.append("       sizedefinition          sd,\n");
			// The customer's activation date is compared with the start of the period. Customers
			// active before the start get 1, all others get 2. This value becomes column 2 and
			// splits every product/size into two separate output lines.
			sbSql.append("       (select (case\n");
			sbSql.append("           when (c.dateactive < ? ) then\n");
			sbSql.append("            1\n");
			sbSql.append("           else\n");
			sbSql.append("            2\n");
			sbSql.append("         end) custactiv,\n");
			sbSql.append("         och.quantity,\n");
			sbSql.append("         och.product_link_id,\n");
			sbSql.append("         och.sizedefinition_link_id\n");
			sbSql.append("    from customer c, outofcirculationhistory och\n");
			sbSql.append("   where och.processbusinessunit_id = ").append(
					businessUnitID).append(" \n ");
			sbSql.append("         and och.customer_link_id = c.customer_id \n");
			sbSql.append("         and och.ragreason_id is not null\n");
			sbSql.append("         and och.outofcircdate >= ? \n");
			sbSql.append("         and och.outofcircdate <= ? and och.quantity <> 0) ochTable\n");
			sbSql.append(" where p.productgroup_id = pg.productgroup_id\n");
			// Merchandise types 4 and 5 and the size definition sizeStar are left out of every
			// branch. Only numeric values are concatenated into the SQL; code ranges are bound as
			// parameters.
			sbSql.append("       and p.typeofmerchandise <> ").append(4).append(" and p.typeofmerchandise <> ").append(5).append(" \n ");
			// When a dummy flag is set, its range condition and its two placeholders are both left
			// out. The binding code checks the same flags, so the placeholder count stays in step.
			sbSql.append(productDummy ? " "
					: "      and p.code >= ? and p.code <= ?  ");
			sbSql
					.append(productGroupDummy ? " "
							: "      and pg.code >= ? and pg.code <= ?  ");
			// Size definitions equal to sizeStar are excluded in every branch.
			sbSql.append("   and PS.SIZEDEFINITION_ID <> ").append(sizeStar)
					.append(" \n ");
			sbSql.append("   and p.product_id = ps.product_id\n");
			sbSql
					.append("   and ps.sizedefinition_id = sd.sizedefinition_id\n");
			sbSql
					.append("   and ochTable.product_link_id = p.product_id\n");
			sbSql
					.append("   and ochTable.sizedefinition_link_id = sd.sizedefinition_id\n");
			sbSql.append(" GROUP BY P.CODE, p.product_id, ochTable.custactiv, pg.code, pg.productgroup_id, sd.code ");
			sbSql.append(" UNION ALL\n");

			sbSql.append("select p.code,\n");
			sbSql.append("       lostTable.custactiv,\n");
			sbSql.append("       0,\n");
			sbSql.append("       SUM(lostTable.amount),\n");
			sbSql.append("       SUM(lostTable.billedqty),\n");
			sbSql.append("       0,0,0,0,0, 0, 0,\n");
			sbSql
					.append(
							"       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ")
					.append(languageID).append(" ),");
			sbSql.append("       pg.code , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = ")
			.append(languageID).append(" ),");
			sbSql.append("        sd.code\n");
			sbSql.append("  from productgroup       pg,\n");
			sbSql.append("       product            p,\n");
			sbSql.append("       productsize        ps,\n");
			sbSql.append("       sizedefinition     sd,\n");
			sbSql.append("        (select (case\n");
			sbSql.append("                 when (c.dateactive < ?) then\n");
			sbSql.append("                  1\n");
			sbSql.append("                 else\n");
			sbSql.append("                  2\n");
			sbSql.append("               end) custactiv,\n");
			sbSql.append("               il.amount, il.billedqty,\n");
			sbSql.append("               ilp.product_link_id,\n");
			sbSql.append("               ilp.sizedefinition_link_id\n");
			sbSql.append("          from customer           c,\n");
			sbSql.append("               invoiceheader      ih,\n");
			sbSql.append("               invoiceline        il,\n");
			// Everything after "----" is an SQL line comment that runs to the real newline, so the
			// FROM list ends at ilp and the WHERE clause follows.
			sbSql.append("               invoicelineproduct ilp ----\\n  + \n");
			sbSql.append("         where ih.invoiceheader_id = il.invoiceheader_id\n");
			sbSql.append("           and ih.invoicebusinessunit_id = ").append(
					businessUnitID).append(" \n ");
			sbSql.append("           and ih.invoicedate >= ? \n");
			sbSql.append("           and ih.invoicedate <= ? \n");
			// Invoice lines of the loss type are split on the subtype. This branch takes every
			// subtype except invoiceLineSubTypeRepl, and the next branch takes only that subtype,
			// so no loss line is counted twice.
			sbSql.append("           and il.invoicelinetype_id = ").append(
					invoiceLineTypeLoss);
			sbSql.append(" and il.invoicelinesubtype <> ").append(
					invoiceLineSubTypeRepl).append(" \n ");
			sbSql.append("           and il.invoiceline_id = ilp.invoiceline_id\n");
			sbSql.append("           and il.extend = 'Y'\n");
			sbSql.append("           and ih.deltocustomer_link_id = c.customer_id and (il.amount<>0 or il.billedqty<>0)) lostTable\n");
			sbSql.append(" where p.productgroup_id = pg.productgroup_id\n");
			sbSql.append("       and p.typeofmerchandise <> ").append(
					4).append(" and p.typeofmerchandise <> ")
					.append(5).append(" \n ");
			sbSql.append(productDummy ? " "
					: "      and p.code >= ? and p.code <= ?  ");
			sbSql
					.append(productGroupDummy ? " "
							: "      and pg.code >= ? and pg.code <= ?  ");
			sbSql
					.append(
							"       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> ")
					.append(sizeStar).append(" \n ");
			sbSql
					.append("   and lostTable.product_link_id = p.product_id\n");
			sbSql
					.append("   and lostTable.sizedefinition_link_id = sd.sizedefinition_id\n");
			sbSql.append(" GROUP BY P.CODE, p.product_id, lostTable.custactiv, pg.code, pg.productgroup_id, sd.code ");
			sbSql.append(" UNION ALL\n");

			sbSql.append("select p.code,\n");
			sbSql.append("       damagedTable.custactiv,\n");
			sbSql.append("       0,0,0,\n");
			sbSql.append("       SUM(damagedTable.amount),\n");
			sbSql.append("       SUM(damagedTable.billedqty),\n");
			sbSql.append("       0,0, 0,0,0,\n");
			sbSql
					.append("        (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ")
					.append(languageID).append(" ),");
			sbSql.append("        pg.code , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = ")
			.append(languageID).append(" ),");
			sbSql.append("        sd.code\n");
			sbSql.append("  from productgroup       pg,\n");
			sbSql.append("       product            p,\n");
			sbSql.append("       productsize        ps,\n");
			sbSql.append("       sizedefinition     sd,\n");
			sbSql.append("       (select (case\n");
			sbSql.append("                 when (c.dateactive < ? ) then\n");
			sbSql.append("                  1\n");
			sbSql.append("                 else\n");
			sbSql.append("                  2\n");
			sbSql.append("               end) custactiv,\n");
			sbSql.append("               il.amount, il.billedqty,\n");
			sbSql.append("               ilp.product_link_id,\n");
			sbSql.append("               ilp.sizedefinition_link_id\n");
			sbSql.append("          from customer           c,\n");
			sbSql.append("               invoiceheader      ih,\n");
			sbSql.append("               invoiceline        il,\n");
			sbSql.append("               invoicelineproduct ilp ----\\n  + \n");
			sbSql.append("         where ih.invoiceheader_id = il.invoiceheader_id\n");
			sbSql.append("           and ih.invoicebusinessunit_id =  ").append(
					businessUnitID).append(" \n ");
			sbSql.append("           and ih.invoicedate >= ? \n");
			sbSql.append("           and ih.invoicedate <= ? \n");
			sbSql.append("           and il.invoicelinetype_id = ").append(
					invoiceLineTypeLoss);
			sbSql.append(" and il.invoicelinesubtype = ").append(
					invoiceLineSubTypeRepl).append(" \n ");
			sbSql.append("           and il.invoiceline_id = ilp.invoiceline_id\n");
			sbSql.append("           and il.extend = 'Y'\n");
			sbSql.append("           and ih.deltocustomer_link_id = c.customer_id and (il.amount<>0 or il.billedqty<>0)) damagedTable\n");
			sbSql.append(" where p.productgroup_id = pg.productgroup_id\n");
			sbSql.append("       and p.typeofmerchandise <> ").append(
					4).append(" and p.typeofmerchandise <> ")
					.append(5).append(" \n ");
			sbSql.append(productDummy ? " "
					: "      and p.code >= ? and p.code <= ?  ");
			sbSql
					.append(productGroupDummy ? " "
							: "      and pg.code >= ? and pg.code <= ?  ");
			sbSql
					.append(
							"       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> ")
					.append(sizeStar).append(" \n ");
			sbSql
					.append("   and damagedTable.product_link_id = p.product_id\n");
			sbSql
					.append("   and damagedTable.sizedefinition_link_id = sd.sizedefinition_id\n");
			sbSql.append(" GROUP BY P.CODE, p.product_id, damagedTable.custactiv, pg.code, pg.productgroup_id, sd.code");
			sbSql.append(" UNION ALL\n");

			sbSql.append("select p.code,\n");
			sbSql.append("       newPiecesinCircTable.custactiv,\n");
			sbSql.append("       0,0,0,0,0,\n");
			sbSql.append("       sum(newPiecesinCircTable.quantity),\n");
			sbSql.append("       0,0,0,0,\n");
			sbSql
					.append("       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ")
					.append(languageID).append(" ),");
			sbSql.append("        pg.code ,(select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = ").append(languageID).append(" ),");
			sbSql.append("        sd.code \n");
			sbSql.append("  from productgroup   pg,\n");
			sbSql.append("       product        p,\n");
			sbSql.append("       productsize    ps,\n");
			sbSql.append("       sizedefinition sd,\n");
			sbSql.append("       (select (case\n");
			sbSql.append("           when (c.dateactive < ?) then\n");
			sbSql.append("            1\n");
			sbSql.append("           else\n");
			sbSql.append("            2\n");
			sbSql.append("         end) custactiv,\n");
			sbSql.append("         ish.quantity,\n");
			sbSql.append("         ish.product_link_id,\n");
			sbSql.append("         ish.sizedefinition_link_id\n");
			sbSql.append("    from customer c, issuehistory ish,\n");
			sbSql.append("         qualitygrade qg\n");
			sbSql.append("   where ish.customer_link_id = c.customer_id\n");
			sbSql.append("         and ish.processbusinessunit_id = ").append(
					businessUnitID).append(" \n ");
			sbSql.append("         and ish.issuegrade_id = qg.qualitygrade_id\n");
			sbSql.append("         and qg.newgarment = 'Y'\n");
			sbSql.append("         and ish.assigndate >= ? \n");
			sbSql.append("         and ish.assigndate <= ? and ish.quantity<>0) newPiecesinCircTable\n");
			sbSql.append(" where p.productgroup_id = pg.productgroup_id\n");
			sbSql.append("       and p.typeofmerchandise <> ").append(
					4).append(" and p.typeofmerchandise <> ")
					.append(5).append(" \n ");
			sbSql.append(productDummy ? " "
					: "      and p.code >= ? and p.code <= ?  ");
			sbSql
					.append(productGroupDummy ? " "
							: "      and pg.code >= ? and pg.code <= ?  ");
			sbSql
					.append(
							"       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> ")
					.append(sizeStar).append(" \n ");
			sbSql
					.append("   AND newPiecesinCircTable.product_link_id = P.PRODUCT_ID\n");
			sbSql
					.append("   and newPiecesinCircTable.sizedefinition_link_id = sd.sizedefinition_id\n");
			sbSql.append(" GROUP BY P.CODE, p.product_id, newPiecesinCircTable.custactiv, pg.code, pg.productgroup_id, sd.code");
			sbSql.append(" UNION ALL\n");

			sbSql.append("select p.code,\n");
			sbSql.append("       rentTable.custactiv,");
			sbSql.append("       0,0,0,0, 0, 0,\n");
			sbSql.append("       SUM(rentTable.amount),\n");
			sbSql.append("       0, 0, 0,\n");
			sbSql
					.append("       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ")
					.append(languageID).append(" ),");
			sbSql.append("        pg.code , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = ")
			.append(languageID).append(" ),");
			sbSql.append("        sd.code\n");
			sbSql.append("  from productgroup       pg,\n");
			sbSql.append("       product            p,\n");
			sbSql.append("       productsize        ps,\n");
			sbSql.append("       sizedefinition     sd,\n");
			sbSql.append("       (select (case\n");
			sbSql.append("                 when (c.dateactive < ?) then\n");
			sbSql.append("                  1\n");
			sbSql.append("                 else\n");
			sbSql.append("                  2\n");
			sbSql.append("               end) custactiv,\n");
			sbSql.append("               il.amount,\n");
			sbSql.append("               ilp.product_link_id,\n");
			sbSql.append("               ilp.sizedefinition_link_id\n");
			sbSql.append("          from customer           c,\n");
			sbSql.append("               invoiceheader      ih,\n");
			sbSql.append("               invoiceline        il,\n");
			sbSql.append("               invoicelineproduct ilp ----\\n  + \n");
			sbSql.append("         where ih.invoiceheader_id = il.invoiceheader_id\n");
			sbSql.append("           and ih.invoicebusinessunit_id =  ").append(
					businessUnitID).append(" \n ");
			sbSql.append("           and ih.invoicedate >= ? \n");
			sbSql.append("           and ih.invoicedate <= ? \n");
			sbSql.append("       and il.invoicelinetype_id = ").append(
					invoiceLineTypeRent).append(" \n ");
			sbSql.append("           and il.invoiceline_id = ilp.invoiceline_id\n");
			sbSql.append("           and il.extend = 'Y'\n");
			sbSql.append("           and ih.deltocustomer_link_id = c.customer_id and il.amount<>0) rentTable\n");
			sbSql.append(" where p.productgroup_id = pg.productgroup_id\n");
			sbSql.append("       and p.typeofmerchandise <> ").append(
					4).append(" and p.typeofmerchandise <> ")
					.append(5).append(" \n ");
			sbSql.append(productDummy ? " "
					: "      and p.code >= ? and p.code <= ?  ");
			sbSql
					.append(productGroupDummy ? " "
							: "      and pg.code >= ? and pg.code <= ?  ");
			sbSql
					.append(
							"       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> ")
					.append(sizeStar).append(" \n ");
			sbSql
					.append("   AND rentTable.product_link_id = P.PRODUCT_ID\n");
			sbSql
					.append("   and rentTable.sizedefinition_link_id = sd.sizedefinition_id\n");
			sbSql.append(" GROUP BY P.CODE, p.product_id, rentTable.custactiv, pg.code, pg.productgroup_id, sd.code");
			sbSql.append(" union all");
			sbSql.append(" select p.code, totalDelAmount.custactiv,0, 0, 0, 0, 0,0, 0, SUM(totalDelAmount.amount),0, 0, ");
			sbSql.append("       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ").append(languageID).append(" ),");
			sbSql.append("        pg.code , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = ").append(languageID).append(" ),");
			sbSql.append("        sd.code ");
			sbSql.append("     from productgroup pg, product p, productsize ps, sizedefinition sd, ");
			sbSql.append("          (select (case when (c.dateactive < ?) then 1  else 2 end ) custactiv, il.amount, ilp.product_link_id, ilp.sizedefinition_link_id ");
			sbSql.append("                from customer c, invoiceheader ih, invoiceline il, invoicelineproduct ilp ----\\n  + \n");
			// Unlike the other invoice branches, this one does not filter on il.extend.
			sbSql.append("              where ih.invoiceheader_id = il.invoiceheader_id AND ih.invoiceheader_id = il.invoiceheader_id \n");
			sbSql.append("                    and ih.invoicebusinessunit_id =  ").append(businessUnitID).append(" \n ");
			sbSql.append("                    and ih.invoicedate >= ? and ih.invoicedate <= ? ");
			sbSql.append("      and il.invoicelinetype_id in (").append(invoiceLineTypeRepl).append(", ").append(invoiceLineTypeExtraCost).append(" ) \n ");
			sbSql.append("                    and il.invoiceline_id = ilp.invoiceline_id \n");
			sbSql.append("                    and ih.deltocustomer_link_id = c.customer_id and il.amount<>0) totalDelAmount \n");
			sbSql.append("   where p.productgroup_id = pg.productgroup_id \n");
			sbSql.append("       and p.typeofmerchandise <> ").append(
			4).append(" and p.typeofmerchandise <> ")
			.append(5).append(" \n ");
			sbSql.append(productDummy ? " "
					: "      and p.code >= ? and p.code <= ?  ");
			sbSql
			.append(productGroupDummy ? " "
					: "      and pg.code >= ? and pg.code <= ?  ");
			sbSql
			.append(
			"       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> ")
			.append(sizeStar).append(" \n ");
			sbSql
			.append("       and p.product_id = totalDelAmount.product_link_id ");
			sbSql
			.append("       and totalDelAmount.sizedefinition_link_id = sd.sizedefinition_id \n");
			sbSql.append("        GROUP BY P.CODE, p.product_id, totalDelAmount.custactiv , pg.code, pg.productgroup_id, sd.code       \n");
			sbSql.append(" UNION ALL\n");
			
			sbSql.append("select p.code,\n");
			sbSql.append("       piecesDeliveredTable.custactiv,\n");
			sbSql.append("       0,0,0,0,0,0,0,0,\n");
			sbSql.append("       SUM(piecesDeliveredTable.deliveredamount),\n");
			sbSql.append("       0,\n");
			sbSql
					.append("       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ")
					.append(languageID).append(" ),");
			sbSql
					.append("       pg.code , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = ")
					.append(languageID).append(" ),");
			sbSql.append("       sd.code \n");
			sbSql.append("  from productgroup    pg,\n");
			sbSql.append("       product         p,\n");
			sbSql.append("       productsize     ps,\n");
			sbSql.append("       sizedefinition  sd,\n");
			sbSql.append("       (select (case\n");
			sbSql.append("           when (c.dateactive < ?) then\n");
			sbSql.append("            1\n");
			sbSql.append("           else\n");
			sbSql.append("            2\n");
			sbSql.append("         end) custactiv,\n");
			sbSql.append("         pnl.deliveredamount,\n");
			sbSql.append("         pnl.product_id,\n");
			sbSql.append("         pnl.sizedefinition_id\n");
			sbSql.append("    from customer c, packingnoteline pnl,\n");
			sbSql.append("         packingnote pn, distributionpoint_link dpl, department_link dl\n");
			sbSql.append("   where pn.distributionpoint_id = dpl.distributionpoint_id and dpl.department_link_id = dl.department_link_id and dl.customer_link_id = c.customer_id\n");
			sbSql.append("         and pn.packingnote_id = pnl.packingnote_id\n");
			sbSql.append("         and pn.processbusinessunit_id =  ").append(
					businessUnitID).append(" \n ");
			sbSql.append("         and pn.deliverydate >= ? \n");
			sbSql.append("         and pn.deliverydate <= ? \n");
			// Only packing notes in the status resolved at the start of the method are counted.
			sbSql.append("         and pn.status_id = ").append(
					statusPNLnullID).append("  and pnl.deliveredamount<>0) piecesDeliveredTable\n");
			sbSql.append(" where p.productgroup_id = pg.productgroup_id\n");
			sbSql.append("       and p.typeofmerchandise <> ").append(
					4).append(" and p.typeofmerchandise <> ")
					.append(5).append(" \n ");
			sbSql.append(productDummy ? " "
					: "      and p.code >= ? and p.code <= ?  ");
			sbSql
					.append(productGroupDummy ? " "
							: "      and pg.code >= ? and pg.code <= ?  ");
			sbSql
					.append(
							"       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> ")
					.append(sizeStar).append(" \n ");
			sbSql
					.append("   AND piecesDeliveredTable.product_id = P.PRODUCT_ID\n");
			sbSql
					.append("   and piecesDeliveredTable.sizedefinition_id = sd.sizedefinition_id\n");
			sbSql
					.append(" GROUP BY P.CODE, p.product_id, piecesDeliveredTable.custactiv, pg.code, pg.productgroup_id, sd.code \n");
			sbSql.append(" UNION ALL\n");
			
			sbSql.append("select p.code,\n");
			sbSql.append("       priceTableTable.custactiv,\n");
			sbSql.append("       0, 0, 0, 0, 0, 0, 0, 0, 0,\n");
			sbSql.append("       MAX(priceTableTable.purchaseprice),\n");
			sbSql
					.append("        (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ")
					.append(languageID).append(" ),");
			sbSql
					.append("        pg.code , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = ")
					.append(languageID).append(" ),");
			sbSql.append("        sd.code \n");
			sbSql.append("  from productgroup             pg,\n");
			sbSql.append("       product                  p,\n");
			sbSql.append("       productsize              ps,\n");
			sbSql.append("       sizedefinition           sd,\n");
			sbSql.append("        (select (case\n");
			sbSql.append("           when (c.dateactive < ? ) then\n");
			sbSql.append("            1\n");
			sbSql.append("           else\n");
			sbSql.append("            2\n");
			sbSql.append("         end) custactiv,\n");
			sbSql.append("         spp.purchaseprice,\n");
			sbSql.append("         pspsp.product_id,\n");
			sbSql.append("         pspsp.sizedefinition_id,\n");
			sbSql.append("         sp.supplier_id\n");
			// For each supplier product, only the price row with the latest non-zero start date on
			// or before the end date is kept. Tying to p.supplier_id limits this to the product's
			// own supplier. This branch binds the cutoff date and the end date but no period
			// start.
			sbSql.append("    from customer c, SUPPLIERPRODUCTPRICE spp,\n");
			sbSql.append("         productsizepersupproduct pspsp,\n");
			sbSql.append("         supplierproduct sp\n");
			sbSql.append("   where spp.supplierproduct_id = pspsp.supplierproduct_id\n");
			sbSql.append("     and pspsp.supplierproduct_id = sp.supplierproduct_id\n");
			sbSql.append("     and spp.purchaseprice <> 0\n");
			sbSql.append("     and spp.startdate =\n");
			sbSql.append("       (select MAX(spp2.startdate)\n");
			sbSql.append("          from SUPPLIERPRODUCTPRICE spp2\n");
			sbSql.append("         where spp2.supplierproduct_id = spp.supplierproduct_id\n");
			sbSql.append("           and spp2.startdate <= ? \n");
			sbSql.append("           and spp2.purchaseprice <> 0)) priceTableTable\n");
			sbSql.append(" where p.productgroup_id = pg.productgroup_id\n");
			sbSql.append("   and p.product_id = ps.product_id\n");
			sbSql.append("   and sd.sizedefinition_id = ps.sizedefinition_id \n");
			sbSql.append("       and PS.SIZEDEFINITION_ID <> ").append(sizeStar).append(" \n ");
			sbSql.append("   and priceTableTable.product_id = p.product_id\n");
			sbSql.append("   and priceTableTable.sizedefinition_id = sd.sizedefinition_id   \n");
			sbSql.append("   and priceTableTable.supplier_id = p.supplier_id\n");
			sbSql.append("       and p.typeofmerchandise <> ").append(4).append(" and p.typeofmerchandise <> ")
				.append(5).append(" \n ");

			sbSql.append(productDummy ? " " : "      and p.code >= ? and p.code <= ?  ");
			sbSql.append(productGroupDummy ? " " : "      and pg.code >= ? and pg.code <= ?  ");
			sbSql.append(" group by p.code, p.product_id, priceTableTable.custactiv, pg.code, pg.productgroup_id, sd.code\n");
			// The main loop depends on this sort. Rows for newer customers (custactiv 2) come
			// first, then rows within each activation class by product code, then by size code
			// (column 16). All rows for one product/size/class are therefore adjacent, and the
			// loop emits one line each time that key changes.
			sbSql.append(" order by 2 desc ,1,16 ");
			
			// Every sub-select takes its placeholders in the same order: the customer-activation
			// cutoff date, the two period bounds, then the product code bounds and the product
			// group code bounds when those filters are on. The bindings below must follow the
			// UNION ALL order exactly. Adding or removing a "?" in any branch shifts every later
			// index.
			stmt = con.prepareStatement(sbSql.toString());
			int i = 1;

			// product bounds precede product group bounds in each sub-select
			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, endResultDate);
			if (!productDummy) {
				stmt.setString(i++, productFrom);
				stmt.setString(i++, productTo);

			}
			if (!productGroupDummy) {
				stmt.setString(i++, productGroupFrom);
				stmt.setString(i++, productGroupTo);
			}

			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, endResultDate);
			if (!productDummy) {
				stmt.setString(i++, productFrom);
				stmt.setString(i++, productTo);

			}
			if (!productGroupDummy) {
				stmt.setString(i++, productGroupFrom);
				stmt.setString(i++, productGroupTo);
			}
			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, endResultDate);
			if (!productDummy) {
				stmt.setString(i++, productFrom);
				stmt.setString(i++, productTo);

			}
			if (!productGroupDummy) {
				stmt.setString(i++, productGroupFrom);
				stmt.setString(i++, productGroupTo);
			}

			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, endResultDate);
			if (!productDummy) {
				stmt.setString(i++, productFrom);
				stmt.setString(i++, productTo);

			}
			if (!productGroupDummy) {
				stmt.setString(i++, productGroupFrom);
				stmt.setString(i++, productGroupTo);
			}

			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, endResultDate);
			if (!productDummy) {
				stmt.setString(i++, productFrom);
				stmt.setString(i++, productTo);

			}
			if (!productGroupDummy) {
				stmt.setString(i++, productGroupFrom);
				stmt.setString(i++, productGroupTo);
			}

			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, endResultDate);
			if (!productDummy) {
				stmt.setString(i++, productFrom);
				stmt.setString(i++, productTo);
			}
			if (!productGroupDummy) {
				stmt.setString(i++, productGroupFrom);
				stmt.setString(i++, productGroupTo);
			}
			
			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, endResultDate);
			if (!productDummy) {
				stmt.setString(i++, productFrom);
				stmt.setString(i++, productTo);
			}
			if (!productGroupDummy) {
				stmt.setString(i++, productGroupFrom);
				stmt.setString(i++, productGroupTo);
			}

			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, endResultDate);
			if (!productDummy) {
				stmt.setString(i++, productFrom);
				stmt.setString(i++, productTo);
			}
			if (!productGroupDummy) {
				stmt.setString(i++, productGroupFrom);
				stmt.setString(i++, productGroupTo);
			}

			// The price branch has only two date placeholders: the activation cutoff (start date)
			// and the price validity cutoff (end date).
			stmt.setDate(i++, startResultDate);
			stmt.setDate(i++, endResultDate);
			if (!productDummy) {
				stmt.setString(i++, productFrom);
				stmt.setString(i++, productTo);
			}
			if (!productGroupDummy) {
				stmt.setString(i++, productGroupFrom);
				stmt.setString(i++, productGroupTo);
			}
			
			// All branches run as a single UNION ALL query, so one execute returns every measure.
			rs = stmt.executeQuery();

			String productCode = "";
			String productDesc = "";
			String prodGrpCode = "";
			String prodGrpDesc = "";
			String sizeDefCode = "";
			boolean prodGrpChanged = false;
			boolean sizeChanged = false;
			int ochQty = 0;
			int newBU = 0;
			double lostAmount = 0.0, 
				   lostQty = 0.0, 
                   damagedAmount = 0.0,
                   damagedQty = 0.0;
			int ishQty = 0;
			double totalDelAmount = 0.0;
			double totalRentalAmount = 0.0;
			int deliveredPNL = 0;
			double priceValue = 0.0;
			String prevProduct = "";
			String prevDesc = "";
			String prevProduct2Write = "";
			String prevSize = "";

			double unitPrice = 0.0;
			// This format gives whole numbers without grouping, for example 1234.6 becomes "1235".
			// The format uses the default locale.
			NumberFormat nf0 = NumberFormat.getInstance();
			nf0.setMinimumFractionDigits(0);
			nf0.setMaximumFractionDigits(0);
			nf0.setParseIntegerOnly(true);
			nf0.setGroupingUsed(false);
			// This format gives two fixed decimals without grouping, for example 1234.5 becomes
			// "1234.50". The decimal mark follows the default locale.
			NumberFormat nf2 = NumberFormat.getInstance();
			nf2.setMinimumFractionDigits(2);
			nf2.setMaximumFractionDigits(2);
			nf2.setGroupingUsed(false);
			boolean firstLine = true;

			boolean buChanged = false;
			int prevBU = 0;
			String buString = "*";
			// The progress bar is sized from the result set fetch size plus one, for the extra
			// step taken after the final line.
			if (proxyPL != null) {
				proxyPL.setNoOfUnitsBar(rs.getFetchSize() + 1);
			}

			while (rs.next()) {
				// The column counter is reset for each row. Columns 13 and 16 are read by fixed
				// index.
				i = 1;

				productCode = rs.getString(i++);
				// Despite its name, this flag tracks a change of product code, not of product
				// group.
				prodGrpChanged = !prevProduct.equals(productCode);
				productDesc = rs.getString(13);
				sizeDefCode = rs.getString(16);

				// A size change alone is enough to start a new line, even when the product is the
				// same.
				sizeChanged = !prevSize.equals(sizeDefCode);
				newBU = rs.getInt(i++);

				// Column 2 holds the activation class (1 or 2), not a business unit ID.
				buChanged = (prevBU != newBU);
				// A line is written for the previous key only when the product, the size or the
				// activation class changes. The row just read already belongs to the next key, so
				// its values are added after the flush.
				if ((!firstLine)
						&& ((prodGrpChanged)
								|| (!prodGrpChanged && sizeChanged) || (buChanged))) {

					// Keys whose totals are all zero produce no line. The price alone never
					// triggers one, so a product with a price but no activity is skipped.
					if ((deliveredPNL != 0)
							|| (totalRentalAmount != 0)
							|| (totalDelAmount != 0.0) 
							|| (ishQty != 0)
							|| (lostQty != 0)
							|| (lostAmount != 0.0) 
							|| (damagedQty != 0.0)
							|| (damagedAmount != 0.0)
							|| (ochQty != 0)
						) {
						
						
						if (proxyPL != null) {
							StringBuilder sbMsg = new StringBuilder();
							sbMsg.append(message);
							// Product and size are padded to 12 characters so progress messages
							// line up.
							sbMsg.append(" ").append(
										ABSUtil.rightPad(
												fmtForWeeklyExport(
														prevProduct2Write, separator,
														false), 12, ' ')).append(
										"     ").append(
										fmtForWeeklyExport(prevDesc, separator,
														false)).append(" ").append(
										ABSUtil.rightPad(
												fmtForWeeklyExport(prevSize,
														separator, false), 12, ' '));
							
							proxyPL.setMessage(sbMsg.toString());
						}
						// Lines for customers activated on or after the start date (class 2) are
						// prefixed with the "*" marker. Class-1 lines have no prefix.
						if (prevBU > 1) {
							osw.write(fmtForWeeklyExport(buString, separator, false));
						}
						// The output column order differs from the query order: group, product,
						// size, delivered pieces, rent, delivery amount, unit price, issue
						// quantity, lost quantity and amount, damaged quantity and amount,
						// out-of-circulation quantity. The last field has no trailing separator.
						osw.write(fmtForWeeklyExport(prodGrpCode,separator, false)+ separator); 					
						osw.write(fmtForWeeklyExport(prodGrpDesc,separator, false)+ separator); 					
						osw.write(fmtForWeeklyExport(prevProduct2Write,separator, false)+ separator);
						osw.write(fmtForWeeklyExport(prevDesc, separator,
								false) + separator);
						osw.write(fmtForWeeklyExport(prevSize, separator,
								false) + separator);
						osw.write(fmtForWeeklyExport(nf0.format(deliveredPNL),
								separator, true) + separator);
						osw
								.write(fmtForWeeklyExport(
										nf2.format(totalRentalAmount),
										separator, true)
										+ separator);
						osw.write(fmtForWeeklyExport(nf2
								.format(totalDelAmount), separator, true)
								+ separator);
						osw.write(fmtForWeeklyExport(nf2.format(unitPrice),
								separator, true) + separator);
						osw.write(fmtForWeeklyExport(nf0.format(ishQty),
								separator, true) + separator);
						osw.write(fmtForWeeklyExport(nf0.format(lostQty),
								separator, true) + separator);
						osw.write(fmtForWeeklyExport(nf2
								.format(lostAmount), separator, true)
								+ separator);
						osw
								.write(fmtForWeeklyExport(nf0
										.format(damagedQty), separator, true)
										+ separator);
						osw
								.write(
										fmtForWeeklyExport(nf2
												.format(damagedAmount), separator, true)
												+ separator);
						osw.write(fmtForWeeklyExport(nf0.format(ochQty),
								separator, true));
						// Each line ends with CRLF and is flushed right away, so a cancellation
						// mid-run leaves only complete lines in the stream.
						osw.write("\r\n");
						osw.flush();
						noOfRecords++;

						// The accumulators are reset only after a line is written. An all-zero key
						// has nothing to carry over except a possible unit price.
						ochQty = 0;
						lostAmount = 0.0;
						damagedAmount = 0.0;
						lostQty = 0.0;
						damagedQty = 0.0;
						ishQty = 0;
						totalDelAmount = 0.0;
						totalRentalAmount = 0.0;
						deliveredPNL = 0;
						unitPrice = 0.0;
					}
				} else if (firstLine) {
					firstLine = false;
					prevProduct = productCode;
					prevProduct2Write = productCode;
					prevSize = sizeDefCode;
					prevDesc = productDesc;
					prevBU = newBU;
				}

				if (prodGrpChanged) {
					prevProduct = productCode;
					prevDesc = productDesc;
					prevProduct2Write = productCode;
				}

				if (sizeChanged) {
					prevSize = sizeDefCode;
				}

				if (buChanged) {
					prevBU = newBU;
					buChanged = false;
				}

				// These reads follow query columns 3 to 11 in order. Column 9 is rent and column
				// 10 is delivery amount, which is the reverse of their output order.
				ochQty += rs.getInt(i++);
				lostAmount += rs.getDouble(i++);
				lostQty += rs.getDouble(i++);
				damagedAmount += rs.getDouble(i++);
				damagedQty += rs.getDouble(i++);
				ishQty += rs.getInt(i++);
				totalRentalAmount += rs.getDouble(i++);
				totalDelAmount += rs.getDouble(i++);
				deliveredPNL += rs.getInt(i++);
				
				// Only a non-zero price overwrites unitPrice. Within a key, the price row's value
				// is kept even though the activity rows bring 0 in column 12.
				priceValue = rs.getDouble(i++);
				if (priceValue != 0.0) {
					unitPrice = priceValue;
				}
				// Skips column 13, the product description, which was already read by index.
				i++;
				// The group code and description are taken from the current row. All rows of one
				// product share its group, so the values match the line being built.
				prodGrpCode = rs.getString(i++);
				prodGrpDesc = rs.getString(i++);

				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
			}

			// Writes the last pending key once the result set is exhausted. The current row's
			// description, size and class are used here; they equal the pending key's because that
			// row was the last one added.
			if ((!firstLine)
					&& ((deliveredPNL != 0)
							|| (totalRentalAmount != 0)
							|| (totalDelAmount != 0.0) 
							|| (ishQty != 0)
							|| (lostQty != 0)
							|| (lostAmount != 0.0) 
							|| (damagedQty != 0.0)
							|| (damagedAmount != 0.0)
							|| (ochQty != 0)
					)){
				if (proxyPL != null) {
					StringBuilder sbMsg = new StringBuilder();
					sbMsg.append(message);
					sbMsg.append(" ").append(
								ABSUtil.rightPad(
										fmtForWeeklyExport(
												prevProduct2Write, separator,
												false), 12, ' ')).append(
								"     ").append(
								fmtForWeeklyExport(productDesc, separator, false)).append(" ").append(
								ABSUtil.rightPad(
										fmtForWeeklyExport(sizeDefCode,
												separator, false), 12, ' '));
					proxyPL.setMessage(sbMsg.toString());
				}
				if (newBU > 1) {
					osw.write(fmtForWeeklyExport(buString, separator, false));
				}
				osw.write(fmtForWeeklyExport(prodGrpCode,separator, false)+ separator); 					
				osw.write(fmtForWeeklyExport(prodGrpDesc,separator, false)+ separator); 					
				osw.write(fmtForWeeklyExport(prevProduct2Write,separator, false)+ separator);
				osw.write(fmtForWeeklyExport(productDesc, separator,
						false) + separator);
				osw.write(fmtForWeeklyExport(sizeDefCode, separator,
						false) + separator);
				osw.write(fmtForWeeklyExport(nf0.format(deliveredPNL),
						separator, true) + separator);
				osw.write(fmtForWeeklyExport(
								nf2.format(totalRentalAmount),
								separator, true)
								+ separator);
				osw.write(fmtForWeeklyExport(nf2
						.format(totalDelAmount), separator, true)
						+ separator);
				osw.write(fmtForWeeklyExport(nf2.format(unitPrice),
						separator, true) + separator);
				osw.write(fmtForWeeklyExport(nf0.format(ishQty),
						separator, true) + separator);
				osw.write(fmtForWeeklyExport(nf0.format(lostQty),
						separator, true) + separator);
				osw.write(fmtForWeeklyExport(nf2
						.format(lostAmount), separator, true)
						+ separator);
				osw
						.write(fmtForWeeklyExport(nf0
								.format(damagedQty), separator, true)
								+ separator);
				osw
						.write(
								fmtForWeeklyExport(nf2
										.format(damagedAmount), separator, true)
										+ separator);
				osw.write(fmtForWeeklyExport(nf0.format(ochQty),
						separator, true));
				osw.write("\r\n");
				osw.flush();
				noOfRecords++;
				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
			}
		} catch (ProcessCancelledException pe) {
			// cancelled: return the records written so far
		} catch (final Exception e) {
			// Any other failure is passed to the server handler and reported as 0 records, even if
			// some lines were already written.
			ExceptionHandlerServer.handle(e);
			noOfRecords = 0;
		} finally {
			// The result set and statement are closed on every path, including cancellation.
			DbUtils.close(rs, stmt);
		}

		return noOfRecords;
	}
}
