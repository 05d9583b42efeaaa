// Stand-in for the platform's file-service settings.
package kd.bos.fileservice.config;

import kd.bos.util.ConfigurationUtil;

public enum FileServiceConfig {
    PREVIEW_WATERMARK_EXCEL_ENABLE("fileserver.preview.watermark.excel.enable", true);

    private final String key;
    private final boolean defaultValue;

    FileServiceConfig(String key, boolean defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public boolean getBoolean() {
        return ConfigurationUtil.getBoolean(key, defaultValue);
    }
}
