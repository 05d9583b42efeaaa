// Stand-in for the platform's permission service: setting permission.<entityNum> lists the permitted user ids,
// and "anonymous" where anonymous users may view.
package kd.bos.servicehelper.permission;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PermissionServiceHelper {

    private static List<String> permitted(String entityNum) {
        return Arrays.asList(System.getProperty("permission." + entityNum, "").split(","));
    }

    public static Map<String, Boolean> checkMultiPermItemInfos(long userId, String entityNum, Set<String> items) {
        Map<String, Boolean> result = new HashMap<>();
        boolean allowed = permitted(entityNum).contains(String.valueOf(userId));
        for (String item : items) {
            result.put(item, allowed);
        }
        return result;
    }

    public static boolean isAnonymousUserAccess(String entityNum) {
        return permitted(entityNum).contains("anonymous");
    }
}
