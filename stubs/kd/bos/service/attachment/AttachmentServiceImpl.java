// Stand-in for the platform's attachment service: setting workflow.pageIds lists the pages in a workflow.
package kd.bos.service.attachment;

import java.util.Arrays;

public class AttachmentServiceImpl {

    public boolean hasWF(String pageId) {
        return Arrays.asList(System.getProperty("workflow.pageIds", "").split(",")).contains(pageId);
    }
}
