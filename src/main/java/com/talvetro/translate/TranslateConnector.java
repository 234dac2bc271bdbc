/*
 * Declares how a translator gets and gives back its three resources: a Redis client, a TFS file
 * manager and a JDBC connection, each getter paired with a close method.
 */
package com.talvetro.translate;

import com.taobao.common.tfs.DefaultTfsManager;

import java.sql.Connection;

import redis.clients.jedis.Jedis;

public interface TranslateConnector {
    Jedis getJedis();
    DefaultTfsManager getTfsManager();
    Connection getDBConnection();
    void closeJedis(Jedis jedis);
    void closeTfsManager(DefaultTfsManager tfsManager);
    void closeConnection(Connection conn);
}
