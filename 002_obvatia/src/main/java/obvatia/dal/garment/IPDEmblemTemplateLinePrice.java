package obvatia.dal.garment;

import obvatia.bl.garment.EmblemTemplateLinePrice;
import obvatia.dal.IPersistenceDelegate;

/**
 * Business model: EmblemTemplateLinePrice
 */
public interface IPDEmblemTemplateLinePrice extends IPersistenceDelegate<EmblemTemplateLinePrice> {
}
