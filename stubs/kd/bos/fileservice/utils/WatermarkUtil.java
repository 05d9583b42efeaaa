// Stand-in for the platform's watermark markup: lays the image over the page as a base64 background.
package kd.bos.fileservice.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

public class WatermarkUtil {

    public static String iconHtmlStr(InputStream image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int len; (len = image.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, len);
        }
        if (bytes.size() == 0) {
            return "";
        }
        return "<style>body{background-image:url(data:image/png;base64,"
                + Base64.getEncoder().encodeToString(bytes.toByteArray()) + ");background-repeat:repeat;}</style>";
    }
}
