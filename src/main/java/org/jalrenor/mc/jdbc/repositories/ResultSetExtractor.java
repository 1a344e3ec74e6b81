package org.jalrenor.mc.jdbc.repositories;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads a whole result set into one value.
 */
@FunctionalInterface
public interface ResultSetExtractor<T> {
    /**
     * The result set closes after this returns, so return values, never rs itself.
     */
    T extractData(ResultSet rs) throws SQLException;
}
