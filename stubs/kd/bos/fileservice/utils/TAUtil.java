// Stand-in for the platform's tenant and account lookup: settings tenantId and accountId.
package kd.bos.fileservice.utils;

public class TAUtil {

    public static String getTenantId() {
        return System.getProperty("tenantId");
    }

    public static String getAccountId() {
        return System.getProperty("accountId");
    }
}
