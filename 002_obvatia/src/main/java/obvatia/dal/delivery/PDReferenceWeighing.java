package obvatia.dal.delivery;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.ReferenceWeighing;
import obvatia.bl.product.WeighingCategory;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the reference weighings (table REFERENCEWEIGHING): the weight of a
 * customer's weighing category weighed on a date, from which the piece weights are taken.
 */
@Repository
public class PDReferenceWeighing extends AbsDeliveryPD<ReferenceWeighing> implements IPDReferenceWeighing {

	public PDReferenceWeighing() {
		super("REFERENCEWEIGHING", "CUSTOMER_ID", "WEIGHINGCATEGORY_ID", "WEIGHINGDATE", "WEIGHT");
	}

	@Override
	protected ReferenceWeighing newObject() {
		return new ReferenceWeighing();
	}

	@Override
	protected Object[] values(ReferenceWeighing w) {
		// Values in the order of the constructor's column list; row[4] in fill is WEIGHT.
		return new Object[] { ref(w.getCustomer()), ref(w.getWeighingCategory()), w.getWeighingDate(), Double.valueOf(w.getWeight()) };
	}

	@Override
	protected void fill(Object[] r, ReferenceWeighing w) {
		w.setCustomer(r[1] == null ? null : new Customer(asLong(r[1])));
		w.setWeighingCategory(r[2] == null ? null : new WeighingCategory(asLong(r[2])));
		w.setWeighingDate(asDate(r[3]));
		w.setWeight(asDouble(r[4]));
	}

	/** True when the customer has another reference weighing of the weighing category on a later date. */
	@Override
	public boolean existAnotherReferenceWeighingWithHigherDate(long customerID, long weighingCategoryID, Date weighingDate, long referenceWeighingID)
			throws ServerArchipelException {
		// Only a strictly later date counts, and the weighing's own row is left out by its id, so
		// another weighing on the same date does not count.
		return exists("select 1 from REFERENCEWEIGHING where CUSTOMER_ID = ? and WEIGHINGCATEGORY_ID = ? and WEIGHINGDATE > ? and REFERENCEWEIGHING_ID <> ?",
				customerID, weighingCategoryID, weighingDate, referenceWeighingID);
	}
}
