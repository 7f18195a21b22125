/*
 * Persists a customer's emblem templates together with their lines. create, store and loadInfo
 * fill statements laid out as CREATE, STORE and LOAD, all built in the constructor from the one
 * COLUMNS list. After a create or store, the hooks point each line at its template and hand all
 * lines to the line delegate's storeAll. Before a remove, the uninvoiced emblem history and then
 * the lines are deleted by SQL. Rows become templates through fill, which reads a ten-value array
 * in SELECT order. Reads are offered by criteria and by customer, and the route assistant download
 * is built both as markup text and as DTOs.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.execute;
import static obvatia.dal.SqlRows.firstLong;
import static obvatia.dal.SqlRows.fk;
import static obvatia.dal.SqlRows.isYes;
import static obvatia.dal.SqlRows.now;
import static obvatia.dal.SqlRows.rows;
import static obvatia.dal.SqlRows.toLong;
import static obvatia.dal.SqlRows.toStr;
import static obvatia.dal.SqlRows.toTimestamp;
import static obvatia.dal.SqlRows.yn;

import obvatia.bl.billing.IRouteAssistantBasicWebServices;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.EmblemTemplateDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for emblem templates (table EMBLEMTEMPLATE): the emblems of a customer
 * that go on a garment together, unique per customer and code; the emblems themselves are the
 * template lines (PDEmblemTemplateLine), loaded as the details of the template.
 */
@Repository
public class PDEmblemTemplate extends PersistenceDelegate<EmblemTemplate> implements IPDEmblemTemplate
{
	/**
	 * This order is the bind order in values and, after the id, the read order in fill. A new
	 * column must go at the same position in all three.
	 */
	private static final String COLUMNS = "CODE, DESCRIPTION, ACTIVE, CUSTOMER_ID, EMBROIDERY, RENTEMBLEM, PRINTNAMELABEL, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Each ", " separator becomes ", ET.", and the first column gets its alias from the literal,
	 * so "CODE, DESCRIPTION" becomes "ET.CODE, ET.DESCRIPTION".
	 */
	private static final String SELECT = "select ET.EMBLEMTEMPLATE_ID, ET." + COLUMNS.replace(", ", ", ET.") + " from EMBLEMTEMPLATE ET ";

	/**
	 * Line delegate through which template lines are read and written. It is null until assigned,
	 * and the hooks, loadDetails and the export download all dereference it.
	 */
	private IPDEmblemTemplateLine pdEmblemTemplateLine;

	public PDEmblemTemplate()
	{
		// getParams(10) must give one marker per inserted column: the id and the nine COLUMNS.
		// STORE turns each separator into " = ?, ", giving nine set markers and the id as the
		// tenth.
		CREATE = "insert into EMBLEMTEMPLATE (EMBLEMTEMPLATE_ID, " + COLUMNS + ") values (" + getParams(10) + ")";
		STORE = "update EMBLEMTEMPLATE set " + COLUMNS.replace(", ", " = ?, ") + " = ? where EMBLEMTEMPLATE_ID = ?";
		LOAD = SELECT + "where ET.EMBLEMTEMPLATE_ID = ?";
		REMOVE = "delete from EMBLEMTEMPLATE where EMBLEMTEMPLATE_ID = ?";
		// Reads who last changed the row and when, taking a row lock until the transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from EMBLEMTEMPLATE where EMBLEMTEMPLATE_ID = ? for update";
		TABLENAME = "EMBLEMTEMPLATE";
		TABLENAME_ID = "EMBLEMTEMPLATE_ID";
	}

	/**
	 * Nine values in COLUMNS order. A missing customer is passed to fk as 0, booleans go through
	 * yn, and the timestamp is taken now, so both an insert and an update restamp the row.
	 */
	private static Object[] values(EmblemTemplate et, long sysUserID)
	{
		return new Object[] { et.getCode(), et.getDescription(), yn(et.isActive()), fk(et.getCustomer() == null ? 0 : et.getCustomer().getID()),
				yn(et.isEmbroidery()), yn(et.isRentEmblem()), yn(et.isPrintNameLabel()), sysUserID, now() };
	}

	/**
	 * r follows SELECT: the id first, then COLUMNS. i moves one step per column, so a new column
	 * needs one more read at the matching place. A customer id of 0 or less leaves the template
	 * without a customer.
	 */
	private static EmblemTemplate fill(Object[] r, EmblemTemplate et)
	{
		int i = 0;
		et.setID(toLong(r[i++]));
		et.setCode(toStr(r[i++]));
		et.setDescription(toStr(r[i++]));
		et.setActive(isYes(r[i++]));
		long customerID = toLong(r[i++]);
		et.setCustomer(customerID > 0 ? new Customer(customerID) : null);
		et.setEmbroidery(isYes(r[i++]));
		et.setRentEmblem(isYes(r[i++]));
		et.setPrintNameLabel(isYes(r[i++]));
		et.setSystemUserID(toLong(r[i++]));
		et.setTimestamp(toTimestamp(r[i++]));
		return et;
	}

	private ArrayList<EmblemTemplate> select(String where, Object... params) throws ServerArchipelException
	{
		ArrayList<EmblemTemplate> list = new ArrayList<EmblemTemplate>();
		for (Object[] r : rows(SELECT + where, params))
			list.add(fill(r, new EmblemTemplate()));
		return list;
	}

	@Override
	public long create(PreparedStatement stmt, EmblemTemplate et, long sysUserID) throws Exception
	{
		// The id comes from the sequence and is placed in front of the nine values, giving the ten
		// parameters of CREATE: [id, code, description, active, customer, ...].
		long id = getSequenceNextVal("SEQ_EMBLEMTEMPLATE");
		Object[] v = values(et, sysUserID);
		Object[] p = new Object[v.length + 1];
		p[0] = id;
		System.arraycopy(v, 0, p, 1, v.length);
		DbUtils.bind(stmt, p);
		stmt.execute();
		et.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, EmblemTemplate et, long sysUserID) throws Exception
	{
		// For STORE the order is reversed: the nine values first, then the id for the where
		// clause.
		Object[] v = values(et, sysUserID);
		Object[] p = new Object[v.length + 1];
		System.arraycopy(v, 0, p, 0, v.length);
		p[v.length] = et.getID();
		DbUtils.bind(stmt, p);
		// Zero updated rows means no template has the id; this is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** The lines marked for insert, update or delete are stored with the template. */
	@Override
	@SuppressWarnings("unchecked")
	protected void actionsAfterCreatePO(EmblemTemplate et) throws ServerArchipelException
	{
		// Each line gets the template first, so new lines carry the id that create has just set
		// before storeAll writes them.
		for (Object o : et.getAllEmblems())
			((EmblemTemplateLine) o).setEmblemTemplate(et);
		pdEmblemTemplateLine.storeAll(et.getID(), et.getAllEmblems());
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void actionsAfterStorePO(EmblemTemplate et) throws ServerArchipelException
	{
		// An update needs the same line handling as an insert: the lines are relinked and passed
		// to storeAll again.
		actionsAfterCreatePO(et);
	}

	/** The lines go with the template (its history of not invoiced emblems too). */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
	{
		// History goes first, because its subquery finds the lines by template and would find none
		// once the lines were deleted.
		clearEmblemHistory(id);
		execute("delete from EMBLEMTEMPLATELINE where EMBLEMTEMPLATE_ID = ?", id);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, EmblemTemplate et) throws Exception
	{
		// stmt is expected to be LOAD, whose only marker is the template id.
		stmt.setLong(1, et.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Exactly ten columns are copied: the id and the nine COLUMNS, the layout fill
			// expects.
			Object[] r = new Object[10];
			for (int i = 0; i < r.length; i++)
				r[i] = rs.getObject(i + 1);
			fill(r, et);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** The details of a template are its emblems (lines). */
	@Override
	public void loadDetails(EmblemTemplate et) throws ServerArchipelException
	{
		// Each line is pointed at this instance, replacing the template holding only an id that
		// the line delegate's fill sets.
		ArrayList<EmblemTemplateLine> lines = pdEmblemTemplateLine.loadAll(et.getID());
		for (EmblemTemplateLine line : lines)
			line.setEmblemTemplate(et);
		et.setAllEmblems(lines);
	}

	@Override
	public ArrayList<EmblemTemplate> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// The full collection carries no lines either; it is the same query as the info
		// collection.
		return getInfoCollection(sc);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return getInfoCollection(sc);
	}

	/** The templates of the criteria without their lines, by code. */
	@Override
	public ArrayList<EmblemTemplate> getInfoCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// A null criteria, or a where clause that is null or blank, means no condition and no
		// binding, so every template is returned.
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<EmblemTemplate> list = new ArrayList<EmblemTemplate>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The where text is appended after the trailing space of SELECT, and the result is
			// always sorted by code.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (hasWhere ? "where " + where : "") + " order by ET.CODE");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				Object[] r = new Object[10];
				for (int i = 0; i < r.length; i++)
					r[i] = rs.getObject(i + 1);
				list.add(fill(r, new EmblemTemplate()));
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
		// customer and customerID both filter on the customer column. Any property not listed,
		// such as printNameLabel, throws IllegalArgumentException.
		switch (property)
		{
			case "customer":
			case "customerID":
				return "ET.CUSTOMER_ID";
			case "code":
				return "ET.CODE";
			case "description":
				return "ET.DESCRIPTION";
			case "active":
				return "ET.ACTIVE";
			case "rentEmblem":
				return "ET.RENTEMBLEM";
			case "embroidery":
				return "ET.EMBROIDERY";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** The template of the customer with the code; 0 when there is none. */
	@Override
	public long getUnique(EmblemTemplate et) throws ServerArchipelException
	{
		// The match is on customer and code together, so the same code may exist for different
		// customers. A template without a customer is looked up with customer 0.
		return firstLong("select EMBLEMTEMPLATE_ID from EMBLEMTEMPLATE where CUSTOMER_ID = ? and CODE = ?",
				et.getCustomer() == null ? 0 : et.getCustomer().getID(), et.getCode());
	}

	/**
	 * Removes the not invoiced emblem history of the lines of the template; returns whether
	 * history rows were removed.
	 */
	@Override
	public boolean clearEmblemHistory(long emblemTemplateID) throws ServerArchipelException
	{
		// Invoiced history keeps its rows. The count execute returns is compared with 0 to give
		// the result.
		return execute("delete from EMBLEMHISTORY where INVOICEHEADER_ID is null and EMBLEMTEMPLATELINE_ID in "
				+ "(select EMBLEMTEMPLATELINE_ID from EMBLEMTEMPLATELINE where EMBLEMTEMPLATE_ID = ?)", emblemTemplateID) > 0;
	}

	/**
	 * After the emblem product was set inactive, the active templates that use it are set
	 * inactive too, so no new work order gets the emblem.
	 */
	@Override
	public void updateEmblemTemplatesForProduct(long productID) throws ServerArchipelException
	{
		// A template is switched off only when its product's ACTIVE is 'N'; nvl makes a null
		// ACTIVE count as 'Y'. Templates that are already inactive are not matched, so their user
		// and timestamp stay as they were.
		execute("update EMBLEMTEMPLATE set ACTIVE = 'N', SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACTIVE = 'Y' and EMBLEMTEMPLATE_ID in "
				+ "(select ETL.EMBLEMTEMPLATE_ID from EMBLEMTEMPLATELINE ETL, PRODUCT P where P.PRODUCT_ID = ETL.PRODUCT_ID and P.PRODUCT_ID = ? "
				+ "and nvl(P.ACTIVE, 'Y') = 'N')", getSysUserID(), now(), productID);
	}

	@Override
	public StringBuffer getPDACollection(long customerID) throws ServerArchipelException
	{
		// Without export, each template is a single self-closed element with no lines.
		return getPDACollection(customerID, false);
	}

	/**
	 * The active templates of the customer for the route assistant, one element each
	 * (I = id, C = code, D = description); for the export file each carries its emblems
	 * (L = line id, P = product, S = size, Q = quantity per garment).
	 */
	@Override
	public StringBuffer getPDACollection(long customerID, boolean export) throws ServerArchipelException
	{
		StringBuffer line = new StringBuffer();
		String st = IRouteAssistantBasicWebServices.ST;
		String ed = IRouteAssistantBasicWebServices.ED;
		for (EmblemTemplate et : select("where ET.CUSTOMER_ID = ? and ET.ACTIVE = 'Y' order by ET.CODE", customerID))
		{
			// Without export the element closes with "/" right after D. With export it stays open,
			// its lines follow, and a separate /ET element closes it.
			line.append(st).append("ET I=\"").append(et.getID()).append("\" C=\"").append(xml(et.getCode())).append("\" D=\"").append(xml(et.getDescription()))
					.append(export ? "\"" : "\" /").append(ed);
			if (export)
			{
				// One line query per template. A missing product or size is written as 0.
				for (EmblemTemplateLine l : pdEmblemTemplateLine.loadAll(et.getID()))
					line.append(st).append("ETL L=\"").append(l.getID()).append("\" P=\"").append(l.getProduct() == null ? 0 : l.getProduct().getID())
							.append("\" S=\"").append(l.getSizeDefinition() == null ? 0 : l.getSizeDefinition().getID()).append("\" Q=\"")
							.append(l.getQtyPerGarment()).append("\" /").append(ed);
				line.append(st).append("/ET").append(ed);
			}
		}
		return line;
	}

	private static String xml(String text)
	{
		// The ampersand is replaced first so the entities added afterwards are not escaped again;
		// for example, A&"B" becomes A&amp;&quot;B&quot;. A null text gives an empty string.
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The active templates of the customers, for the route assistant download. */
	@Override
	public List<EmblemTemplateDTO> getAllEmblemTemplatesForRA(List<Long> customerIDs) throws ServerArchipelException
	{
		List<EmblemTemplateDTO> result = new ArrayList<EmblemTemplateDTO>();
		// A null list gives an empty result, not an error.
		if (customerIDs == null)
			return result;
		// One query per customer. Each DTO takes its customer id from the loop value.
		for (Long customerID : customerIDs)
			for (EmblemTemplate et : select("where ET.CUSTOMER_ID = ? and ET.ACTIVE = 'Y' order by ET.CODE", customerID))
			{
				EmblemTemplateDTO dto = new EmblemTemplateDTO();
				dto.setID(et.getID());
				dto.setCustomerID(customerID);
				dto.setCode(et.getCode());
				dto.setDescription(et.getDescription());
				result.add(dto);
			}
		return result;
	}
}
