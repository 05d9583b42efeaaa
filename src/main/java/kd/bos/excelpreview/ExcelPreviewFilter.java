/*
 * Serves the pieces of a stored Excel preview over HTTP for any request URL that contains the
 * preview root path. It derives a storage id and a zip entry name from the URL, and may check the
 * caller's view permission on the entity encoded in the id. It then reads the zipped preview for
 * that id from redis storage and streams the named entry back, with a content type chosen by
 * extension. HTML entries get watermark markup spliced in when an icon was stored under the id
 * plus the watermark suffix and the feature is enabled. Failures are answered with a JSON error
 * body, and the redis streams opened here are closed in the finally block.
 */
package kd.bos.excelpreview;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.excelpreview.storage.ExcelPreviewStorageFactory;
import kd.bos.excelpreview.utils.ZipOptUtils;
import kd.bos.exception.KDException;
import kd.bos.fileservice.config.FileServiceConfig;
import kd.bos.fileservice.utils.TAUtil;
import kd.bos.fileservice.utils.WatermarkUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class ExcelPreviewFilter implements Filter {
	
    /**
     * Path segment that marks preview requests; the service builds its URLs under the same
     * segment.
     */
    private static final String EXCEL_PREVIEW_ROOT_PATH = "/excelpreview/";
    /**
     * Suffix appended to a storage id to form the key of its watermark icon, matching the key
     * written by addWartermarkData.
     */
    private static final String WATERMARK = "watermark";
    
    private static final Log log = LogFactory.getLog(ExcelPreviewFilter.class);
    
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse rep = (HttpServletResponse) response;
        String url = req.getRequestURL().toString();
        // Only URLs containing the preview root are handled; for any other URL this method does
        // nothing.
        if (StringUtils.isNotEmpty(url) && url.contains(EXCEL_PREVIEW_ROOT_PATH)) {
            String contentTypeStr = "";
            InputStream redisCache = null;
            InputStream iconInputStream = null;
            try {
                String[] urlParts;
                // Stylesheet URLs are rebuilt from their last three path segments into the
                // id/entry form used below, e.g. .../excelpreview/a-b-c/sub/stylesheet.css gives
                // a-b-c/sub/stylesheet.css, so the id is a-b-c and the entry is
                // sub/stylesheet.css.
                if (url.contains("stylesheet.css")) {
                    String[] split = url.split("/");
                    int length = split.length;
                    String styleSheetPath = split[length - 3] + "/" + split[length - 2] + "/" + split[length - 1];
                    urlParts = new String[] {"", styleSheetPath};
                } else if (url.contains(EXCEL_PREVIEW_ROOT_PATH + TAUtil.getAccountId() + "/")){
                    urlParts = url.split(EXCEL_PREVIEW_ROOT_PATH + TAUtil.getAccountId() + "/");
                } else {
                    urlParts = url.split(EXCEL_PREVIEW_ROOT_PATH);
                }

                // With nothing after the root there is nothing to serve, and no response is
                // written.
                if (urlParts.length > 1) {
                    String previewPath = urlParts[1];
                    // The id runs up to the first slash and the rest is the zip entry path, e.g.
                    // bill-123/123.html gives id bill-123 and entry 123.html; with no slash
                    // firstIndex is -1, substring(0, -1) throws and the JSON error is returned.
                    int firstIndex = previewPath.indexOf('/');
                    String fileName = previewPath.substring(firstIndex + 1);
                    // Everything from the first ampersand on is dropped before the entry name is
                    // used for the zip lookup.
                    if (fileName.contains("&")) {
                        fileName = fileName.substring(0, fileName.indexOf('&'));
                    }
                    String id = previewPath.substring(0, firstIndex);
                    String[] part = id.split("-");
                    // ids of the form [appId-]entityNum-id carry the entity to check permissions against
                    if(part.length > 1 && !fileName.endsWith(".css")) {
                        String entityNum = "";
                        // Two parts (fId-id) take the first as entity, three (appId-fId-id) take
                        // the middle; with more parts entityNum stays empty.
                        if(part.length == 2) {
                            entityNum = part[0];
                        } else if (part.length == 3) {
                            entityNum = part[1];
                        }
                        // A user id of -1 is treated below as anonymous access.
                        long currUserId = RequestContext.get().getCurrUserId();
                        // a page taking part in a workflow (by pageId) skips the permission check
                        boolean hasWF = false;
                        try {
                            // Query pairs are split on '=': a name without a value maps to the
                            // empty string, and a later duplicate name overwrites an earlier one.
                            String queryString = RequestContext.get().getQueryString();
                            String[] parameters = queryString.split("&");
                            Map<String, String> parameterMap = new HashMap<String, String>(4);
                            for (String parameter : parameters) {
                                String[] split = parameter.split("=");
                                parameterMap.put(split[0], split.length > 1 ? split[1] : "");
                            }
                            String pageId = parameterMap.get("pageId");
                            if (StringUtils.isNotEmpty(pageId)) {
                                // The attachment service is reached by reflection; any failure
                                // here, including a missing class or a null query string, is only
                                // logged and leaves hasWF false, which keeps the permission check
                                // on.
                                Class<?> attachmentServiceImplClass = Class.forName("kd.bos.service.attachment.AttachmentServiceImpl");
                                Constructor<?> constructor = attachmentServiceImplClass.getConstructor();
                                Object attachmentServiceImpl = constructor.newInstance();
                                Method hasWFMethod = attachmentServiceImplClass.getMethod("hasWF", String.class);
                                hasWF = (boolean) hasWFMethod.invoke(attachmentServiceImpl, pageId);
                                log.info(fileName + " hasWF : " + hasWF);
                            }
                        } catch (Exception e) {
                            log.warn("hasWF invoke error: " + e.getMessage());
                        }
                        // The check runs unless the workflow lookup returned true or the
                        // tenant-level setting, defaulting to true, turns it off.
                        if (!hasWF && ConfigurationUtil.getBoolean("fileserver.excelpreview.checkMultiPermItemInfos", true, TAUtil.getTenantId())) {
                            Set<String> permSet = new HashSet<>();
                            // The map returned by checkMultiPermItemInfos is keyed by the
                            // requested item, so the same constant reads the answer back below.
                            String permItem = "2NJ5VA7D2ONF";
                            permSet.add(permItem);

                            // Permission methods are looked up by reflection and invoked
                            // statically with a null target; if the class or a method is absent,
                            // the exception reaches the outer catch and the JSON error is returned
                            // instead of content.
                            Class<?> aClass = Class.forName("kd.bos.servicehelper.permission.PermissionServiceHelper");
                            Method hasViewPermissionMethod = aClass.getMethod("checkMultiPermItemInfos", long.class, String.class, Set.class);

                            boolean hasPermission;
                            Method isAnonymousUserAccess = aClass.getMethod("isAnonymousUserAccess", String.class);
                            if (currUserId == -1) {
                                hasPermission = (boolean) isAnonymousUserAccess.invoke(null, entityNum);
                            } else {
                                Map<String, Boolean> permMap = (Map<String, Boolean>) hasViewPermissionMethod.invoke(null, currUserId, entityNum, permSet);
                                hasPermission = permMap.get(permItem);
                            }
                            // A denied request gets a JSON error body and returns before any
                            // preview data is read.
                            if (!hasPermission) {
                                contentTypeStr = "application/json; charset=utf-8";
                                Map<String, Object> result = new HashMap<>();
                                result.put("status", "error");
                                result.put("description", "You don't have permission to this file.");
                                writeResponse(rep, contentTypeStr, new ByteArrayInputStream(JSONUtils.toString(result).getBytes()));
                                return;
                            }
                        }
                    }
                    // Extensions not listed leave the content type as the empty string.
                    if (fileName.endsWith(".js")) {
                        contentTypeStr = "text/javascript";
                    } else if (fileName.endsWith(".css")) {
                        contentTypeStr = "text/css";
                    } else if (fileName.endsWith(".html")) {
                        contentTypeStr = "text/html; charset=gb2312";
                    } else if (fileName.endsWith(".htm")) {
                        contentTypeStr = "text/html; charset=gb2312";
                    } else if (fileName.endsWith(".png")) {
                        contentTypeStr = "image/png";
                    }
                    // the zipped preview is kept in redis; pick the requested entry out of it
                    redisCache = ExcelPreviewStorageFactory.getRedisStorage().getInputStream(id);
                    // The entry is found by its path inside the zip, with entry names read as
                    // UTF-8; redisCache is kept so the finally block can close it.
                    InputStream fileInputStream = ZipOptUtils.getInputStreamByFilePath(redisCache, Charset.forName("utf-8"),fileName);
                    if(fileName.endsWith(".html") || fileName.endsWith(".htm")){
                    	// watermark
                    	try {
                        	 // A missing watermark surfaces as a KDException and only leaves this
                        	 // response without a watermark.
                        	 iconInputStream = ExcelPreviewStorageFactory.getRedisStorage().getInputStream(id + WATERMARK);
                        } catch (KDException e) {
                            log.warn("this time do not print watermark",e);
                        }
	                   	// Watermarking needs both a stored icon and the global switch; an empty
	                   	// icon string falls through to the plain copy below.
	                   	if(iconInputStream !=null && FileServiceConfig.PREVIEW_WATERMARK_EXCEL_ENABLE.getBoolean()) {
	                   		String iconStr = WatermarkUtil.iconHtmlStr(iconInputStream);
	                   		if(StringUtils.isNotEmpty(iconStr)) {
	                   			writeResponse(rep, contentTypeStr, fileInputStream,iconStr);
	                   			return;
	                   		}
	    			    }
                  	}
                    writeResponse(rep, contentTypeStr, fileInputStream );
                }
            } catch (Exception e) {
                // Any failure in parsing, permission lookup or reading is answered with the
                // generic JSON message; the details go only to the log.
                log.error("File preview failed.", e);
                contentTypeStr = "application/json; charset=utf-8";
                Map<String, Object> result = new HashMap<>();
                result.put("status", "error");
                result.put("description", "File preview failed.");
                writeResponse(rep, contentTypeStr, new ByteArrayInputStream(JSONUtils.toString(result).getBytes()));
            }finally {
                if (redisCache != null) {
                    redisCache.close();
                }
                if(iconInputStream != null) {
                    iconInputStream.close();
                }
            }
        }

    }

	/**
	 * Copies the stream to the response in 8 KB chunks under the given content type, then closes
	 * both streams. A null stream writes nothing, not even the header; copy errors are logged and
	 * not rethrown.
	 */
	private void writeResponse(HttpServletResponse rep, String contentTypeStr, InputStream inputStream)
			throws IOException {
		ServletOutputStream stream = null;
		try {
		    if (inputStream != null) {
		        rep.setHeader("Content-Type", contentTypeStr);
		        stream = rep.getOutputStream();
		        byte[] buffer = new byte[8192];
		        int len = 0;
		        // read returns -1 at end of stream, which ends the loop; a 0-length read ends it
		        // too.
		        while ((len = inputStream.read(buffer)) > 0) {
		            stream.write(buffer, 0, len);
		        }
		    }
		} catch (Exception e) {
		    log.error(e);
		}finally {
		    if (inputStream != null) {
		        inputStream.close();
		    }
		    if(stream !=null) {
		        stream.close();
		    }
		}
	}
	
	 /**
	  * Copies an HTML stream line by line, decoding and re-encoding as GBK, and puts iconStr on
	  * its own line before the first line whose trimmed text is exactly </head>. Lines are
	  * rejoined with the platform line separator, and a closing head tag sharing a line with other
	  * markup is not matched, so that page goes out without the watermark.
	  */
	 private void writeResponse(HttpServletResponse rep, String contentTypeStr, InputStream inputStream,String iconStr) throws IOException {
		ServletOutputStream stream = null;
		try {
			if (inputStream != null) {
				rep.setHeader("Content-Type", contentTypeStr);
				stream = rep.getOutputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("GBK")));
				String line;
				boolean added = false;
				while ((line = reader.readLine()) != null) {
					// insert the watermark markup right before the first closing head tag
					if(!added&&"</head>".equals(line.trim())) {
	                    added = true;
	                    line = new StringBuilder().append(System.getProperty("line.separator")).append(iconStr)
	                            .append(System.getProperty("line.separator")).append("</head>").toString();
	                 }
	                 stream.write((line + System.getProperty("line.separator")).getBytes(Charset.forName("GBK")));
	            }
			}
		} catch (Exception e) {
		    log.error(e);
		}finally {
		    if (inputStream != null) {
		        inputStream.close();
		    }
		    if(stream !=null) {
		        stream.close();
		    }
		}
	 }
	 	
}
