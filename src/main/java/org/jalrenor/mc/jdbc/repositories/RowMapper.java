package org.jalrenor.mc.jdbc.repositories;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the current row of a result set, the row's number counted from 0 and its first column
 * being startCol.
 */
@FunctionalInterface
public interface RowMapper<T> {
    /**
     * Read only the current row; the caller moves the cursor.
     */
    T mapRow(ResultSet rs, int rowNumber, int startCol) throws SQLException;
}
