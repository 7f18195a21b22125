package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ViewFilter;
import obvatia.dal.IPDPOChild;

/**
 * Persistence of the view filter records.
 */
public interface IPDViewFilter extends IPDPOChild<ViewFilter> {


}
