/*
 * Adds to the IPDPOChild operations for EmblemTemplateLine one call that clears emblem history by
 * line id and reports a boolean result.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Business model: EmblemTemplateLine
 */
public interface IPDEmblemTemplateLine extends IPDPOChild<EmblemTemplateLine> {
    public boolean clearEmblemHistory(long emblemTemplateLineID) throws ServerArchipelException;
}
