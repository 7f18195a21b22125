package obvatia.dal.scan;

import obvatia.bl.scan.CGPBatchContents;
import obvatia.dal.IPDPOChild;

/**
 * Purpose: used to persist CGPBatchContents
 */

public interface IPDCGPBatchContents extends IPDPOChild<CGPBatchContents> 
{
}
