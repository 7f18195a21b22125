package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Base for customer invoice generators that work per route stop, reading not yet invoiced delivery
 * notes for the route control in the parameters.
 */
public abstract class CustomerInvoiceGeneratorRouteControlParent extends AbstractCustomerInvoiceGenerator<RouteStop>
{
	/**
	 * Loads the not yet invoiced delivery notes of the customer and prepares their lines for invoicing
	 */
	@SuppressWarnings("unchecked")
	protected List<?> getDeliveryNotes(final InvoiceParametersForCustomerDTO param, final Customer customer, final Date invoiceDate) throws ServerArchipelException
	{
		final RouteControl  routeControl = param.getRouteControl();
		final CustomerInvoice_UtillityBean utility = Main.getBean(CustomerInvoice_UtillityBean.class);
		
		/*Make sure you are collecting only the lines that are to be invoiced for THIS customer*/
		final ArrayList<Status> allowedStatuses = new ArrayList<Status>(getInvoiceEntities().getStatusPackingNote().values());
		@SuppressWarnings("rawtypes")
		final ArrayList deliveryNotes = pdPackingNote.getNotInvoicedNotesAlsoFromOtherRC(
				customer.getID(),
				allowedStatuses, 
				session.getCurrentBusinessUnit().getID(),
				routeControl.getID(),
				invoiceDate,
				false,
				false,
				true,
				false);
		
		/*Fill in the lines to invoice*/
		pdPackingNoteLine.fillLinesToInvoice(deliveryNotes);
		
		// A fresh list is filled from the initial collection, so the preparation step below never
		// changes that collection itself.
		final ArrayList<ProductListPerCustomer> plpcLines = new ArrayList<ProductListPerCustomer>();
		plpcLines.addAll((Collection<? extends ProductListPerCustomer>) this.getInitialCollection(CustomerCollection.PLPC));
       	
		/*Prepare the delivery note lines*/
		utility.prepareDeliveryNoteLines(this,plpcLines, deliveryNotes, false);

        return deliveryNotes;
	}
	
	/**
	 * Collects the distinct delivery dates of the delivery notes that are not free of charge
	 * 
	 * @param deliveryNotes the collection of delivery notes to be invoiced
	 * 
	 * @return a hashset of dates on which the delivery notes are delivered or null if all delivery notes are free of charge
	 */
	protected HashSet<Date> getDistinctDeliveryDates(final ArrayList<?> deliveryNotes)
	{
		// Stays null until a chargeable note is found, so callers must treat null as "no dates",
		// not only as empty input.
		HashSet<Date> deliveryDates = null;
		
		/*Nothing to do*/
		if(deliveryNotes == null ||  deliveryNotes.size() < 1)
		{
			return deliveryDates;
		}

        final Iterator<?> itDNotes = deliveryNotes.iterator();
        while (itDNotes.hasNext())
        {
        	// Every element is cast to PackingNote; any other element type fails here with a
        	// ClassCastException.
        	final PackingNote pn = (PackingNote)itDNotes.next();
        	
        	// Notes with a free of charge reason are skipped, so a list of only free notes also
        	// gives null.
        	if(pn.getFreeOfChargeReason() == null)
        	{
        		if(deliveryDates == null)
        		{
        			deliveryDates = new HashSet<Date>();
        		}
        		
        		// The set keeps each date once, so several notes delivered on the same day add a
        		// single entry.
        		deliveryDates.add(pn.getDeliveryDate());
        	}
        }

		return deliveryDates;
	}
}
