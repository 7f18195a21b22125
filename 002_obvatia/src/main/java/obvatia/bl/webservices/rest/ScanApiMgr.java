/*
 * Transactional REST entry point for scan data that turns a long date into java.sql.Date and hands
 * the lost-and-found lookup to a ScanApiProcessing bean.
 */
package obvatia.bl.webservices.rest;

import obvatia.bl.Main;
import obvatia.dal.AbsTransactional;
import obvatia.dto.rest.LostAndFoundDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanApiMgr extends RestApiMgr implements IScanApiMgr {

	@Override
	public List<LostAndFoundDTO> getLostAndFoundInfo(long date) throws ServerArchipelException {
		// The conversion happens here, so the processing bean only ever receives a java.sql.Date;
		// the bean is fetched from Main on each call.
		Date sqlDate = ABSUtil.fromLongToDate(date);	
		return Main.getBean(ScanApiProcessing.class).getLostAndFoundInfo(sqlDate);
	}
}
