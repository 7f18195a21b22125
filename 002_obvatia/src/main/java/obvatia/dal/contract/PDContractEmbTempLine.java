/*
 * Saves and reads the emblem lines of a contract emblem template, each a row with references to
 * product, size, fabric, font, three colours and placement plus plain values. One column list,
 * VALUES, drives the insert, the update and the select, and values() builds the bind array in that
 * same order. A column change therefore touches VALUES, values(), toLine and load together.
 * Removing lines first deletes their rows in CONTRACTEMBTEMPLINEPRICE, and a full load asks
 * PricesPDHelper for each line's price.
 */
package obvatia.dal.contract;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractEmbTemp;
import obvatia.bl.contract.ContractEmbTempLine;
import obvatia.bl.garment.Placement;
import obvatia.bl.product.Color;
import obvatia.bl.product.EmblemFont;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the emblem lines of a contract emblem template (table
 * CONTRACTEMBTEMPLINE: an emblem product and size, or a described emblem without product, with
 * fabric, font, colours, placement, how it is attached, how many per garment and the embroidery
 * lettering), read with the codes of the product and size. With full info a line also gets its
 * emblem price (type 7) in force today.
 */
@Repository
public final class PDContractEmbTempLine extends PDPOChild<ContractEmbTempLine> implements IPDContractEmbTempLine {

	/** The value columns, after the key; bound in this order on insert and update. */
	private static final String VALUES = "CONTRACTEMBTEMP_ID, PRODUCT_ID, SIZEDEFINITION_ID, DESCRIPTION, FABRIC_ID, EMBLEMFONT_ID, BORDERCOLOR_ID, "
			+ "BKGCOLOR_ID, TEXTCOLOR_ID, PLACEMENT_ID, ATTACHMENTBY, QTYPERGARMENT, EMBROIDERYLETTERING, EMBLEMTYPE, EMBROIDERYLETTERINGLINE1, "
			+ "EMBROIDERYLETTERINGLINE2, EMBROIDERYLETTERINGLINE3, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * The replace prefixes every column after the first with the alias L; the first gets it from
	 * the literal. Row layout: key at 0, the nineteen values at 1 to 19, the template's contract
	 * at 20, and product and size codes at 21 and 22. The left outer joins keep lines with no
	 * product or size, whose codes come back null.
	 */
	private static final String SELECT = "select L.CONTRACTEMBTEMPLINE_ID, L." + VALUES.replace(", ", ", L.")
			+ ", CET.CONTRACT_ID, P.CODE, SD.CODE from CONTRACTEMBTEMPLINE L join CONTRACTEMBTEMP CET on CET.CONTRACTEMBTEMP_ID = L.CONTRACTEMBTEMP_ID "
			+ "left outer join PRODUCT P on P.PRODUCT_ID = L.PRODUCT_ID left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = L.SIZEDEFINITION_ID ";

	public PDContractEmbTempLine() {
		// Nineteen value columns plus the key give the twenty markers, with the key last as
		// values() puts it. The update turns each comma into " = ?," and closes with " = ?", so
		// every column gets a marker and the key again comes last, in the where clause.
		super("insert into CONTRACTEMBTEMPLINE (" + VALUES + ", CONTRACTEMBTEMPLINE_ID) values (" + getParams(20) + ")",
				"update CONTRACTEMBTEMPLINE set " + VALUES.replace(",", " = ?,") + " = ? where CONTRACTEMBTEMPLINE_ID = ?",
				"delete from CONTRACTEMBTEMPLINE where CONTRACTEMBTEMPLINE_ID = ?");
		REMOVE_ALL = "delete from CONTRACTEMBTEMPLINE where CONTRACTEMBTEMP_ID = ?";
		LOAD = SELECT + "where L.CONTRACTEMBTEMPLINE_ID = ?";
	}

	/**
	 * A missing reference is bound as null; otherwise the object's ID is passed through fk.
	 */
	private static Long ref(PersistentObject po) {
		return po == null ? null : fk(po.getID());
	}

	/**
	 * Returns twenty values in VALUES order with the ID last. That fits both the insert, whose
	 * last column is the key, and the update, where the ID fills the where clause. The lettering
	 * flag is stored through yn.
	 */
	private static Object[] values(long parentID, ContractEmbTempLine l, long sysUserID, long id) {
		return new Object[] { parentID, ref(l.getProduct()), ref(l.getSizeDefinition()), l.getDescription(), ref(l.getFabric()), ref(l.getFont()),
				ref(l.getBorderColor()), ref(l.getBkgColor()), ref(l.getTextColor()), ref(l.getPlacement()), l.getAttachmentBy(), l.getQtyPerGarment(),
				yn(l.isEmbroideryLettering()), l.getEmblemType(), l.getEmbroideryLetteringLine1(), l.getEmbroideryLetteringLine2(),
				l.getEmbroideryLetteringLine3(), sysUserID, now(), id };
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ContractEmbTempLine line, long sysUserID) throws Exception {
		// The key comes from getTableNextID on the transaction's connection and is returned so the
		// caller learns it.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTEMBTEMPLINE");
		DbUtils.bind(stmt, values(parentID, line, sysUserID, id));
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ContractEmbTempLine line, long sysUserID) throws Exception {
		DbUtils.bind(stmt, values(parentID, line, sysUserID, line.getID()));
		// No updated row means no line with this ID, which is reported as no data found.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		ContractEmbTemp cet = ((ContractEmbTempLine) po).getContractEmbTemp();
		// A line without a template gives parent ID 0.
		return cet == null ? 0 : cet.getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "" : "emblem line " + po.getID() + " " + ((ContractEmbTempLine) po).getDescription();
	}

	/** The prices of a line without product go with it. */
	@Override
	protected void actionsBeforeRemove(long parentID, ContractEmbTempLine line) throws ServerArchipelException {
		actionsBeforeRemovePO(line.getID());
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		// Prices are deleted by line ID before the line itself, so no price row is left for a
		// removed line.
		execute("delete from CONTRACTEMBTEMPLINEPRICE where CONTRACTEMBTEMPLINE_ID = ?", id);
	}

	@Override
	public void removeAll(long contractEmbTempID, boolean throwNoDataFound) throws ServerArchipelException {
		// One statement clears the prices of every line of the template through a subquery, before
		// the base removeAll deletes the lines.
		execute("delete from CONTRACTEMBTEMPLINEPRICE where CONTRACTEMBTEMPLINE_ID in (select CONTRACTEMBTEMPLINE_ID from CONTRACTEMBTEMPLINE "
				+ "where CONTRACTEMBTEMP_ID = ?)", contractEmbTempID);
		super.removeAll(contractEmbTempID, throwNoDataFound);
	}

	private static ContractEmbTempLine toLine(Object[] row) {
		// A running index walks the row in SELECT order. For nullable references the column is
		// read at i and i is advanced on a separate line, so a null column still moves the index
		// on.
		int i = 0;
		ContractEmbTempLine l = new ContractEmbTempLine(toLong(row[i++]));
		ContractEmbTemp cet = new ContractEmbTemp(toLong(row[i++]));
		l.setContractEmbTemp(cet);
		// The same template object is set both as contract emblem template and as emblem template.
		l.setEmblemTemplate(cet);
		l.setProduct(row[i] == null ? null : new Product(toLong(row[i])));
		i++;
		l.setSizeDefinition(row[i] == null ? null : new SizeDefinition(toLong(row[i])));
		i++;
		l.setDescription(toStr(row[i++]));
		l.setFabric(row[i] == null ? null : new Fabric(toLong(row[i])));
		i++;
		l.setFont(row[i] == null ? null : new EmblemFont(toLong(row[i])));
		i++;
		l.setBorderColor(row[i] == null ? null : new Color(toLong(row[i])));
		i++;
		l.setBkgColor(row[i] == null ? null : new Color(toLong(row[i])));
		i++;
		l.setTextColor(row[i] == null ? null : new Color(toLong(row[i])));
		i++;
		l.setPlacement(row[i] == null ? null : new Placement(toLong(row[i])));
		i++;
		l.setAttachmentBy(toInt(row[i++]));
		l.setQtyPerGarment(toInt(row[i++]));
		l.setEmbroideryLettering(isYes(row[i++]));
		l.setEmblemType(toInt(row[i++]));
		l.setEmbroideryLetteringLine1(toStr(row[i++]));
		l.setEmbroideryLetteringLine2(toStr(row[i++]));
		l.setEmbroideryLetteringLine3(toStr(row[i++]));
		l.setSystemUserID(toLong(row[i++]));
		l.setTimestamp(toTimestamp(row[i++]));
		// Column 20 is the template's contract, joined from CONTRACTEMBTEMP, and it is stored on
		// that template.
		cet.setContractID(toLong(row[i++]));
		// The product and size codes are applied only when the line has that reference, but the
		// index still steps past the product code.
		if (l.getProduct() != null) {
			l.getProduct().setCode(toStr(row[i]));
		}
		i++;
		if (l.getSizeDefinition() != null) {
			l.getSizeDefinition().setCode(toStr(row[i]));
		}
		return l;
	}

	@Override
	public ArrayList<ContractEmbTempLine> loadAll(long contractEmbTempID) throws ServerArchipelException {
		// Without full info, no price lookups are made.
		return loadAll(contractEmbTempID, false);
	}

	/** The lines of the contract emblem template in the order they were made; see the class comment for full info. */
	@Override
	public ArrayList<ContractEmbTempLine> loadAll(long contractEmbTempID, boolean bFullInfo) throws ServerArchipelException {
		ArrayList<ContractEmbTempLine> lines = new ArrayList<ContractEmbTempLine>();
		for (Object[] row : rows(SELECT + "where L.CONTRACTEMBTEMP_ID = ? order by L.CONTRACTEMBTEMPLINE_ID", contractEmbTempID)) {
			ContractEmbTempLine line = toLine(row);
			if (bFullInfo) {
				// Each line triggers its own price lookup of type 7 for today's date, through the
				// PricesPDHelper bean.
				line.setPrice(Main.getBean(PricesPDHelper.class).findPrice(7, line, new Date(System.currentTimeMillis())));
			}
			lines.add(line);
		}
		return lines;
	}

	@Override
	public void load(ContractEmbTempLine line) throws ServerArchipelException {
		// With no row the error goes to ExceptionHandlerServer, and if that returns, the line
		// stays unchanged.
		ArrayList<Object[]> found = rows(LOAD, line.getID());
		if (found.isEmpty()) {
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		ContractEmbTempLine l = toLine(found.get(0));
		line.setContractEmbTemp(l.getContractEmbTemp());
		// The emblem template is set from the loaded contract emblem template, the same object
		// toLine assigned to both.
		line.setEmblemTemplate(l.getContractEmbTemp());
		line.setProduct(l.getProduct());
		line.setSizeDefinition(l.getSizeDefinition());
		line.setDescription(l.getDescription());
		line.setFabric(l.getFabric());
		line.setFont(l.getFont());
		line.setBorderColor(l.getBorderColor());
		line.setBkgColor(l.getBkgColor());
		line.setTextColor(l.getTextColor());
		line.setPlacement(l.getPlacement());
		line.setAttachmentBy(l.getAttachmentBy());
		line.setQtyPerGarment(l.getQtyPerGarment());
		line.setEmbroideryLettering(l.isEmbroideryLettering());
		line.setEmblemType(l.getEmblemType());
		line.setEmbroideryLetteringLine1(l.getEmbroideryLetteringLine1());
		line.setEmbroideryLetteringLine2(l.getEmbroideryLetteringLine2());
		line.setEmbroideryLetteringLine3(l.getEmbroideryLetteringLine3());
		line.setSystemUserID(l.getSystemUserID());
		line.setTimestamp(l.getTimestamp());
	}
}
