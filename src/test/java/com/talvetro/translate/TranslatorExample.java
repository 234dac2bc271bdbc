/*
 * Each get method opens a new handle on every call, taking the Redis host and port and the JDBC
 * URL from system properties with local defaults, and each close method releases what its get
 * method handed out. main reads the job from the first argument and runs it on a Translator whose
 * language is the fourth argument.
 */
package com.talvetro.translate;

import com.taobao.common.tfs.DefaultTfsManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import redis.clients.jedis.Jedis;

/* The caller's side of Translator: plain handles to Redis, TFS and the database, and one job a run. */
public class TranslatorExample implements TranslateConnector {

    public Jedis getJedis() {
        // Integer.getInteger falls back to 6379 when redis.port is unset or is not a decimal
        // number.
        return new Jedis(System.getProperty("redis.host", "localhost"), Integer.getInteger("redis.port", 6379));
    }

    public DefaultTfsManager getTfsManager() {
        return new DefaultTfsManager();
    }

    public Connection getDBConnection() {
        try {
            return DriverManager.getConnection(System.getProperty("jdbc.url",
                    "jdbc:mariadb://localhost:3306/translate?user=translate&password=translate"));
        } catch (SQLException e) {
            // A failed connect becomes an unchecked exception, so callers never receive a null
            // Connection.
            throw new IllegalStateException(e);
        }
    }

    public void closeJedis(Jedis jedis) {
        // The null check lets callers close in a finally block even when getJedis gave back null.
        if (jedis != null) {
            jedis.close();
        }
    }

    public void closeTfsManager(DefaultTfsManager tfsManager) {
        // the TFS stand-in holds nothing open
    }

    public void closeConnection(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        if (args.length < 4) {
            System.err.println("usage: <save|load|notify|delete> <table> <id> <language> [json or fileKey]");
            System.exit(1);
        }
        // The language passed here is args[3], the same value main later hands to notifySearch.
        Translator translator = new Translator(new TranslatorExample(), args[3]);
        // The optional fifth argument is JSON for save and a file key for notify. For example,
        // "save product 42 en" with no fifth argument passes null, and save then prints null.
        String extra = args.length > 4 ? args[4] : null;
        if (args[0].equals("save")) {
            System.out.println(translator.save(args[1], args[2], extra));
        } else if (args[0].equals("load")) {
            System.out.println(translator.loadString(args[1], args[2]));
        } else if (args[0].equals("notify")) {
            translator.notifySearch(args[1], args[2], extra, args[3]);
        } else if (args[0].equals("delete")) {
            translator.delete(args[1], args[2]);
        } else {
            System.err.println("unknown job: " + args[0]);
            System.exit(1);
        }
    }
}
