/*
 * Declares EmblemTemplate persistence calls beyond IPersistenceDelegate. These include
 * info-collection queries, per-product updates, text output built in a StringBuffer, and DTO lists
 * for a set of indexes.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.EmblemTemplate;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ra.EmblemTemplateDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Business model: EmblemTemplate
 */
public interface IPDEmblemTemplate extends IPersistenceDelegate<EmblemTemplate> {
    public ArrayList<EmblemTemplate> getInfoCollection(SelectionCriteria sc) throws ServerArchipelException;

    public boolean clearEmblemHistory(long emblemTemplateID) throws ServerArchipelException;

    public void updateEmblemTemplatesForProduct(long productID) throws ServerArchipelException;

    public StringBuffer getPDACollection(long productID) throws ServerArchipelException;

    /**
     * Same lookup as the one-argument form, with an added export flag passed through.
     */
    public StringBuffer getPDACollection(long productID, boolean export) throws ServerArchipelException;

	@Override
	public long getUnique(EmblemTemplate emblemTemplate) throws ServerArchipelException;

    /**
     * Takes a list of Long indexes and returns one EmblemTemplateDTO list covering all of them in
     * a single call.
     */
    public List<EmblemTemplateDTO> getAllEmblemTemplatesForRA(List<Long> piIndexes) throws ServerArchipelException;
}
