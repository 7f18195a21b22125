package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ViewColumn;
import obvatia.dal.IPDPOChild;

/**
 * Persistence of the columns of a grid view, stored as children of the view.
 */
public interface IPDViewColumn extends IPDPOChild<ViewColumn> {

}
