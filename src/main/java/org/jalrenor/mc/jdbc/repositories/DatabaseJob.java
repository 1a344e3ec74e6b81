package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Work on one connection that gives a value back.
 */
@FunctionalInterface
public interface DatabaseJob<T> {
    /**
     * The runner owns the connection and closes it afterwards; do not keep it.
     */
    T run(Connection connection) throws SQLException;
}
