/*
 * Helpers over one connection that the caller owns. Each call prepares a statement, binds its
 * SqlParameters in order, runs it, and closes the statement and any result set, leaving the
 * connection open. A query either hands the whole result set to an extractor or maps it row by
 * row. The three write methods share one update path and return the driver's count of affected
 * rows.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Runs statements on one connection, each with its parameters bound.
 */
@AllArgsConstructor
public class JdbcOperations {
    private final Connection connection;

    public <T> T query(String sql, SqlParameters parameters, ResultSetExtractor<T> extractor) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            parameters.bindTo(statement);
            // The result set closes as soon as the extractor returns, so an extractor must copy
            // what it needs and keep no reference to rs.
            try (ResultSet rs = statement.executeQuery()) {
                return extractor.extractData(rs);
            }
        }
    }

    public <T> List<T> query(String sql, SqlParameters parameters, RowMapper<T> rowMapper) throws SQLException {
        return query(sql, parameters, rs -> {
            List<T> rows = new ArrayList<>();
            while (rs.next()) {
                // The row number is the count of rows already read, so numbering starts at 0, and
                // every mapping starts at column 1.
                rows.add(rowMapper.mapRow(rs, rows.size(), 1));
            }
            return rows;
        });
    }

    /**
     * deleteMany, insertOne and updateMany differ only in name: none checks the returned count, so
     * insertOne on a statement that writes no row returns 0 without failing.
     */
    public int deleteMany(String sql, SqlParameters parameters) throws SQLException {
        return update(sql, parameters);
    }

    public int insertOne(String sql, SqlParameters parameters) throws SQLException {
        return update(sql, parameters);
    }

    public int updateMany(String sql, SqlParameters parameters) throws SQLException {
        return update(sql, parameters);
    }

    private int update(String sql, SqlParameters parameters) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            parameters.bindTo(statement);
            return statement.executeUpdate();
        }
    }
}
