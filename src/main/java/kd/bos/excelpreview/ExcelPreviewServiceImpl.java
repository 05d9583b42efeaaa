/*
 * Stores converted Excel previews in redis under an id that encodes the entity, so that
 * ExcelPreviewFilter can later check permissions and serve them. preview builds that id from the
 * given id and the appId and fId request parameters, stores the stream, and returns the URL, the
 * id and the pageId. The returned id is the key that remove deletes and that addWartermarkData
 * extends with the watermark suffix for the filter to read when it serves HTML.
 */
package kd.bos.excelpreview;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.excelpreview.storage.ExcelPreviewStorageFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.excelpreview.ExcelPreview;
import kd.bos.fileservice.utils.TAUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SessionKeys;
import kd.bos.url.UrlService;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

/**
 * Stores a converted Excel preview in redis and returns the url under which the preview filter serves it.
 */
public class ExcelPreviewServiceImpl implements ExcelPreview {
	
	private static final String STATUS = "status";
    /**
     * Expiry passed to every storage call in this class, 2 * 60 * 60 = 7200.
     */
    private static final int TIMEOUT = 2 * 60 * 60;
    /**
     * Must match the root that the filter looks for in request URLs.
     */
    private static final String EXCELPREVIEWROOTPATH = "/excelpreview/";
    private static final String WATERMARK = "watermark";
	
	private static final Log logger = LogFactory.getLog(ExcelPreviewServiceImpl.class);
	
	
	@Override
	public Map<String, Object> preview(String id, InputStream in) {
		Map<String, Object> result = new HashMap<>();
		String basePath = UrlService.getDomainContextUrl();
		// A missing id or domain URL returns an error map without storing anything.
		if (StringUtils.isEmpty(id) || StringUtils.isEmpty(basePath)) {
			result.put(STATUS, "error");
            result.put("description", "param can not be null! id=" + id + ", basePath=" + basePath);
        } else {
        	try {
        		// The trailing slash is dropped so that joining with the root path does not double
        		// it.
        		if (basePath.endsWith("/")) {
                    basePath = basePath.substring(0, basePath.length() - 1);
                }
        		// Parsed the same way as in the filter; a null query string throws and is reported
        		// through the error map.
        		String queryString = RequestContext.get().getQueryString();
        		String[] parameters = queryString.split("&");
        		Map<String, String> parameterMap = new HashMap<>(4);
        		for (String parameter : parameters) {
        			String[] part = parameter.split("=");
        			parameterMap.put(part[0], part.length > 1 ? part[1] : "");
                }
        		String appId = parameterMap.get("appId");
        		String fId = parameterMap.get("fId");
                String pageId = parameterMap.get("pageId");
        		
        		// storage id is appId-fId-id, fId-id or id, depending on the parameters present
        		StringBuilder sb = new StringBuilder(32);
				// Example: appId=a, fId=bill, id=123 gives a-bill-123, and the filter takes bill,
				// the middle part, as the entity to check; an appId without fId gives just 123,
				// which has one part and is not permission-checked.
				if (StringUtils.isNotEmpty(appId)  && StringUtils.isNotEmpty(fId)) {
					sb.append(appId).append("-").append(fId).append("-").append(id);
				} else if(StringUtils.isNotEmpty(fId)) {
					sb.append(fId).append("-").append(id);
				} else {
					sb.append(id);
				}
				String authId = sb.toString();

        		// The stream is stored before the URL is built; the filter later reads it back as
        		// a zip under this same key.
        		ExcelPreviewStorageFactory.getRedisStorage().storage(authId,in,TIMEOUT);
        		// The URL points at the entry id.html inside the stored zip.
        		String fileName = id+".html";
				String filePath;
				// account sessions get the account id in the path unless disabled by configuration
				if (SessionKeys.isAccountSession(TAUtil.getTenantId()) && ConfigurationUtil.getBoolean("fileserver.excelpreview.pathwithaccount", true)) {
					String accountId = TAUtil.getAccountId();
					// Example: account 99 and authId bill-123 give basePath followed by
					// /excelpreview/99/bill-123/123.html.
					filePath = basePath + EXCELPREVIEWROOTPATH + accountId + "/" + authId + "/" + fileName;
				} else {
					filePath = basePath + EXCELPREVIEWROOTPATH + authId + "/" + fileName;
				}
				result.put("url", filePath);
				result.put(STATUS, "success");
				// Callers must pass this storage key, not the original id, to remove and
				// addWartermarkData for their keys to match what the filter reads.
				result.put("id", authId);
				result.put("pageId", pageId);
            } catch (Exception e) {
				result.put(STATUS, "error");
            	// Any exception becomes an error map carrying the full stack trace text instead of
            	// propagating.
            	result.put("description", ExceptionUtils.getExceptionStackTraceMessage(e));
			}
        }
		return result;
	}


	@Override
	public void remove(String id) {
		// Unlike preview, an empty id throws instead of returning an error map.
		if (StringUtils.isEmpty(id)) {
			throw new KDException(BosErrorCode.previewFailed ,
					new Object[] {"param(id) can not be null!+ id="+id});
        }
        ExcelPreviewStorageFactory.getRedisStorage().remove(id);		
	}


	@Override
	public void addWartermarkData(String id, InputStream iconStream) {
		// A null icon is ignored, so the filter finds no watermark for that id and serves the page
		// unchanged.
		if(iconStream!=null) {
			ExcelPreviewStorageFactory.getRedisStorage().storage(id + WATERMARK,iconStream,TIMEOUT);
		}
			
		
	}

	
}
