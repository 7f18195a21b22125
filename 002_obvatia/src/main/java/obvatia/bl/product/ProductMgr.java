package obvatia.bl.product;

import obvatia.bl.GenericManager;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.product.IPDQualityTestType;
import obvatia.dal.product.IPDQualityTestTypePerBU;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.DependencyInjector;

import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Product manager: the product calls of the client screens. The work is done by the product
 * service and the persistence delegates of the product objects.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ProductMgr extends GenericManager implements IProductMgr {

	/**
	 * Transient, so these delegates are left out if the manager is serialized.
	 */
	private transient IPDQualityTestType pdQualityTestType;
	private transient IPDQualityTestTypePerBU pdQualityTestTypePerBU;

	/**
	 * Raw ArrayList, so the element type is not checked at compile time.
	 */
	public @Override ArrayList loadAllActiveQualityTestTypesAvailable() throws ServerArchipelException {
		return pdQualityTestType.loadAllActiveQualityTestTypesAvailable();
	}

	public @Override QualityTestType getDefaultQualityTestType() throws ServerArchipelException {
		// the default of the session's business unit, else a default type linked to no business unit
		return pdQualityTestTypePerBU.getDefaultQualityTestType();
	}

	/**
	 * Runs the supplier catalogue import in the session of the call; the import commits line by
	 * line on the call's transaction.
	 */
	public @Override void importSupplierCatalog(CallbackObject pl, long supplierID, int importFormat, String fileName, Date startDate,
			ArrayList linesFile) throws ServerArchipelException {
		// A new importer for each call, so no state carries from one import into the next. It is
		// not taken from the container, which is why it is injected by hand below.
		ImportSupplierCatalog catalogImport = new ImportSupplierCatalog();
		// Injection comes first, so the importer is wired before initialize runs.
		DependencyInjector.injectDependencies(catalogImport);
		// The session is read here, on the calling thread, and handed to the importer.
		catalogImport.initialize(pl, supplierID, importFormat, fileName, startDate, linesFile, AppServer.getCurrentSession());
	}
}
