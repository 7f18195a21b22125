package obvatia.dal.garment;

import obvatia.bl.garment.EmblemTemplatePrice;
import obvatia.dal.IPersistenceDelegate;

/**
 * Business model: EmblemTemplatePrice
 */
public interface IPDEmblemTemplatePrice extends IPersistenceDelegate<EmblemTemplatePrice> {
}
