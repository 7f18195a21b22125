/*
 * Declares the persistence contract for ClientDeliveryNoteSpecCharge records as children through
 * IPDPOChild. It adds bulk deletion per delivery note, selection of lines to invoice, marking
 * lines invoiced and a dedicated update.
 */
package obvatia.dal.pwb;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientDeliveryNoteSpecCharge;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDClientDeliveryNoteSpecCharge extends IPDPOChild<ClientDeliveryNoteSpecCharge> {

    void deleteAll(long pClientDeliveryNoteId) throws ServerArchipelException;

    /**
     * Takes and returns raw ArrayLists, so the id list's element type is not checked by the
     * compiler.
     */
    ArrayList getLinesToInvoice(BusinessUnit pCollectionLevel, ArrayList pClientDelNoteIds, boolean pIncludeCN, int pDeliveryViewType) throws ServerArchipelException;

    void setLinesToInvoiced(ArrayList pClientDelNoteLineIds) throws ServerArchipelException;

    void updateClientDelivNoteSpecCharge(ClientDeliveryNoteSpecCharge pClientDeliveryNoteSpecCharge) throws ServerArchipelException;

    @Override
    long getUnique(ClientDeliveryNoteSpecCharge pClientDeliveryNoteSpecCharge) throws ServerArchipelException;
}
