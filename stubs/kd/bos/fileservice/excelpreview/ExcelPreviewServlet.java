// Stand-in for the platform's file service, which hands converted previews to the preview service.
package kd.bos.fileservice.excelpreview;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.excelpreview.ExcelPreviewServiceImpl;
import kd.bos.util.JSONUtils;

public class ExcelPreviewServlet extends HttpServlet {

    private final ExcelPreview excelPreview = new ExcelPreviewServiceImpl();

    // the id comes from the query string, so that a body sent as a form does not swallow it
    private static String id(HttpServletRequest req) {
        for (String parameter : String.valueOf(req.getQueryString()).split("&")) {
            if (parameter.startsWith("id=")) {
                return parameter.substring(3);
            }
        }
        return null;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String json = JSONUtils.toString(excelPreview.preview(id(req), req.getInputStream()));
        resp.setContentType("application/json; charset=utf-8");
        resp.getWriter().write(json);
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        excelPreview.addWartermarkData(id(req), req.getInputStream());
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) {
        excelPreview.remove(id(req));
    }
}
