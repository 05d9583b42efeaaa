/*
 * Drives ExcelPreviewServiceImpl end to end: publish zips a page and passes it to preview, and get
 * replays a GET through RequestContextFilter and ExcelPreviewFilter so the page is fetched back by
 * its answered url. Settings are system properties, so each test sets what it needs and
 * clearSettings wipes them afterwards. Stored previews stay in the shared Redis between tests, so
 * tests republish ids such as book rather than rely on an empty store.
 */
package kd.bos.excelpreview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextFilter;
import kd.bos.excelpreview.storage.ExcelPreviewStorageFactory;
import kd.bos.exception.KDException;

/**
 * Runs the service and the filter against the Redis of excelpreview.redis.url.
 */
class ExcelPreviewTest {

    /**
     * The page inside every zip; its empty head lets the watermark test check that a style lands
     * just before </head>.
     */
    private static final String HTML = "<html>\n<head>\n</head>\n<body>Book</body>\n</html>\n";
    /**
     * The JSON bodies the filter writes in place of the page, for a missing preview and for a
     * refused user.
     */
    private static final String FAILED = "{\"description\":\"File preview failed.\",\"status\":\"error\"}";
    private static final String REFUSED = "{\"description\":\"You don't have permission to this file.\",\"status\":\"error\"}";
    /**
     * Every property a test may set; clearing them all after each test keeps one test's settings
     * out of the next, which is why setUp has to put domain.contextUrl back.
     */
    private static final String[] SETTINGS = {"domain.contextUrl", "accountSession", "accountId",
            "fileserver.excelpreview.pathwithaccount", "fileserver.excelpreview.checkMultiPermItemInfos",
            "fileserver.preview.watermark.excel.enable", "permission.bd_sheet", "workflow.pageIds"};

    private final ExcelPreviewServiceImpl service = new ExcelPreviewServiceImpl();

    @BeforeEach
    void setUp() {
        // Most answered urls are built on this base; both emptyIdOrNoDomainUrlFails and
        // clearSettings remove it.
        System.setProperty("domain.contextUrl", "http://localhost:8080/");
        // the README's walk may have left a watermark on book
        ExcelPreviewStorageFactory.getRedisStorage().remove("bookwatermark");
    }

    @AfterEach
    void clearSettings() {
        for (String key : SETTINGS) {
            System.clearProperty(key);
        }
    }

    /**
     * Builds the layout the filter serves from: id.html at the root and its resources under
     * id_files/, each entry holding plain text.
     */
    private static InputStream zip(String id) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the zip's central directory, so the bytes are copied
        // out only after the try block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            String[][] entries = {{id + ".html", HTML}, {id + "_files/stylesheet.css", "td{}"}, {id + "_files/image001.png", "PNG"}};
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    private Map<String, Object> publish(String id, String parameters) throws IOException {
        // The tests expect preview to read appId, fId and pageId from the request's query string,
        // so publish puts them there; publish("book", "&fId=bd_sheet") sets
        // "id=book&fId=bd_sheet".
        RequestContext.get().setQueryString("id=" + id + parameters);
        return service.preview(id, zip(id));
    }

    private String publishedUrl(String id, String parameters) throws IOException {
        return (String) publish(id, parameters).get("url");
    }

    // a GET through the sign-in stand-in and the filter, joined as web.xml joins them
    private static MockHttpServletResponse get(String url, String userId, String queryString) throws Exception {
        // Only the path is kept, so the host in an answered url has no effect; the filter sees
        // /excelpreview/book/book.html.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", URI.create(url).getPath());
        request.setQueryString(queryString);
        // Without the cookie, RequestContextFilter leaves the user at -1, the anonymous user.
        if (userId != null) {
            request.setCookies(new Cookie("userId", userId));
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        // RequestContextFilter must run first so that the user and query string are set before
        // ExcelPreviewFilter checks them.
        new MockFilterChain(new HttpServlet() { }, new RequestContextFilter(), new ExcelPreviewFilter()).doFilter(request, response);
        return response;
    }

    private static String body(String url, String userId) throws Exception {
        return get(url, userId, null).getContentAsString();
    }

    @Test
    void publishAnswersUrlAndStoredId() throws Exception {
        Map<String, Object> result = publish("book", "&pageId=p1");
        assertEquals("success", result.get("status"));
        assertEquals("http://localhost:8080/excelpreview/book/book.html", result.get("url"));
        assertEquals("book", result.get("id"));
        assertEquals("p1", result.get("pageId"));
        // An empty fId and a bare flag still leave the stored id as plain book.
        assertEquals("book", publish("book", "&fId=&flag").get("id"));
    }

    @Test
    void servesHtmlFromAnsweredUrl() throws Exception {
        MockHttpServletResponse response = get(publishedUrl("book", ""), null, null);
        assertEquals("text/html; charset=gb2312", response.getContentType());
        assertEquals(HTML, response.getContentAsString());
    }

    @Test
    void entityPreviewNeedsViewPermission() throws Exception {
        String url = publishedUrl("book", "&fId=bd_sheet");
        // The permission is set after publishing, so it is checked when the page is served; only
        // user 7 is listed, so user 8 is refused.
        System.setProperty("permission.bd_sheet", "7");
        assertEquals(REFUSED, body(url, "8"));
        assertEquals(HTML, body(url, "7"));
    }

    @Test
    void watermarkStandsBeforeHeadClose() throws Exception {
        String url = publishedUrl("marked", "");
        // The bytes PNG encode to base64 UE5H. The pattern looks for them inside a style placed
        // right before </head>, with the body and closing tags unchanged.
        service.addWartermarkData("marked", new ByteArrayInputStream("PNG".getBytes()));
        assertTrue(body(url, null).matches("(?s).*<head>\\s*<style>.*base64,UE5H.*</style>\\s*</head>\\R<body>Book</body>\\R</html>\\R"));
    }

    @Test
    void removedPreviewAnswersFailure() throws Exception {
        String url = publishedUrl("gone", "");
        service.remove("gone");
        // A removed id and one never published both answer the FAILED JSON, not the page.
        assertEquals(FAILED, body(url, null));
        assertEquals(FAILED, body("http://localhost:8080/excelpreview/never/never.html", null));
    }

    @Test
    void storedIdFormsAndAccountPath() throws Exception {
        // With fId present, the stored id joins appId, fId and id with hyphens; appId alone is
        // dropped, so the third call stores plain book.
        assertEquals("fi-bd_sheet-book", publish("book", "&appId=fi&fId=bd_sheet").get("id"));
        assertEquals("bd_sheet-book", publish("book", "&fId=bd_sheet").get("id"));
        assertEquals("book", publish("book", "&appId=fi").get("id"));
        // With account sessions on, the account id becomes a path segment after excelpreview;
        // turning pathwithaccount off removes it again.
        System.setProperty("accountSession", "true");
        System.setProperty("accountId", "acc");
        String url = publishedUrl("book", "");
        assertEquals("http://localhost:8080/excelpreview/acc/book/book.html", url);
        assertEquals(HTML, body(url, null));
        System.setProperty("fileserver.excelpreview.pathwithaccount", "false");
        assertEquals("http://localhost:8080/excelpreview/book/book.html", publishedUrl("book", ""));
    }

    @Test
    void stylesheetByLastThreePartsAndContentTypes() throws Exception {
        publish("book", "");
        // Only the last three path parts pick the resource, so the /x/y prefix is ignored and
        // book/book_files/stylesheet.css is served; the content type follows the file extension.
        MockHttpServletResponse css = get("http://localhost:8080/excelpreview/x/y/book/book_files/stylesheet.css", null, null);
        assertEquals("text/css", css.getContentType());
        assertEquals("td{}", css.getContentAsString());
        assertEquals("image/png", get("http://localhost:8080/excelpreview/book/book_files/image001.png", null, null).getContentType());
    }

    @Test
    void anonymousUserNeedsAnonymousAccess() throws Exception {
        String url = publishedUrl("book", "&fId=bd_sheet");
        assertEquals(REFUSED, body(url, null));
        // Without a cookie the user is anonymous and is refused until the entity's permission
        // lists anonymous.
        System.setProperty("permission.bd_sheet", "anonymous");
        assertEquals(HTML, body(url, null));
    }

    @Test
    void workflowPageAndSettingSkipPermissionCheck() throws Exception {
        String url = publishedUrl("book", "&fId=bd_sheet");
        // Pages listed in workflow.pageIds skip the permission check, even with an extra empty
        // flag parameter, while the unlisted p2 is refused. Setting checkMultiPermItemInfos to
        // false skips the check for every page.
        System.setProperty("workflow.pageIds", "p1");
        assertEquals(HTML, get(url, "8", "pageId=p1").getContentAsString());
        assertEquals(HTML, get(url, "8", "pageId=p1&flag=").getContentAsString());
        assertEquals(REFUSED, get(url, "8", "pageId=p2").getContentAsString());
        System.setProperty("fileserver.excelpreview.checkMultiPermItemInfos", "false");
        assertEquals(HTML, body(url, "8"));
    }

    @Test
    void watermarkSwitchedOffServesPlainPage() throws Exception {
        String url = publishedUrl("marked", "");
        service.addWartermarkData("marked", new ByteArrayInputStream("PNG".getBytes()));
        // The watermark stays stored, yet with the switch off the page comes back exactly as
        // published.
        System.setProperty("fileserver.preview.watermark.excel.enable", "false");
        assertEquals(HTML, body(url, null));
    }

    @Test
    void emptyIdOrNoDomainUrlFails() throws Exception {
        // An empty id answers an error status and remove("") throws KDException; without a domain
        // url even a good id answers error.
        assertEquals("error", publish("", "").get("status"));
        assertThrows(KDException.class, () -> service.remove(""));
        System.clearProperty("domain.contextUrl");
        assertEquals("error", publish("book", "").get("status"));
    }
}
