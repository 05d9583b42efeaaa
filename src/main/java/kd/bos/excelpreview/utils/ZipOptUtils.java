/*
 * Walks a zip stream entry by entry for an exact, case-sensitive name such as
 * book_files/stylesheet.css. It returns the ZipInputStream itself, positioned so that reads give
 * only that entry's bytes.
 */
package kd.bos.excelpreview.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipOptUtils {

    /**
     * Answers the stream of the zip entry named filePath, or null when the zip has none.
     */
    public static InputStream getInputStreamByFilePath(InputStream zip, Charset nameCharset, String filePath) throws IOException {
        ZipInputStream zipInputStream = new ZipInputStream(zip, nameCharset);
        for (ZipEntry entry; (entry = zipInputStream.getNextEntry()) != null; ) {
            if (entry.getName().equals(filePath)) {
                // Closing the returned stream also closes the zip passed in.
                return zipInputStream;
            }
        }
        return null;
    }
}
