package obvatia.bl.ors;

import obvatia.bl.GenericService;

import org.springframework.stereotype.Service;

/**
 * Service of the OR (operating room) pack module, held by every manager as orsService. The OR
 * objects (carts, cleanroom batches, sterilizers, OR packs) are loaded and stored through the
 * generic operations of {@link GenericService}.
 */
@Service
public class OrsService extends GenericService {

}
