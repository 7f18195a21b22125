package obvatia.dal.delivery;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ExchangeCart;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.scan.MultiReadExchangeCartCleanReturn;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the exchange carts (table EXCHANGECART): a container of the customer
 * that stays at a distribution point and is exchanged for a full one on its delivery days
 * (EXCHANGECARTSCHEDULE); PACKINGNOTE_ID is the delivery note of its last packing. The products and
 * quantities (par) the cart is filled with are its cycle (EXCHANGECARTCYCLE, by container).
 */
@Repository
public class PDExchangeCart extends AbsDeliveryPD<ExchangeCart> implements IPDExchangeCart {

	public PDExchangeCart() {
		// Column order must match values() and fill(), which reads these from row[1] to row[5].
		super("EXCHANGECART", "CONTAINER_ID", "CUSTOMER_ID", "DISTRIBUTIONPOINT_ID", "PACKINGNOTE_ID", "DESCRIPTION");
	}

	@Override
	protected ExchangeCart newObject() {
		return new ExchangeCart();
	}

	@Override
	protected Object[] values(ExchangeCart ec) {
		return new Object[] { ref(ec.getContainer()), ref(ec.getCustomer()), ref(ec.getDistributionPoint()), ref(ec.getPackingNote()),
				ec.getDescription() };
	}

	@Override
	protected void fill(Object[] row, ExchangeCart ec) {
		ec.setContainer(row[1] == null ? null : new Container(asLong(row[1])));
		ec.setCustomer(row[2] == null ? null : new Customer(asLong(row[2])));
		ec.setDistributionPoint(row[3] == null ? null : new DistributionPoint(asLong(row[3])));
		ec.setPackingNote(row[4] == null ? null : new PackingNote(asLong(row[4])));
		ec.setDescription(asString(row[5]));
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equalsIgnoreCase("customerNumber")) {
			// These subqueries refer to the outer row as T, the alias the clauses passed to list()
			// also use. containerCode and primaryID both resolve to the same container column.
			return "(select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = T.CUSTOMER_ID)";
		}
		if (property.equalsIgnoreCase("containerCode") || property.equalsIgnoreCase("primaryID")) {
			return "(select CT.PRIMARYID from CONTAINER CT where CT.CONTAINER_ID = T.CONTAINER_ID)";
		}
		return super.getDBColumnByProperty(property);
	}

	@Override
	public List<ExchangeCart> getExchangeCartsForCustomer(long customerID) throws ServerArchipelException {
		return list("where T.CUSTOMER_ID = ? order by T.EXCHANGECART_ID", customerID);
	}

	@Override
	public List<ExchangeCart> getCollectionForExchangeCart(SelectionCriteria criteria) throws ServerArchipelException {
		return getCollection(criteria);
	}

	@Override
	public boolean alreadyExistsExchangeCartForContainer(long containerID) throws ServerArchipelException {
		return exists("select 1 from EXCHANGECART where CONTAINER_ID = ?", containerID);
	}

	/**
	 * The carts of the criteria that are scheduled: with an action above 0 only those with a
	 * schedule on that day (1 = Monday ... 7 = Sunday).
	 */
	@Override
	public List<ExchangeCart> getExchangeCartsForCustomerAndDay(SelectionCriteria criteria, long exchangeCartAction)
			throws ServerArchipelException {
		List<ExchangeCart> result = new ArrayList<ExchangeCart>();
		for (ExchangeCart ec : getCollection(criteria)) {
			// An action of 0 or less accepts any schedule row, so carts with no schedule at all
			// are still left out; action 3 keeps only carts with a DAY_ID 3 row. This runs one
			// query per cart of the criteria.
			if (exists("select 1 from EXCHANGECARTSCHEDULE S where S.EXCHANGECART_ID = ? and (? <= 0 or S.DAY_ID = ?)", ec.getID(),
					exchangeCartAction, exchangeCartAction)) {
				result.add(ec);
			}
		}
		return result;
	}

	/** The carts of the criteria that were packed (have a delivery note) and can come back clean. */
	@Override
	public List<ExchangeCart> getExchangeCartsForCustomerAndDayCleanReturn(SelectionCriteria criteria) throws ServerArchipelException {
		List<ExchangeCart> result = new ArrayList<ExchangeCart>();
		for (ExchangeCart ec : getCollection(criteria)) {
			if (ec.getPackingNote() != null) {
				result.add(ec);
			}
		}
		return result;
	}

	/**
	 * Carts of the distribution point (ID: number of carts, number: those whose container was
	 * scanned into the stay on the pick-up date).
	 */
	@Override
	public DTONumber getCountedInAndScannedInExchangeCartsForDistrPoint(long distributionPointID, Date pickUpDate, int exchangeCartStay)
			throws ServerArchipelException {
		long counted = oneLong("select count(*) from EXCHANGECART where DISTRIBUTIONPOINT_ID = ?", distributionPointID);
		// Distinct counts a cart once however often its container was scanned that day; the cast
		// drops the time of day so any scan on the pick-up date counts.
		long scanned = oneLong("select count(distinct E.EXCHANGECART_ID) from EXCHANGECART E join CONTAINERSCAN S on S.CONTAINER_ID = "
				+ "E.CONTAINER_ID where E.DISTRIBUTIONPOINT_ID = ? and S.STAY_ID = ? and cast(S.SCANTIMESTAMP as DATE) = ?", distributionPointID,
				exchangeCartStay, pickUpDate);
		return new DTONumber(Math.max(counted, 0L), Math.max(scanned, 0L));
	}

	/**
	 * The products of the cart's cycle as product lines of the cart's distribution point, each with
	 * the quantity the cart is filled with (par).
	 */
	@Override
	public List<MultiReadExchangeCartCleanReturn> getProductsForExchangeCartCleanReturn(long containerID) throws ServerArchipelException {
		List<MultiReadExchangeCartCleanReturn> result = new ArrayList<MultiReadExchangeCartCleanReturn>();
		// The coalesce to -1 lets a line with no size definition or finishing method match a cycle
		// entry that also has none; plain equality would drop it, since null never equals null.
		// The ID breaks ties in COUNTSEQUENCE so the order stays the same between calls.
		for (Object[] row : rows("select P.PRODUCTLISTPERDISTRIBPOINT_ID, C.QUANTITY from EXCHANGECARTCYCLE C join EXCHANGECART E on "
				+ "E.CONTAINER_ID = C.CONTAINER_ID join PRODUCTLISTPERDISTRIBPOINT P on P.DISTRIBUTIONPOINT_ID = E.DISTRIBUTIONPOINT_ID and "
				+ "P.PRODUCT_ID = C.PRODUCT_ID and coalesce(P.SIZEDEFINITION_ID, -1) = coalesce(C.SIZEDEFINITION_ID, -1) and "
				+ "coalesce(P.FINISHINGMETHOD_ID, -1) = coalesce(C.FINISHINGMETHOD_ID, -1) where C.CONTAINER_ID = ? order by "
				+ "P.COUNTSEQUENCE, P.PRODUCTLISTPERDISTRIBPOINT_ID", containerID)) {
			MultiReadExchangeCartCleanReturn product = new MultiReadExchangeCartCleanReturn();
			product.setProductListPerDistributionPoint(asLong(row[0]));
			product.setPar(asInt(row[1]));
			result.add(product);
		}
		return result;
	}
}
