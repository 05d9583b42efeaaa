// Stand-in for the platform's session keys: setting accountSession.
package kd.bos.session;

import kd.bos.util.ConfigurationUtil;

public class SessionKeys {

    public static boolean isAccountSession(String tenantId) {
        return ConfigurationUtil.getBoolean("accountSession", false);
    }
}
