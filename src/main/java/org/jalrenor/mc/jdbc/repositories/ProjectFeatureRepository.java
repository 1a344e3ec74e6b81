/*
 * Reads and writes per-JPD project usage counts in the mc_jpd_project table, running each read and
 * each transactional write through a DatabaseJobRunner. Reads join several JPD tables, so one JPD
 * can span many rows (one per license type, issue or lifecycle link). Result-set extractors keyed
 * by JpdId fold those rows into one result each, and the highest-priority license type is then
 * picked. Writes either replace the whole table, delete rows by JPD id or restamp every
 * last_updated value. The extra allotted project count is summed from encrypted bucket quantities.
 */
package org.jalrenor.mc.jdbc.repositories;

import jakarta.inject.Inject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.intellij.lang.annotations.Language;
import org.jalrenor.mc.clients.InvalidJpdBaseUrlException;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.lifecycle.LifecycleLinkResult;
import org.jalrenor.mc.common.util.CollectionUtils;
import org.jalrenor.mc.common.util.VersionUtils;
import org.jalrenor.mc.license.LicenseType;
import org.jalrenor.mc.license.util.LicenseValidationUtils;
import org.jalrenor.mc.projects.ProjectResourceRepository;
import org.jalrenor.mc.projects.ProjectUsageSummary;
import org.jalrenor.mc.projects.ProjectUsageSummary.JpdProjectUsageSummary;
import org.jalrenor.mc.projects.redistribute.Jpd;
import org.jalrenor.mc.projects.redistribute.RedistributeProjectsRepository;
import org.jalrenor.primitives.JpdId;
import org.jalrenor.primitives.Version;

/**
 * The package-private all-args constructor lets the job runner be supplied; the injected public
 * constructor creates its own.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ProjectFeatureRepository implements RedistributeProjectsRepository, ProjectResourceRepository {
    /**
     * getJpds drops any JPD whose version is not at least this one.
     */
    private static final Version MINIMUM_PROJECTS_VERSION = new Version("7.17.0");
    private static final String TABLE_NAME = "mc_jpd_project";
    /**
     * Has no WHERE clause, so used alone it empties the table; deleteJpds appends an IN filter to
     * it.
     */
    @Language("SQL")
    private static final String DELETE_QUERY = "DELETE FROM " + TABLE_NAME;

    private final DataSource dataSource;
    private final Clock clock;
    private final DatabaseJobRunner databaseJobRunner;


    @Inject
    public ProjectFeatureRepository(DataSource dataSource, Clock clock) {
        this(dataSource, clock, new DatabaseJobRunner());
    }

    @Override
    public List<Jpd> getJpds() {
        return databaseJobRunner.runJob(dataSource, connection -> {
            // The LEFT JOIN on mc_jpd_project keeps JPDs that have no project row, while the INNER
            // JOINs drop JPDs lacking a version row or a license row. The issue and lifecycle-link
            // joins can repeat a JPD across rows, which the extractor merges.
            String query = "SELECT j.jpd_id, j.url, j.saas, jv.jpd_version, jl.license_type, jp.used, jp.allotted, "
                    + "jp.last_updated, issue.issue_type, link.storage_type FROM mc_jpd j LEFT JOIN mc_jpd_project jp "
                    + "ON j.jpd_id = jp.jpd_id_ref INNER JOIN mc_jpd_version jv ON j.jpd_id = jv.jpd_id_ref "
                    + "INNER JOIN (SELECT DISTINCT temp.jpd_ref, temp.license_type from mc_jpd_license temp) jl "
                    + "ON j.jpd_id = jl.jpd_ref LEFT JOIN mc_jpd_issue issue ON j.jpd_id = issue.jpd_id_ref "
                    + "LEFT JOIN mc_jpd_lifecycle_link link ON j.jpd_id = link.jpd_id_ref WHERE j.legacy = 0 ";

            JdbcOperations operations = new JdbcOperations(connection);
            List<Jpd> jpds = operations.query(query, SqlParameters.emptySqlParameters(), new JpdProjectResultSetExtractor());
            // The version filter runs in Java after extraction, not in SQL.
            return jpds.stream()
                    .filter(jpd -> hasMinProjectVersion(jpd.getVersion()))
                    .collect(Collectors.toList());
        });
    }

    @Override
    public void deleteJpds(List<JpdId> jpds) {
        // Returning early also avoids building an empty "IN ()" clause.
        if (CollectionUtils.isNullOrEmpty(jpds)) {
            return;
        }
        // Produces one placeholder per id; three ids give "?,?,?", bound in the same order as the
        // keys below.
        String placeholders = jpds.stream().map(jpd -> "?").collect(Collectors.joining(","));
        String delete = DELETE_QUERY + " WHERE jpd_id_ref IN (%s)";
        databaseJobRunner.runJobInTransaction(dataSource, DatabaseWriteJob.builder()
                .name("Delete projects for JPDs")
                .main(connection -> {
                   JdbcOperations operations = new JdbcOperations(connection);
                   operations.deleteMany(String.format(delete, placeholders), SqlParameters.of(jpds.stream().map(JpdId::getKey).toArray()));
                })
                .failureHandler(DatabaseWriteJob.FailureHandler.IGNORE_SAFELY)
                .build());
    }

    @Override
    public void updateJpds(List<JpdProject> jpds) {
        final String insertQuery = "INSERT INTO mc_jpd_project (id, jpd_id_ref, used, allotted, last_updated) VALUES (?, ?, ?, ?, ?)";
        // Taken once, so every row inserted in this call shares one timestamp, which
        // getProjectUsageSummary relies on when it reads the date from any single row.
        final long now = clock.millis();

        databaseJobRunner.runJobInTransaction(dataSource, DatabaseWriteJob.builder()
                .name("Update projects for JPDs")
                .main(connection -> {
                    JdbcOperations operations = new JdbcOperations(connection);
                    // Every existing row is deleted before inserting in the same transaction, so
                    // JPDs missing from the list lose their counts. An empty list leaves the table
                    // empty.
                    operations.deleteMany(DELETE_QUERY, SqlParameters.emptySqlParameters());
                    for (JpdProject jpd : jpds) {
                        operations.insertOne(insertQuery, SqlParameters.of(
                                EntityId.generate().toString(), jpd.getJpdId().getKey(), jpd.getUsed(), jpd.getAllotted(), now));
                    }
                })
                .failureHandler(DatabaseWriteJob.FailureHandler.IGNORE_SAFELY)
                .build());
    }

    @Override
    public void updateLastUpdatedTimestamp() {
        // Without a WHERE clause, all rows get the same new timestamp.
        String updateQuery = "UPDATE mc_jpd_project SET last_updated = ?";

        databaseJobRunner.runJobInTransaction(dataSource, DatabaseWriteJob.builder()
                .name("Update projects for JPDs")
                .main(connection -> {
                    JdbcOperations operations = new JdbcOperations(connection);
                    operations.updateMany(updateQuery, SqlParameters.of(clock.millis()));
                })
                .failureHandler(DatabaseWriteJob.FailureHandler.IGNORE_SAFELY)
                .build());
    }

    @Override
    public int getExtraAllottedProjectsCount() {
        // Only buckets whose split_parent_id is NULL are read.
        String query = "SELECT project_quantity, valid_date FROM mc_bucket WHERE split_parent_id IS NULL";
        return databaseJobRunner.runJob(dataSource, connection -> {
            JdbcOperations operations = new JdbcOperations(connection);
            List<Integer> all = operations.query(query, SqlParameters.emptySqlParameters(),
                    (rs, rowNumber, startCol) -> convertEncryptedCountToInteger(rs));
            // Sums the per-bucket counts; no rows gives 0.
            return all.stream().mapToInt(i -> i).sum();
        });
    }

    // Only encrypted quantities of buckets that are valid now are counted; anything else counts as 0.
    private static Integer convertEncryptedCountToInteger(ResultSet rs) throws SQLException {
        String column = rs.getString("project_quantity");
        String validDate = rs.getString("valid_date");
        // Validity is checked against the system time at the moment of reading. A decrypted value
        // that is not an integer makes parseInt throw NumberFormatException.
        if (LicenseValidationUtils.isLicenseBucketValidAt(LocalDateTime.now(), validDate) && SqlTypeConverter.isEncrypted(column)) {
            return Integer.parseInt(SqlTypeConverter.parseEncrypted(column));
        }
        return 0;
    }

    private boolean hasMinProjectVersion(Version version) {
        return VersionUtils.isAtLeast(version, MINIMUM_PROJECTS_VERSION);
    }

    @Override
    public ProjectUsageSummary getProjectUsageSummary() {
        return databaseJobRunner.runJob(dataSource, connection -> {
            // The INNER JOINs restrict results to JPDs that have a project row and an editable
            // license type. A JPD with several license types yields one row per type.
            String query = "SELECT jpd_id_ref, used, allotted, mc_jpd.jpd_name, last_updated, mc_jpd_license.license_type FROM mc_jpd_project INNER JOIN mc_jpd ON mc_jpd.jpd_id = mc_jpd_project.jpd_id_ref INNER JOIN mc_jpd_license ON mc_jpd.jpd_id = mc_jpd_license.jpd_ref WHERE mc_jpd_license.license_type IN (%s)";

            JdbcOperations operations = new JdbcOperations(connection);
            // The editable license names are inlined as quoted literals in the IN clause rather
            // than bound as parameters.
            List<JpdProjectSummaryRow> jpdProjectSummaryRows = operations.query(String.format(query, convertEditableLicenseTypesToString()),
                    SqlParameters.emptySqlParameters(), new SummaryResultSetExtractor());
            List<JpdProjectUsageSummary> jpds = jpdProjectSummaryRows.stream()
                    .map(jpd -> JpdProjectUsageSummaryMapper.MAPPER.map(jpd, getBestLicenseType(jpd.getLicenseTypes())))
                    .collect(Collectors.toList());
            // Both totals count only JPDs whose chosen license type is Enterprise Plus.
            return ProjectUsageSummary.builder()
                    .totalAllottedEplus(calculateTotalForEplus(jpds, JpdProjectUsageSummary::getAllotted))
                    .totalUsedEplus(calculateTotalForEplus(jpds, JpdProjectUsageSummary::getUsed))
                    .jpds(jpds)
                    .dateCalculated(jpdProjectSummaryRows.stream()
                            .findAny()
                            .map(JpdProjectSummaryRow::getLastUpdated)
                            .map(Instant::ofEpochMilli)
                            .orElse(null))
                    .build();
        });
    }

    private String convertEditableLicenseTypesToString() {
        // Two editable types A and B produce "'A','B'". With no editable types the result is "''",
        // which matches no license row.
        return String.format("'%s'", Arrays.stream(LicenseType.values())
                .filter(LicenseType::isEditable)
                .map(Enum::name)
                .collect(Collectors.joining("','")));
    }

    /**
     * The reduce is empty when no JPD is Enterprise Plus, and orElse turns that into 0.
     */
    private int calculateTotalForEplus(List<JpdProjectUsageSummary> jpds, ToIntFunction<JpdProjectUsageSummary> toIntFunction) {
        return jpds.stream()
                .filter(jpd -> jpd.getLicenseType().isEnterprisePlus())
                .mapToInt(toIntFunction)
                .reduce(Integer::sum)
                .orElse(0);
    }

    /**
     * max with the ascending priority comparator picks the highest-priority type. The extractors
     * add one type for every row, so the set they pass is non-empty.
     */
    private static LicenseType getBestLicenseType(Set<LicenseType> licenseTypes) {
        return licenseTypes.stream()
                .max(LicenseType.comparatorPriorityAsc())
                .orElseThrow(() -> new UnrecoverableRepositoryException("No valid license type found"));
    }

    /**
     * Holds per-query state in its map, so a new instance is created for each query. The output
     * order follows the HashMap and is unspecified.
     */
    private static class SummaryResultSetExtractor implements ResultSetExtractor<List<JpdProjectSummaryRow>> {
        private final Map<JpdId, JpdProjectSummaryRow> jpdsById = new HashMap<>();

        @Override
        public List<JpdProjectSummaryRow> extractData(ResultSet rs) throws SQLException {
            while (rs.next()) {
                JpdId jpdId = JpdId.of(rs.getLong("jpd_id_ref"));
                // Only the first row seen for a JPD supplies the scalar fields; later rows add
                // only their license type, and the Set drops duplicates.
                JpdProjectSummaryRow jpdProjectSummaryRow = jpdsById.computeIfAbsent(jpdId, id -> buildRow(rs, jpdId));
                // valueOf throws IllegalArgumentException for a name that is not a LicenseType
                // constant.
                jpdProjectSummaryRow.getLicenseTypes().add(LicenseType.valueOf(rs.getString("license_type")));
            }
            return new ArrayList<>(jpdsById.values());
        }

        /**
         * Wraps SQLException in an unchecked exception because it runs inside the computeIfAbsent
         * lambda, which cannot throw checked exceptions.
         */
        private JpdProjectSummaryRow buildRow(ResultSet rs, JpdId jpdId) {
            try {
                return JpdProjectSummaryRow.builder()
                        .jpdId(jpdId)
                        .used(rs.getInt("used"))
                        .allotted(rs.getInt("allotted"))
                        .name(rs.getString("jpd_name"))
                        .lastUpdated(rs.getLong("last_updated"))
                        .build();
            } catch (SQLException e) {
                throw new UnrecoverableRepositoryException(e);
            }
        }
    }

    @Getter
    @Builder
    @EqualsAndHashCode
    @ToString
    static final class JpdProjectSummaryRow {
        private final JpdId jpdId;
        private final String name;
        private final int used;
        private final int allotted;
        /**
         * Builder.Default makes the builder start each row with a fresh mutable set that the
         * extractor can add to.
         */
        @Builder.Default
        private final Set<LicenseType> licenseTypes = new HashSet<>();
        private final long lastUpdated;
    }

    private static class JpdProjectResultSetExtractor implements ResultSetExtractor<List<Jpd>> {
        private final Map<JpdId, JpdResult> jpdsById = new HashMap<>();

        @Override
        public List<Jpd> extractData(ResultSet rs) throws SQLException {
            while (rs.next()) {
                JpdId jpdId = JpdId.of(rs.getLong("jpd_id"));
                JpdResult jpdResult = jpdsById.computeIfAbsent(jpdId, id -> buildJpdResult(rs, jpdId));
                // The INNER JOIN on the distinct license subquery guarantees a license_type on
                // every row.
                jpdResult.getLicenseTypes().add(LicenseType.valueOf(rs.getString("license_type")));

                String issueType = rs.getString("issue_type");
                // issue_type is null when the LEFT JOIN finds no issue. Once any row carries a
                // license issue the flag stays false, since nothing sets it back to true.
                if (issueType != null && JpdIssueType.isLicenseIssue(JpdIssueType.valueOf(issueType))) {
                    jpdResult.setLicenseValid(false);
                }

                String storageType = rs.getString("storage_type");
                // Comparing from the constant side makes a null storage_type (no lifecycle link)
                // simply not match.
                if (LifecycleLinkResult.StorageType.COLD.toString().equals(storageType)) {
                    jpdResult.setCold(true);
                }
            }
            // Each merged JPD is converted only after all rows have been read, so its license set
            // is complete.
            return jpdsById.values().stream()
                    .map(this::mapJpd)
                    .collect(Collectors.toList());
        }

        /**
         * URL, version and project counts come from the first row seen for the JPD. The counts
         * read as 0 when the LEFT JOIN found no project row, because getInt returns 0 for SQL
         * NULL.
         */
        private JpdResult buildJpdResult(ResultSet rs, JpdId jpdId) {
            try {
                return JpdResult.builder()
                        .jpdId(jpdId)
                        .url(mapUrl(rs.getString("url")))
                        .version(new Version(rs.getString("jpd_version")))
                        .usedProjects(rs.getInt("used"))
                        .allottedProjects(rs.getInt("allotted"))
                        .lastUpdated(rs.getLong("last_updated"))
                        .saas(rs.getBoolean("saas"))
                        .build();
            } catch (SQLException e) {
                throw new UnrecoverableRepositoryException(e);
            }
        }

        /**
         * An unparseable URL fails the whole query instead of skipping that JPD.
         */
        private JpdBaseUrl mapUrl(String url) {
            try {
                return JpdBaseUrl.ofPlatform(url);
            } catch (InvalidJpdBaseUrlException e) {
                throw new UnrecoverableRepositoryException(e);
            }
        }

        /**
         * currentlyUsedProjects is always 0 here; the stored count goes into usedProjects.
         */
        private Jpd mapJpd(JpdResult jpdResult) {
            LicenseType bestLicenseType = getBestLicenseType(jpdResult.licenseTypes);
            return Jpd.builder()
                    .jpdId(jpdResult.getJpdId())
                    .url(jpdResult.getUrl())
                    .version(jpdResult.getVersion())
                    .licenseType(bestLicenseType)
                    .licenseValid(jpdResult.isLicenseValid())
                    .cold(jpdResult.isCold())
                    .currentlyUsedProjects(0)
                    .usedProjects(jpdResult.getUsedProjects())
                    .allottedProjects(jpdResult.getAllottedProjects())
                    .lastUpdated(jpdResult.getLastUpdated())
                    .saas(jpdResult.isSaas())
                    .build();
        }
    }

    @Getter
    @Builder
    @EqualsAndHashCode
    private static class JpdResult {
        private final JpdId jpdId;
        private final JpdBaseUrl url;
        private final Version version;
        /**
         * A final field with an initializer is left out of the Lombok builder, so each instance
         * gets its own empty set.
         */
        private final Set<LicenseType> licenseTypes = new HashSet<>();
        @Setter
        @Builder.Default
        private boolean licenseValid = true;
        /**
         * Defaults to false and is set only when a COLD lifecycle link is seen.
         */
        @Setter
        private boolean cold;
        private final int usedProjects;
        private final int allottedProjects;
        private final long lastUpdated;
        private boolean saas;
    }
}
