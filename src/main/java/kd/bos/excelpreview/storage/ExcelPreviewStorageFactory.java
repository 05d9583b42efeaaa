/*
 * Builds one RedisStorage at class load from excelpreview.redis.url, or a local default, and
 * returns that same instance to every caller; later changes to the property are never read.
 */
package kd.bos.excelpreview.storage;

/**
 * Hands out the one storage the previews are kept in.
 */
public class ExcelPreviewStorageFactory {

    private static final RedisStorage REDIS_STORAGE =
            new RedisStorage(System.getProperty("excelpreview.redis.url", "redis://localhost:6379"));

    public static RedisStorage getRedisStorage() {
        return REDIS_STORAGE;
    }
}
