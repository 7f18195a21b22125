/*
 * Binds IPDPOChild to AbsLogProcessJobLine without adding methods.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AbsLogProcessJobLine;
import obvatia.dal.IPDPOChild;

public interface IPDAbsLogProcessJobLine extends IPDPOChild<AbsLogProcessJobLine> {

}
