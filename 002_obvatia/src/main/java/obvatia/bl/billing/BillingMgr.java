package obvatia.bl.billing;

import obvatia.bl.GenericManager;
import obvatia.dal.AbsTransactional;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Billing manager: the billing calls of the client screens and of the web services, served by
 * the generic operations on the persistence delegates of the billing objects.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {
}
