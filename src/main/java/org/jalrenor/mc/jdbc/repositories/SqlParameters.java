/*
 * Holds the positional values and binds each by setObject, so the driver chooses the SQL type from
 * the Java value.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * The values bound, in order, to a statement's "?" placeholders.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SqlParameters {
    private final Object[] values;

    public static SqlParameters emptySqlParameters() {
        return new SqlParameters(new Object[0]);
    }

    public static SqlParameters of(Object... values) {
        return new SqlParameters(values);
    }

    void bindTo(PreparedStatement statement) throws SQLException {
        // JDBC counts parameters from 1; of(4, "COLD") binds 4 to the first "?" and "COLD" to the
        // second.
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
    }
}
