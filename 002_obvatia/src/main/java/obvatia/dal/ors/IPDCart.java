/*
 * Declares the cart operations that PDCart provides beyond plain persistence. These cover cart
 * contents and numbering, status changes for pack scans and sterilization runs, lookups of a
 * scanned cart by ID code or number, and links between carts and sterilization runs or cleanroom
 * batches. Every method declares ServerArchipelException as its only checked failure.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.Cart;
import obvatia.bl.ors.CartInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for Cart, implemented by PDCart.
 */
public interface IPDCart extends IPersistenceDelegate<Cart> {

	/**
	 * Returns a raw ArrayList, so the compiler does not check the element type and callers must
	 * cast.
	 */
	public ArrayList getCurrentContents(SelectionCriteria sc, long cart_id) throws ServerArchipelException;

	public int getNextValueForCartNumber(long plantID) throws ServerArchipelException;

	public void updateCartForPackScan(Cart cart) throws ServerArchipelException;

	public void updateCartToAvailable(long sterilizationRunID) throws ServerArchipelException;

	public void updateCartStatusForScan(long cartID, long sterilizationRunID, String statusType) throws ServerArchipelException;

	/**
	 * Each of the three getCartByIDCodeOrNumberCheck overloads adds one parameter to the previous
	 * one: the sterilizer ID, then the first scanned cart, then a flag for counter sterilization
	 * processes.
	 */
	public CartInfo getCartByIDCodeOrNumberCheck(String IDCode) throws ServerArchipelException;

	public CartInfo getCartByIDCodeOrNumberCheck(String IDCode, long sterilizerID, CartInfo firstScannedCart) throws ServerArchipelException;

	public CartInfo getCartByIDCodeOrNumberCheck(String IDCode, long sterilizerID, CartInfo firstScannedCart, boolean checkForCounterSterilizationProcesses) throws ServerArchipelException;

	public void unload(long cartID) throws ServerArchipelException;

	public boolean isCartLoaded(long treatmentTypeID) throws ServerArchipelException;

	public void disconnectCart(long cartID) throws ServerArchipelException;

	public void updateCartForSterilizationRun(long srID, long status) throws ServerArchipelException;

	public Cart getFirstCartForSterilizationRun(long sterilizationRunID) throws ServerArchipelException;

	/**
	 * cartsIDs is also a raw ArrayList, so the element type of the passed IDs is not enforced.
	 */
	public void connectCartToSterilizationRun(long sterilizationRunID, ArrayList cartsIDs) throws ServerArchipelException;

	public boolean isCartStillAvailable(long cartID) throws ServerArchipelException;

	public List<Cart> getCollectionForComboBox(SelectionCriteria sc) throws ServerArchipelException;

	public List<Cart> getCollectionForComboBoxModifyBatch(SelectionCriteria sc, long cleanroomBatchId) throws ServerArchipelException;

	/**
	 * The cleanroom batch link methods return their outcome as a boolean.
	 */
	public boolean disconnectCartFromCleanroombatch(long cartID, long cleanroomBatchID) throws ServerArchipelException;

	public boolean connectCartToCleanroombatch(long cleanroombatchId, long cartID) throws ServerArchipelException;

	public boolean checkCartLinkedToCleanroomBatch(long cleanroomBatchId) throws ServerArchipelException;
}
