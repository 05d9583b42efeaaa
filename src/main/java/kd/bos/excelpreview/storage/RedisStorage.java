/*
 * Keeps each stream whole as one redis value that expires on its own. storage reads the stream
 * fully into memory and writes it with SETEX. getInputStream wraps the stored bytes in a fresh
 * stream, and remove deletes the key. Keys are the id's UTF-8 bytes with nothing added, so equal
 * ids overwrite each other.
 */
package kd.bos.excelpreview.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import redis.clients.jedis.JedisPooled;

/**
 * Keeps streams in redis under an id, each with its own expiry.
 */
public class RedisStorage {

    private final JedisPooled jedis;

    RedisStorage(String url) {
        jedis = new JedisPooled(URI.create(url));
    }

    public void storage(String id, InputStream in, int timeoutSeconds) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int len; (len = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, len);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // SETEX replaces any value and expiry already under the key; redis rejects a timeout of
        // zero or less with an error.
        jedis.setex(key(id), timeoutSeconds, bytes.toByteArray());
    }

    public InputStream getInputStream(String id) {
        byte[] data = jedis.get(key(id));
        // A key that has expired and one never written look the same here, and both end in
        // KDException.
        if (data == null) {
            throw new KDException(BosErrorCode.previewFailed, "nothing stored under id " + id);
        }
        return new ByteArrayInputStream(data);
    }

    public void remove(String id) {
        jedis.del(key(id));
    }

    private static byte[] key(String id) {
        return id.getBytes(StandardCharsets.UTF_8);
    }
}
