/*
 * Gives tests a PostgreSQL DataSource for the local mc_test database, re-running schema.sql and
 * emptying the listed tables so each test starts from no rows. The other helpers take that
 * DataSource: update binds positional values to one statement, rows reads a query back as text
 * lines, and addJpd and addProject build on update to insert typical fixture rows. Every helper
 * opens its own connection and closes it before returning.
 */
package org.jalrenor.mc;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import org.jalrenor.mc.jdbc.repositories.JdbcOperations;
import org.jalrenor.mc.jdbc.repositories.SqlParameters;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The test database mc_test, its tables laid from schema.sql.
 */
public final class TestDatabase {
    /**
     * Tests need a PostgreSQL server on the local default port with an mc_test database the mc
     * user can reach.
     */
    public static final String URL = "jdbc:postgresql://localhost:5432/mc_test";

    private TestDatabase() {
    }

    /**
     * mc_test with its tables laid and emptied.
     */
    public static DataSource reset() throws Exception {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(URL);
        dataSource.setUser("mc");
        dataSource.setPassword("mc");
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // The path is relative to the working directory, so tests must run from the project
            // root; the script runs on every reset, so it must succeed when the tables already
            // exist.
            statement.execute(Files.readString(Path.of("src/main/resources/schema.sql")));
            // One TRUNCATE over all tables lets PostgreSQL empty them together, so references
            // between listed tables don't block it; a new table left off this list keeps rows
            // between tests.
            statement.execute("TRUNCATE mc_jpd, mc_jpd_version, mc_jpd_license, mc_jpd_issue, mc_jpd_lifecycle_link, mc_jpd_project, mc_bucket");
        }
        return dataSource;
    }

    public static void update(DataSource dataSource, String sql, Object... values) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            // Values bind to the ? markers in the order given.
            new JdbcOperations(connection).updateMany(sql, SqlParameters.of(values));
        }
    }

    /**
     * Each row of the query as its columns joined by "|".
     */
    public static List<String> rows(DataSource dataSource, String sql) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            // The mapper starts at startCol and appends each later column up to the column count,
            // so jpd_id_ref 1, used 10, allotted 300 gives "1|10|300"; a null in a later column
            // shows as the text null.
            return new JdbcOperations(connection).query(sql, SqlParameters.emptySqlParameters(), (rs, rowNumber, startCol) -> {
                StringBuilder row = new StringBuilder(rs.getString(startCol));
                for (int column = startCol + 1; column <= rs.getMetaData().getColumnCount(); column++) {
                    row.append('|').append(rs.getString(column));
                }
                return row.toString();
            });
        }
    }

    /**
     * The name is "jpd-" plus the id, saas false and legacy 0; one license row goes in per type
     * given, so no types means no license rows.
     */
    public static void addJpd(DataSource dataSource, long id, String url, String version, String... licenseTypes) throws SQLException {
        update(dataSource, "INSERT INTO mc_jpd (jpd_id, jpd_name, url, saas, legacy) VALUES (?, ?, ?, false, 0)", id, "jpd-" + id, url);
        update(dataSource, "INSERT INTO mc_jpd_version (jpd_id_ref, jpd_version) VALUES (?, ?)", id, version);
        for (String licenseType : licenseTypes) {
            update(dataSource, "INSERT INTO mc_jpd_license (jpd_ref, license_type) VALUES (?, ?)", id, licenseType);
        }
    }

    /**
     * The project id is "p" plus the JPD id and last_updated is fixed at 1.
     */
    public static void addProject(DataSource dataSource, long jpdId, int used, int allotted) throws SQLException {
        update(dataSource, "INSERT INTO mc_jpd_project (id, jpd_id_ref, used, allotted, last_updated) VALUES (?, ?, ?, ?, 1)",
                "p" + jpdId, jpdId, used, allotted);
    }
}
