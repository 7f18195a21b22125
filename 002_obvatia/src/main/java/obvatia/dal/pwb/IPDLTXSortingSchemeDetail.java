package obvatia.dal.pwb;

import obvatia.bl.pwb.LTXSortingSchemeDetail;
import obvatia.dal.IPDPOChild;

/**
 * Data access for LTXSortingSchemeDetail, implemented by PDLTXSortingSchemeDetail.
 */
public interface IPDLTXSortingSchemeDetail extends IPDPOChild<LTXSortingSchemeDetail> {
}
