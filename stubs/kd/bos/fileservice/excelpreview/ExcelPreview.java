// Stand-in for the platform's file-service interface that the preview service implements.
package kd.bos.fileservice.excelpreview;

import java.io.InputStream;
import java.util.Map;

public interface ExcelPreview {

    Map<String, Object> preview(String id, InputStream in);

    void remove(String id);

    void addWartermarkData(String id, InputStream iconStream);
}
