/*
 * Each test checks Translator's visible effects against the live services: the cache key in Redis
 * database 0, the translator table row, and the newest entry on two notice lists in Redis database
 * 3. The helpers rebuild the expected cache key and notice JSON from the same table, id and
 * language "en" that the translator was built with.
 */
package com.talvetro.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/* Runs against the Redis and MariaDB that .ci/run starts, and the TFS stand-in in stubs/. */
public class TranslatorTest {

    private static final String TABLE = "product";
    private final TranslatorExample connector = new TranslatorExample();
    private final Translator translator = new Translator(connector, "en");
    /**
     * JUnit builds a new instance for each test method, so every test works on its own random id,
     * cache key and row.
     */
    private final String id = UUID.randomUUID().toString();
    private final Map<String, String> info = Collections.singletonMap("title", "Hello " + id);
    /**
     * This is one Redis handle per test, and close() releases it after each test.
     */
    private final Jedis jedis = connector.getJedis();

    @After
    public void close() {
        jedis.close();
    }

    private String key() {
        // For id "abc" the key is "i18n_product_abc_en".
        return "i18n_" + TABLE + "_" + id + "_en";
    }

    /**
     * Notices are compared as whole strings, so this field order and spacing must match the pushed
     * JSON exactly.
     */
    private String notice(String fileKey, String op) {
        return String.format("{\"tableName\":\"%s\",\"id\":\"%s\",\"fileKey\":\"%s\",\"op\":\"%s\",\"language\":\"en\"}",
                TABLE, id, fileKey, op);
    }

    private void assertLastNotice(String expected) {
        // The notice lists live in database 3. Switching back to 0 afterwards keeps later
        // exists/del calls on the cache keys.
        jedis.select(3);
        // Index -1 reads the tail of the list, the most recently appended notice.
        assertEquals(expected, jedis.lindex("search_file_key", -1));
        assertEquals(expected, jedis.lindex("mobile_file_key", -1));
        jedis.select(0);
    }

    private String row() throws Exception {
        Connection conn = connector.getDBConnection();
        try {
            PreparedStatement stmt = conn.prepareStatement("SELECT file_key, status FROM translator WHERE cache_key_name=?");
            stmt.setString(1, key());
            ResultSet rs = stmt.executeQuery();
            // This yields "fileKey status", for example "Tabc 1", or null when no row exists.
            return rs.next() ? rs.getString("file_key") + " " + rs.getInt("status") : null;
        } finally {
            conn.close();
        }
    }

    @Test
    public void saveStoresRowAndPushesInsertNotice() throws Exception {
        String fileKey = translator.save(TABLE, id, info);
        // Status is 1 after save, while the delete test expects 0, so delete keeps the row.
        assertEquals(fileKey + " 1", row());
        assertLastNotice(notice(fileKey, "insert"));
    }

    @Test
    public void loadReturnsWhatWasSaved() {
        translator.save(TABLE, id, info);
        assertEquals(info, translator.load(TABLE, id));
        assertEquals("{\"title\":\"Hello " + id + "\"}", translator.loadString(TABLE, id));
    }

    @Test
    public void loadWithoutCacheReadsTfsAndFillsCache() {
        String fileKey = translator.save(TABLE, id, info);
        // Removing the cache entry forces load to read the stored file and write the cache again.
        jedis.del(key());
        assertEquals(info, translator.load(TABLE, id));
        assertTrue(jedis.exists(key()));
        assertEquals(info, translator.load(TABLE, id));
        jedis.del(key());
        // The stored file lives at tmpdir/tfs/<fileKey>. Once it is gone, load must return null
        // and leave the cache empty.
        assertTrue(new File(System.getProperty("java.io.tmpdir"), "tfs/" + fileKey).delete());
        assertNull(translator.load(TABLE, id));
        assertFalse(jedis.exists(key()));
    }

    @Test
    public void notifySearchPushesUpdateNotice() {
        translator.notifySearch(TABLE, id, "T1", "en");
        assertLastNotice(notice("T1", "update"));
        translator.notifySearch(TABLE, id, null, "en");
        // A null file key shows up in the notice as an empty string.
        assertLastNotice(notice("", "update"));
    }

    @Test
    public void deleteDropsCacheAndRowAndPushesDeleteNotice() throws Exception {
        String fileKey = translator.save(TABLE, id, info);
        translator.delete(TABLE, id);
        assertFalse(jedis.exists(key()));
        assertEquals(fileKey + " 0", row());
        assertLastNotice(notice(fileKey, "delete"));
        assertNull(translator.load(TABLE, id));
    }

    @Test
    public void loadTfsReturnsSavedMap() throws Exception {
        assertEquals(info, translator.loadTfs(translator.save(TABLE, id, info)));
    }

    @Test
    public void loadOfUnknownIdCachesEmptyMap() {
        // The first load of an unknown id returns null, but the second returns an empty map, so
        // the miss itself is cached.
        assertNull(translator.load(TABLE, id));
        assertEquals(new HashMap<String, Object>(), translator.load(TABLE, id));
    }

    @Test
    public void deleteOfUnknownIdPushesNoNotice() {
        jedis.select(3);
        // The list lengths are taken before delete and compared after it, because other tests push
        // onto the same shared lists.
        long search = jedis.llen("search_file_key");
        long mobile = jedis.llen("mobile_file_key");
        translator.delete(TABLE, id);
        assertEquals(search, (long) jedis.llen("search_file_key"));
        assertEquals(mobile, (long) jedis.llen("mobile_file_key"));
    }

    @Test
    public void saveRejectsNullContentAndMissingJedis() {
        // The cast selects the String overload, and null content returns null instead of throwing.
        assertNull(translator.save(TABLE, id, (String) null));
        // The override makes getJedis return null, so save must fail with an NPE carrying the
        // message "jedis is null".
        Translator noRedis = new Translator(new TranslatorExample() {
            public Jedis getJedis() {
                return null;
            }
        }, "en");
        try {
            noRedis.save(TABLE, id, info);
            fail();
        } catch (NullPointerException e) {
            assertEquals("jedis is null", e.getMessage());
        }
    }
}
