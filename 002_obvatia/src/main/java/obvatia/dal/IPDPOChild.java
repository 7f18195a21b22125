/*
 * Declares owner-keyed bulk operations for child objects on top of the general delegate contract:
 * storing, loading and removing all children of one owner id, some with a withInfo flag, plus
 * removing one element. T must be both a PersistentObject and an IPOChild.
 */
package obvatia.dal;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDPOChild<T extends PersistentObject & IPOChild> extends IPersistenceDelegate<T> {
    public void storeAll(long ownerId, ArrayList<T> elements) throws ServerArchipelException ;

    public void storeAll(long ownerId, ArrayList<T> elements, boolean withInfo) throws ServerArchipelException ;

    public ArrayList<T> loadAll(long ownerId) throws ServerArchipelException ;

    public void removeAll(long ownerId) throws ServerArchipelException ;

    public void removeAll(long ownerId, boolean withInfo) throws ServerArchipelException ;

    public void remove(T element) throws ServerArchipelException ;
}
