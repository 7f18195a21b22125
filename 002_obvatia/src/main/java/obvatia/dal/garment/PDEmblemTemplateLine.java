/*
 * Persists the lines of an emblem template. create and store receive the statement and the
 * template id, and bind the constructor's insert and update. COLUMNS fixes the order of every line
 * column: values produces it for binding, params adds the leading ids or the trailing line id, and
 * fill reads a SELECT row back in the same order. Each read joins the template to add its customer
 * id, which is set on the line. Product, size, fabric, font, colours, placement and the template
 * itself come back as objects holding only their id.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.execute;
import static obvatia.dal.SqlRows.fk;
import static obvatia.dal.SqlRows.isYes;
import static obvatia.dal.SqlRows.now;
import static obvatia.dal.SqlRows.rows;
import static obvatia.dal.SqlRows.toInt;
import static obvatia.dal.SqlRows.toLong;
import static obvatia.dal.SqlRows.toStr;
import static obvatia.dal.SqlRows.yn;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.Placement;
import obvatia.bl.product.Color;
import obvatia.bl.product.EmblemFont;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the lines of an emblem template (table EMBLEMTEMPLATELINE, parent
 * EMBLEMTEMPLATE): the emblem product and size, its look (fabric, font, colours), where it is
 * placed, how many go on one garment and the embroidery lettering.
 */
@Repository
public class PDEmblemTemplateLine extends PDPOChild<EmblemTemplateLine> implements IPDEmblemTemplateLine
{
	/** The data columns after EMBLEMTEMPLATE_ID, in bind and fill order. */
	private static final String COLUMNS = "PRODUCT_ID, SIZEDEFINITION_ID, DESCRIPTION, FABRIC_ID, EMBLEMFONT_ID, BORDERCOLOR_ID, BKGCOLOR_ID, TEXTCOLOR_ID, "
			+ "PLACEMENT_ID, ATTACHMENTBY, QTYPERGARMENT, EMBROIDERYLETTERING, EMBLEMTYPE, EMBROIDERYLETTERINGLINE1, EMBROIDERYLETTERINGLINE2, "
			+ "EMBROIDERYLETTERINGLINE3, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * There are 21 columns: the line id, the template id, the 18 COLUMNS and the template's
	 * customer last. The inner join drops any line whose template row is missing.
	 */
	private static final String SELECT = "select ETL.EMBLEMTEMPLATELINE_ID, ETL.EMBLEMTEMPLATE_ID, ETL." + COLUMNS.replace(", ", ", ETL.")
			+ ", ET.CUSTOMER_ID from EMBLEMTEMPLATELINE ETL join EMBLEMTEMPLATE ET on ET.EMBLEMTEMPLATE_ID = ETL.EMBLEMTEMPLATE_ID ";

	public PDEmblemTemplateLine()
	{
		// getParams(20) covers the line id, the template id and the 18 COLUMNS. The update also
		// sets EMBLEMTEMPLATE_ID, so a store can move a line to another template.
		super("insert into EMBLEMTEMPLATELINE (EMBLEMTEMPLATELINE_ID, EMBLEMTEMPLATE_ID, " + COLUMNS + ") values (" + getParams(20) + ")",
				"update EMBLEMTEMPLATELINE set EMBLEMTEMPLATE_ID = ?, " + COLUMNS.replace(", ", " = ?, ") + " = ? where EMBLEMTEMPLATELINE_ID = ?",
				"delete from EMBLEMTEMPLATELINE where EMBLEMTEMPLATELINE_ID = ?");
		// Deletes all lines of one template by the template id.
		REMOVE_ALL = "delete from EMBLEMTEMPLATELINE where EMBLEMTEMPLATE_ID = ?";
		// Loads a single line by its id, with the same joined layout as every other read.
		LOAD = SELECT + "where ETL.EMBLEMTEMPLATELINE_ID = ?";
		TABLENAME = "EMBLEMTEMPLATELINE";
		TABLENAME_ID = "EMBLEMTEMPLATELINE_ID";
	}

	/** The values of the COLUMNS for the line. */
	private static Object[] values(EmblemTemplateLine l, long sysUserID)
	{
		// Each reference becomes its id, or 0 when missing, and then goes through fk. There are 18
		// values, which must stay in COLUMNS order.
		return new Object[] { fk(id(l.getProduct())), fk(id(l.getSizeDefinition())), l.getDescription(), fk(id(l.getFabric())), fk(id(l.getFont())),
				fk(id(l.getBorderColor())), fk(id(l.getBkgColor())), fk(id(l.getTextColor())), fk(id(l.getPlacement())), l.getAttachmentBy(),
				l.getQtyPerGarment(), yn(l.isEmbroideryLettering()), l.getEmblemType(), l.getEmbroideryLetteringLine1(), l.getEmbroideryLetteringLine2(),
				l.getEmbroideryLetteringLine3(), sysUserID, now() };
	}

	/** first, the values, then last: the parameters of a statement. */
	private static Object[] params(Object first, Object[] values, Object last)
	{
		// A null first or last is left out rather than bound. So create nests two calls: the inner
		// one gives 19 values with the template id in front, and the outer one adds the line id to
		// make 20.
		List<Object> p = new ArrayList<Object>();
		if (first != null)
			p.add(first);
		p.addAll(java.util.Arrays.asList(values));
		if (last != null)
			p.add(last);
		return p.toArray();
	}

	private static long id(PersistentObject po)
	{
		// A missing object counts as id 0.
		return po == null ? 0 : po.getID();
	}

	/** A row of the SELECT layout. */
	static EmblemTemplateLine fill(Object[] r, EmblemTemplateLine l)
	{
		int i = 0;
		l.setID(toLong(r[i++]));
		long templateID = toLong(r[i++]);
		// A template already on the line with the same id is kept. Otherwise, as for a new line, a
		// template holding only the id is set.
		if (l.getEmblemTemplate() == null || l.getEmblemTemplate().getID() != templateID)
			l.setEmblemTemplate(new EmblemTemplate(templateID));
		// A null column gives a null reference. i is advanced on its own line because r[i] is read
		// twice, once for the null test and once for the id.
		l.setProduct(r[i] == null ? null : new Product(toLong(r[i])));
		i++;
		l.setSizeDefinition(r[i] == null ? null : new SizeDefinition(toLong(r[i])));
		i++;
		l.setDescription(toStr(r[i++]));
		l.setFabric(r[i] == null ? null : new Fabric(toLong(r[i])));
		i++;
		l.setFont(r[i] == null ? null : new EmblemFont(toLong(r[i])));
		i++;
		l.setBorderColor(r[i] == null ? null : new Color(toLong(r[i])));
		i++;
		l.setBkgColor(r[i] == null ? null : new Color(toLong(r[i])));
		i++;
		l.setTextColor(r[i] == null ? null : new Color(toLong(r[i])));
		i++;
		l.setPlacement(r[i] == null ? null : new Placement(toLong(r[i])));
		i++;
		// Attachment, quantity per garment and emblem type are read as ints.
		l.setAttachmentBy(toInt(r[i++]));
		l.setQtyPerGarment(toInt(r[i++]));
		l.setEmbroideryLettering(isYes(r[i++]));
		l.setEmblemType(toInt(r[i++]));
		l.setEmbroideryLetteringLine1(toStr(r[i++]));
		l.setEmbroideryLetteringLine2(toStr(r[i++]));
		l.setEmbroideryLetteringLine3(toStr(r[i++]));
		l.setSystemUserID(toLong(r[i++]));
		l.setTimestamp(obvatia.dal.SqlRows.toTimestamp(r[i++]));
		// The 21st column, the template's customer, comes from the join in SELECT.
		l.setCustomerID(toLong(r[i++]));
		return l;
	}

	private ArrayList<EmblemTemplateLine> select(String where, Object... params) throws ServerArchipelException
	{
		ArrayList<EmblemTemplateLine> list = new ArrayList<EmblemTemplateLine>();
		for (Object[] r : rows(SELECT + where, params))
			list.add(fill(r, new EmblemTemplateLine()));
		return list;
	}

	@Override
	protected long create(PreparedStatement stmt, long templateID, EmblemTemplateLine l, long sysUserID) throws Exception
	{
		long id = getSequenceNextVal("SEQ_EMBLEMTEMPLATELINE");
		// The bound array is [line id, template id, 18 values], matching the 20 insert markers.
		DbUtils.bind(stmt, params(id, params(templateID, values(l, sysUserID), null), null));
		stmt.execute();
		l.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long templateID, EmblemTemplateLine l, long sysUserID) throws Exception
	{
		// The bound array is [template id, 18 values, line id], matching the set list and the
		// where clause of the update.
		DbUtils.bind(stmt, params(templateID, values(l, sysUserID), l.getID()));
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		EmblemTemplateLine l = (EmblemTemplateLine) po;
		// The parent comes from the object. A line with no template reports 0.
		return l.getEmblemTemplate() == null ? 0 : l.getEmblemTemplate().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		return po == null ? "EMBLEMTEMPLATELINE" : "EMBLEMTEMPLATELINE " + po.getID();
	}

	@Override
	public void loadInfo(EmblemTemplateLine l) throws ServerArchipelException
	{
		// The row is read through rows with LOAD and filled into the caller's own instance.
		List<Object[]> r = rows(LOAD, l.getID());
		if (r.isEmpty())
		{
			// If the handler returns instead of throwing, l keeps its fields.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		fill(r.get(0), l);
	}

	@Override
	public void load(EmblemTemplateLine l) throws ServerArchipelException
	{
		// A line has no details, so load is loadInfo.
		loadInfo(l);
	}

	/** The lines of the template, in the order they were entered. */
	@Override
	public ArrayList<EmblemTemplateLine> loadAll(long templateID) throws ServerArchipelException
	{
		// Sorted by line id.
		return select("where ETL.EMBLEMTEMPLATE_ID = ? order by ETL.EMBLEMTEMPLATELINE_ID", templateID);
	}

	@Override
	public ArrayList<EmblemTemplateLine> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<EmblemTemplateLine> list = new ArrayList<EmblemTemplateLine>();
		PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		try
		{
			// With no usable criteria, all lines of all templates are returned. The customer
			// criterion can filter here because SELECT joins the template.
			stmt = obvatia.dal.Transaction.getConnection().prepareStatement(SELECT + (hasWhere ? "where " + where : "") + " order by ETL.EMBLEMTEMPLATELINE_ID");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The column count is read from the result set, so each row array matches the 21
			// columns of SELECT that fill reads.
			int n = rs.getMetaData().getColumnCount();
			while (rs.next())
			{
				Object[] r = new Object[n];
				for (int c = 0; c < n; c++)
					r[c] = rs.getObject(c + 1);
				list.add(fill(r, new EmblemTemplateLine()));
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		switch (property)
		{
			// customer maps to the joined ET alias; every other key is a line column. Unknown
			// properties throw IllegalArgumentException.
			case "emblemTemplate":
				return "ETL.EMBLEMTEMPLATE_ID";
			case "product":
				return "ETL.PRODUCT_ID";
			case "sizeDefinition":
				return "ETL.SIZEDEFINITION_ID";
			case "placement":
				return "ETL.PLACEMENT_ID";
			case "customer":
				return "ET.CUSTOMER_ID";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * Removes the emblem history of the line that is not invoiced yet; returns whether history
	 * rows were removed.
	 */
	@Override
	public boolean clearEmblemHistory(long emblemTemplateLineID) throws ServerArchipelException
	{
		// Only this line's history without an invoice header is deleted; the result is true when
		// execute reports at least one row.
		return execute("delete from EMBLEMHISTORY where EMBLEMTEMPLATELINE_ID = ? and INVOICEHEADER_ID is null", emblemTemplateLineID) > 0;
	}
}
