/*
 * Stores and reads per-language JSON content, keyed by table name and id, across three stores. TFS
 * holds the content body, a Redis hash caches it, and the SQL table translator maps each cache key
 * to its TFS file key with a status flag. save writes to TFS, caches the content, queues an insert
 * notice on two Redis lists in database 3, then records the row. load reads the cache first and
 * falls back to the table and TFS, and delete clears the cache, queues a delete notice and sets
 * the row inactive. Each public operation borrows resources from the connector and hands Redis and
 * JDBC ones back in a finally block.
 */
package com.talvetro.translate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.common.tfs.DefaultTfsManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

public class Translator {

    Logger errorLogger = Logger.getLogger(Translator.class);
    /**
     * Named logger that receives each insert notice sent by save, written at error level.
     */
    Logger logger = Logger.getLogger("activexAppender");
    public static final String I18N_FILENAME = "filename";
    public static final String I18N_CONTENT = "content";
    private static final String KEY_PREFIX = "i18n_";
    /**
     * Fixed for the instance; it ends every cache key and is sent in insert and delete notices.
     */
    private String language = null;

    TranslateConnector tranConn;

    public Translator(TranslateConnector tranConn, String language) {
        this.tranConn = tranConn;
        this.language = language;
    }

    /**
     * Names of the Redis lists in database 3 that take notices; each notice is pushed to both
     * lists.
     */
    private static String searchMessageKey = "search_file_key";
    private static String mobileMessageKey = "mobile_file_key";

    /**
     * The key is both the Redis hash name and the cache_key_name column value, e.g. table "goods",
     * id "42", language "en" gives "i18n_goods_42_en".
     */
    private String getKey(String TABLE_NAME, String id) {
        return KEY_PREFIX + TABLE_NAME + "_" + id + "_" + language;
    }

    /**
     * Serializes the map with fastjson and stores that text through the string overload.
     */
    public String save(String TABLE_NAME, String id, Map<String, String> info) {
        return save(TABLE_NAME, id, JSONObject.toJSONString(info));
    }

    /**
     * Returns the TFS file name; a null info returns null before any resource is borrowed.
     */
    public String save(String TABLE_NAME, String id, String info) {
        if (info == null) return null;
        String file = null;

        Jedis jedis = innerGetJedis();
        DefaultTfsManager tfsManager = innerGetTfsManager();
        Connection conn = innerGetConnection();
        try {
            // Retries every 200 ms with no limit until TFS returns a file name, so the caller
            // blocks while the store is unavailable.
            while (true) {
                try {
                    file = tfsManager.saveFile(info.getBytes("utf-8"),null,null);
                } catch (UnsupportedEncodingException e1) {
                    errorLogger.error(e1);
                }
                if (file != null) {
                    // The cache write comes before select(3), so content lands in the current
                    // database while notices go to database 3; select(0) afterwards restores the
                    // database before the client is handed back.
                    jedis.hset(getKey(TABLE_NAME, id), I18N_CONTENT, info);
                    jedis.select(3);
                    // Same JSON shape as in notifySearch and delete, differing only in op.
                    String notifyJsonStr = String.format("{\"tableName\":\"%s\",\"id\":\"%s\",\"fileKey\":\"%s\",\"op\":\"%s\",\"language\":\"%s\"}", TABLE_NAME, id, file, "insert", language);
                    jedis.rpush(searchMessageKey.getBytes(), notifyJsonStr.getBytes());
                    jedis.rpush(mobileMessageKey.getBytes(), notifyJsonStr.getBytes());
                    jedis.select(0);
                    logger.error(notifyJsonStr);
                    try {
                        // A failed insert is only logged; the file name is still returned and the
                        // cache and notices stay in place.
                        insert(id, TABLE_NAME, file, getKey(TABLE_NAME, id), conn);
                    } catch (SQLException e) {
                        errorLogger.error(e);
                    }
                    return file;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    errorLogger.error(e);
                }
            }
        } finally {
            // Runs on every exit, including the return from inside the loop.
            tranConn.closeJedis(jedis);
            tranConn.closeConnection(conn);
        }
    }


    /**
     * Returns the parsed content, or null on a miss or error. A cache key holding "{}" parses to
     * an empty map, so the second load of a missing entry yields {} where the first returned null.
     */
    public Map<String, Object> load(String TABLE_NAME, String id) {
        Map<String,Object> info = null;

        String redisKey = getKey(TABLE_NAME, id);
        Jedis jedis =  innerGetJedis();
        Connection conn = null;

        try{
            if (jedis.exists(redisKey)) {
                String jsonStr = jedis.hget(redisKey, I18N_CONTENT);
                info = (Map<String, Object>) JSON.parse(jsonStr);
                return info;
            } else {
                try {
                    // The connection is taken only on a cache miss; on a hit conn stays null when
                    // passed to closeConnection.
                    conn =  innerGetConnection();
                    Map<String, String> result = getCacheInfoByCacheKey(redisKey, conn);
                    if (result != null){
                        String fileKey = result.get("file_key");
                        info = loadTfs(fileKey);
                        // Caches the text form of the parsed object so later hits parse it back; a
                        // failed TFS fetch caches nothing.
                        if (info != null) jedis.hset(redisKey, I18N_CONTENT, info.toString());
                        return info;
                    } else {
                        // No active row: stores "{}" so later loads answer from Redis without a
                        // database query.
                        jedis.hset(redisKey, I18N_CONTENT, "{}");
                    }
                } catch (SQLException e) {
                    errorLogger.error(e);
                } catch (IOException e) {
                    errorLogger.error(e);
                }
            }
            // Also reached after a logged SQL or IO error.
            return null;
        }finally {
            tranConn.closeJedis(jedis);
            tranConn.closeConnection(conn);
        }
    }

    /**
     * Null stays null; otherwise the map is re-serialized, so a cached "{}" comes back as "{}".
     */
    public String loadString(String TABLE_NAME, String id) {
        Map<String, Object> info = load(TABLE_NAME, id);
        if (info == null) {
            return null;
        }
        return JSON.toJSONString(info);
    }

    /**
     * The language parameter here, not the field, goes into the notice; a null fileKey is sent as
     * an empty string.
     */
    public void notifySearch(String TABLE_NAME, String id, String fileKey, String language){
        Jedis jedis =  innerGetJedis();
        try {
            jedis.select(3);
            String notifyJsonStr = String.format("{\"tableName\":\"%s\",\"id\":\"%s\",\"fileKey\":\"%s\",\"op\":\"%s\",\"language\":\"%s\"}", TABLE_NAME, id, fileKey==null?"":fileKey, "update", language);
            jedis.rpush(searchMessageKey.getBytes(), notifyJsonStr.getBytes());
            jedis.rpush(mobileMessageKey.getBytes(), notifyJsonStr.getBytes());
        } finally {
            // jedis is non-null at this point because innerGetJedis throws instead of returning
            // null.
            if (jedis != null ){
                jedis.select(0);
            }
            tranConn.closeJedis(jedis);
        }
    }

    public void delete(String TABLE_NAME, String id) {
        String redisKey = getKey(TABLE_NAME, id);
        if (redisKey == null) {
            return ;
        }
        Jedis jedis =  innerGetJedis();
        Connection conn = innerGetConnection();

        try{
            // Removing the cache first makes the next load query the table; once status is 0 that
            // query finds nothing and load caches "{}".
            jedis.del(redisKey);
            try {
                Map<String, String> result = getCacheInfoByCacheKey(redisKey, conn);
                // Database 3 is selected even when no row matched; the finally block switches back
                // to 0.
                jedis.select(3);
                if (result != null){
                    String notifyJsonStr = String.format("{\"tableName\":\"%s\",\"id\":\"%s\",\"fileKey\":\"%s\",\"op\":\"%s\",\"language\":\"%s\"}", TABLE_NAME, id, result.get("file_key"), "delete", language);
                    jedis.rpush(searchMessageKey.getBytes(), notifyJsonStr.getBytes());
                    jedis.rpush(mobileMessageKey.getBytes(), notifyJsonStr.getBytes());
                }
            } catch (SQLException e) {
                errorLogger.error(e);
            }
            try {
                // Runs even when the lookup failed, marking every row with this cache key
                // inactive.
                update(redisKey, "0", conn);
            } catch (SQLException e) {
                errorLogger.error(e);
            }
        } finally {
            if (jedis != null){
                jedis.select(0);
            }
            tranConn.closeJedis(jedis);
            tranConn.closeConnection(conn);
        }
    }



    /**
     * Only rows with status 1 count; if several match, the loop keeps the last one, and none gives
     * null.
     */
    private Map<String, String> getCacheInfoByCacheKey(String cacheKey, Connection conn) throws SQLException {
        Map<String, String> result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement("SELECT id, table_name, file_key, cache_key_name FROM translator where status=1 and cache_key_name =?");
            stmt.setString(1, cacheKey);
            rs = stmt.executeQuery();

            while (rs.next()) {
                result = new HashMap<String, String>();
                result.put("id", rs.getString("id"));
                result.put("table_name", rs.getString("table_name"));
                result.put("file_key", rs.getString("file_key"));
                result.put("cache_key_name", rs.getString("cache_key_name"));
            }
        } finally {
            // Result set is closed before its statement.
            if (rs != null) {
                rs.close();
            }

            if (stmt != null) {
                stmt.close();
            }
        }
        return result;
    }

    /**
     * REPLACE overwrites any row that clashes on a unique key and always sets status back to 1, so
     * re-saving a deleted entry makes it active again.
     */
    private void insert(String id, String tableName, String fileKey, String cacheKeyName, Connection conn) throws SQLException {
        String sql = "REPLACE INTO translator(id, table_name, file_key, cache_key_name, status) values(?,?,?,?,1)";
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = conn.prepareStatement(sql);
            preparedStatement.setString(1, id);
            preparedStatement.setString(2, tableName);
            preparedStatement.setString(3, fileKey);
            preparedStatement.setString(4, cacheKeyName);
            preparedStatement.executeUpdate();
        }finally{
            if(preparedStatement != null){
                preparedStatement.close();
            }
        }
    }

    /**
     * Status is bound as a string; every row with this cache key is updated.
     */
    private void update(String cacheKeyName, String status, Connection conn) throws SQLException {
        PreparedStatement preparedStatement = null;
        String sql = "UPDATE translator SET status=? WHERE cache_key_name=?";
        try {
            preparedStatement = conn.prepareStatement(sql);
            preparedStatement.setString(1, status);
            preparedStatement.setString(2, cacheKeyName);
            preparedStatement.executeUpdate();
        } finally {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
        }

    }



    /**
     * Reads the whole file into memory, decodes it as UTF-8 and parses it with fastjson; returns
     * null when the fetch reports failure.
     */
    public Map<String,Object> loadTfs(String tfsFileName) throws IOException{
        ByteArrayOutputStream output = new ByteArrayOutputStream () ;
        boolean result = innerGetTfsManager().fetchFile(tfsFileName, null, output);
        if (result) {
            byte [] buffer = output.toByteArray () ;
            return (Map<String, Object>) JSON.parse(new String(buffer, "utf-8"));
        } else {
            return null;
        }
    }



    /* 内部方法 */
    public Jedis innerGetJedis() {
        // Turns a null client from the connector into a NullPointerException with a message, so
        // callers need no null check.
        Jedis jedis =  tranConn.getJedis();
        if(jedis != null){
            return jedis;
        } else {
            throw new NullPointerException("jedis is null");
        }
    }

    public DefaultTfsManager innerGetTfsManager() {
        // Same null-to-exception rule for the TFS manager.
        DefaultTfsManager manager = tranConn.getTfsManager();
        if(manager != null ){
            return manager;
        } else {
            throw new NullPointerException("tfsManager is null");
        }
    }

    public Connection innerGetConnection() {
        // Same null-to-exception rule for the database connection.
        Connection con = tranConn.getDBConnection();
        if(con != null){
            return con;
        } else {
            throw new NullPointerException("connection is null");
        }
    }

}
