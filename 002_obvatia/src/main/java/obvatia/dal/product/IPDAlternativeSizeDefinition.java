/*
 * Extends the inherited child-object operations with per-size removal, list lookups and a
 * membership check for alternative size definitions. The three list methods return a raw
 * ArrayList, so callers must cast the elements themselves. The two getAllFinishedSizeDefinitions
 * overloads differ only by the filterOnAlternativeSize flag.
 */
package obvatia.dal.product;

import obvatia.bl.product.AlternativeSizeDefinition;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for alternative size definition objects, implemented by PDAlternativeSizeDefinition; database failures surface as ServerArchipelException.
 */
public interface IPDAlternativeSizeDefinition extends IPDPOChild<AlternativeSizeDefinition> {
    public void removeAllPerSize(long sizeDefinitionID) throws ServerArchipelException;

    public ArrayList getAllFinishedSizeDefinitions(long sizeDefID) throws ServerArchipelException;

    public ArrayList getAllFinishedSizeDefinitions(long sizeDefID, boolean filterOnAlternativeSize) throws ServerArchipelException;

    public ArrayList getAllAlternativeSizesForProductSize(long sizeDefID, long productID) throws ServerArchipelException;

    public boolean isAlternativeForSize(long sizeDefID, long alternativeSIzeToCheck) throws ServerArchipelException;
}
