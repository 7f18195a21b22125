package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Class to generate packing notes
 */
@Service
@Scope(value="prototype")
public class PackingNoteGenerator implements MethodObject {

	/**
	 * Convenience overload that forwards every argument unchanged to the fuller
	 * generatePackingNotes overload, adding only two fixed string arguments after dnRemark.
	 */
	public ArrayList<PackingNote> generatePackingNotes(CallbackObject pl,
			long businessUnitID, ArrayList<DistributionPoint> distributionPoints, Date deliveryDate,
			Date productionDate, Time packDeadlineDate, boolean isCalledFromDeliveryVarForm, String dialogCode,
			boolean isCalledFromPDA, int deliveriesType, String reference, int ssRestrictGeneratePN,
			int generatePackingNotesForRouteInProgress, String pnRemark, String dnRemark, boolean fromExchangeCart,
			boolean isSplitByReference) throws ServerArchipelException {
		// The delegate receives "" and "ZZZZZZZZZZ" between dnRemark and fromExchangeCart, so
		// callers of this overload cannot choose those two values; use the fuller overload when
		// they must vary.
		return generatePackingNotes(pl, businessUnitID, distributionPoints, deliveryDate, productionDate,
				packDeadlineDate, isCalledFromDeliveryVarForm, dialogCode, isCalledFromPDA, deliveriesType, reference,
				ssRestrictGeneratePN, generatePackingNotesForRouteInProgress, pnRemark, dnRemark, "", "ZZZZZZZZZZ",
				fromExchangeCart, isSplitByReference);
	}
}
