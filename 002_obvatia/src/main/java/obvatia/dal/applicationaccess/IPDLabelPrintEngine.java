/*
 * Persistence contract for LabelPrintEngine, adding a criteria-based query and a per-plant count.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LabelPrintEngine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Persistence of the label print engine records.
 */
public interface IPDLabelPrintEngine extends IPersistenceDelegate<LabelPrintEngine> {

	/**
	 * Combines a SelectionCriteria with the hasSpark flag and returns a raw ArrayList.
	 */
	public ArrayList getLabelPrinterEngines(SelectionCriteria sc, boolean hasSpark) throws ServerArchipelException;

	/**
	 * Returns an int count for one plant ID.
	 */
	public int countSparkPrinterEngines(long plantID) throws ServerArchipelException;

}
