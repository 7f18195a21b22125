/*
 * Maps the rows of WEIGHINGTICKETLINE to WeighingTicketLine objects through the base delegate. The
 * constructor names the table and its columns. values() writes the columns in that order, and
 * fill() reads them back from index 1 on. Referenced ticket, container, department, point and
 * category come back as objects holding only an ID. Queries pass a where clause on alias T to the
 * base list() and first(). Export and invoicing then fill the references they need, loading
 * tickets through the IPDWeighingTicket bean.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.product.WeighingCategory;
import obvatia.dto.DTODouble;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the lines of the weighing tickets (table WEIGHINGTICKETLINE): one
 * weighed container (or department) with its weighing category and gross and tare weight.
 */
@Repository
public class PDWeighingTicketLine extends AbsDeliveryPD<WeighingTicketLine> implements IPDWeighingTicketLine {

	public PDWeighingTicketLine() {
		// The column order here must match values() and the indexes read in fill(); index 0 of a
		// row is not read by fill().
		super("WEIGHINGTICKETLINE", "WEIGHINGTICKET_ID", "CONTAINER_ID", "DEPARTMENT_ID", "DISTRIBUTIONPOINT_ID", "WEIGHINGCATEGORY_ID",
				"GROSSWEIGHT", "TAREWEIGHT", "NODEPARTMENTBUDGET");
	}

	@Override
	protected WeighingTicketLine newObject() {
		return new WeighingTicketLine();
	}

	@Override
	protected Object[] values(WeighingTicketLine l) {
		// Each entry's position matches a column of the constructor, so adding a column means
		// changing all three places together.
		return new Object[] { ref(l.getWeighingTicket()), ref(l.getContainer()), ref(l.getDepartment()), ref(l.getDistributionPoint()),
				ref(l.getWeighingCategory()), Double.valueOf(l.getGrossWeight()), Double.valueOf(l.getTareWeight()),
				yn(l.isNoDepartmentBudget()) };
	}

	@Override
	protected void fill(Object[] row, WeighingTicketLine l) {
		// A null column leaves the reference null; otherwise a new object holding only the ID is
		// set, so other fields stay unset until loaded.
		l.setWeighingTicket(row[1] == null ? null : new WeighingTicket(asLong(row[1])));
		l.setContainer(row[2] == null ? null : new Container(asLong(row[2])));
		l.setDepartment(row[3] == null ? null : new Department(asLong(row[3])));
		l.setDistributionPoint(row[4] == null ? null : new DistributionPoint(asLong(row[4])));
		l.setWeighingCategory(row[5] == null ? null : new WeighingCategory(asLong(row[5])));
		l.setGrossWeight(asDouble(row[6]));
		l.setTareWeight(asDouble(row[7]));
		l.setNoDepartmentBudget(flag(row[8]));
	}

	@Override
	public ArrayList loadAll(long weighingTicketID) throws ServerArchipelException {
		// Ordering by line ID gives the lines of a ticket in a fixed order, which
		// fillLinesToInvoice keeps.
		return list("where T.WEIGHINGTICKET_ID = ? order by T.WEIGHINGTICKETLINE_ID", weighingTicketID);
	}

	/** Net weight of the last clean (not soil) line weighed in the container, with the line's ID. */
	@Override
	public DTODouble getCleanReturnWeight(long containerID) throws ServerArchipelException {
		// Descending order makes first() return the line with the highest ID among those on
		// tickets with SOILTICKET = 'N'.
		WeighingTicketLine line = first("where T.CONTAINER_ID = ? and exists (select 1 from WEIGHINGTICKET W where W.WEIGHINGTICKET_ID = "
				+ "T.WEIGHINGTICKET_ID and W.SOILTICKET = 'N') order by T.WEIGHINGTICKETLINE_ID desc", containerID);
		// Without such a line the result carries ID 0 and weight 0 rather than null.
		return line == null ? new DTODouble(0L, containerID, 0d, null) : new DTODouble(line.getID(), containerID, line.getNetWeight(), null);
	}

	/**
	 * The line with its ticket, the ticket's customer (number and name), the department number and
	 * the weighing category code loaded (the fields of the export line).
	 */
	@Override
	public WeighingTicketLine getWeighingTicketLineForCSVExport(long weighingTicketLineID) throws ServerArchipelException {
		WeighingTicketLine line = new WeighingTicketLine(weighingTicketLineID);
		// After load() the references hold only IDs, so each block below fills just the fields the
		// export needs; a null reference skips its lookup.
		load(line);
		if (line.getDepartment() != null) {
			line.getDepartment().setNumber(oneLong("select DEPARTMENTNUMBER from DEPARTMENT where DEPARTMENT_ID = ?", line.getDepartment().getID()));
		}
		if (line.getWeighingCategory() != null) {
			line.getWeighingCategory().setCode(asString(one("select CODE from WEIGHINGCATEGORY where WEIGHINGCATEGORY_ID = ?",
					line.getWeighingCategory().getID())));
		}
		if (line.getWeighingTicket() != null) {
			// Loading the ticket through its own delegate sets its customer reference; the
			// customer's number and name are then read directly.
			obvatia.bl.Main.getBean(IPDWeighingTicket.class).load(line.getWeighingTicket());
			Customer customer = line.getWeighingTicket().getCustomer();
			if (customer != null) {
				// If no customer row is found the customer keeps its unset number and name.
				for (Object[] row : rows("select CUSTOMERNUMBER, NAME from CUSTOMER where CUSTOMER_ID = ?", customer.getID())) {
					customer.setNumber(asLong(row[0]));
					customer.setName(asString(row[1]));
				}
			}
		}
		return line;
	}

	/** Lines of the customer's not invoiced tickets of the status and kind weighed up to the date. */
	@Override
	public ArrayList getLinesToInvoice(long customerID, long statusID, boolean soilTicket, long businessUnitID, Date invoiceDate)
			throws ServerArchipelException {
		// Each optional filter's value is bound twice because it appears twice: businessUnitID <=
		// 0 turns off the business unit test, and a null invoiceDate turns off the date test. The
		// cast lets the database type a null date. Example: businessUnitID 0 makes "0 <= 0" true,
		// so every business unit matches.
		ArrayList<WeighingTicketLine> lines = list("where exists (select 1 from WEIGHINGTICKET W where W.WEIGHINGTICKET_ID = T.WEIGHINGTICKET_ID "
				+ "and W.CUSTOMER_ID = ? and W.STATUS_ID = ? and W.SOILTICKET = ? and W.INVOICEHEADER_ID is null and (? <= 0 or "
				+ "coalesce(W.INVOICEBUSINESSUNIT_ID, W.PROCESSBUSINESSUNIT_ID) = ?) and (cast(? as DATE) is null or W.WEIGHINGDATE <= ?)) "
				+ "order by T.WEIGHINGTICKET_ID, T.WEIGHINGTICKETLINE_ID", customerID, statusID, yn(soilTicket), businessUnitID, businessUnitID,
				invoiceDate, invoiceDate);
		IPDWeighingTicket pdTicket = obvatia.bl.Main.getBean(IPDWeighingTicket.class);
		for (WeighingTicketLine line : lines) {
			// fill() creates a separate ticket object per line, so a ticket with three lines is
			// loaded three times.
			pdTicket.load(line.getWeighingTicket());
		}
		return lines;
	}

	/**
	 * Loads the lines of each ticket; when weighing categories of the customer are given only the
	 * lines of those categories are kept.
	 */
	@Override
	public void fillLinesToInvoice(ArrayList weighingTickets, ArrayList customerActivities, ArrayList<?> weighingCategoriesPerCustomer)
			throws ServerArchipelException {
		if (weighingTickets == null) {
			return;
		}
		// An empty set means no filter: a null list or one without any category gives the same
		// result.
		Set<Long> categories = new HashSet<Long>();
		if (weighingCategoriesPerCustomer != null) {
			for (Object o : weighingCategoriesPerCustomer) {
				if (o instanceof WeighingCategoryPerCustomer && ((WeighingCategoryPerCustomer) o).getWeighingCategory() != null) {
					categories.add(Long.valueOf(((WeighingCategoryPerCustomer) o).getWeighingCategory().getID()));
				}
			}
		}
		for (Object o : weighingTickets) {
			WeighingTicket wt = (WeighingTicket) o;
			ArrayList<WeighingTicketLine> kept = new ArrayList<WeighingTicketLine>();
			ArrayList<Long> ids = new ArrayList<Long>();
			for (Object lo : loadAll(wt.getID())) {
				WeighingTicketLine line = (WeighingTicketLine) lo;
				// With a filter, lines without a category are dropped.
				if (categories.isEmpty() || (line.getWeighingCategory() != null && categories.contains(Long.valueOf(line.getWeighingCategory().getID())))) {
					// The line's ID-only ticket is replaced by the caller's ticket object, so all
					// kept lines share it.
					line.setWeighingTicket(wt);
					kept.add(line);
					ids.add(Long.valueOf(line.getID()));
				}
			}
			wt.setWeighingTicketLines(kept);
			// Both lists are built in the same loop, so position i of the ID list belongs to
			// position i of the lines.
			wt.setWeighingTicketLinesIds(ids);
		}
	}
}
