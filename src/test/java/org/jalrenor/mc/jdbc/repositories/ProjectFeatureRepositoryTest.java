/*
 * Checks ProjectFeatureRepository against the freshly reset test database, with a clock fixed at
 * 5000 ms after the epoch so timestamps it writes are known. One test builds JPDs with versions,
 * licenses, issues, a lifecycle link and a project row, and expects getJpds to fold them into one
 * Jpd per id while dropping the legacy one and the one on an old version. Another expects
 * updateJpds to replace every project row and deleteJpds to drop only the ids given. The last
 * checks bucket counting and the date rule for bucket validity.
 */
package org.jalrenor.mc.jdbc.repositories;

import static org.jalrenor.mc.TestDatabase.addJpd;
import static org.jalrenor.mc.TestDatabase.addProject;
import static org.jalrenor.mc.TestDatabase.rows;
import static org.jalrenor.mc.TestDatabase.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.jalrenor.mc.TestDatabase;
import org.jalrenor.mc.license.LicenseType;
import org.jalrenor.mc.license.util.LicenseValidationUtils;
import org.jalrenor.mc.projects.redistribute.Jpd;
import org.jalrenor.primitives.JpdId;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProjectFeatureRepositoryTest {
    /**
     * Ordered by jpd_id_ref so the row lists compare in a fixed order.
     */
    private static final String PROJECT_ROWS = "SELECT jpd_id_ref, used, allotted, last_updated FROM mc_jpd_project ORDER BY jpd_id_ref";

    private DataSource dataSource;
    private ProjectFeatureRepository repository;

    @BeforeEach
    void setUp() throws Exception {
        dataSource = TestDatabase.reset();
        // Every last_updated the repository writes is expected to be this clock's 5000.
        repository = new ProjectFeatureRepository(dataSource, Clock.fixed(Instant.ofEpochMilli(5000), ZoneOffset.UTC));
    }

    @Test
    void getJpdsFoldsTheRowsOfEachJpdAndLeavesOutLegacyAndOldJpds() throws Exception {
        // With two license types the test expects ENTERPRISE_PLUS to be picked, and the
        // LICENSE_EXPIRED issue to mark the license invalid.
        addJpd(dataSource, 1, "http://localhost:1", "7.17.0", "ENTERPRISE", "ENTERPRISE_PLUS");
        update(dataSource, "INSERT INTO mc_jpd_issue (jpd_id_ref, issue_type) VALUES (?, ?)", 1, "LICENSE_EXPIRED");
        addJpd(dataSource, 2, "http://localhost:2", "7.20.1", "ENTERPRISE");
        // An UNREACHABLE issue is expected to leave the license valid, so only some issue types
        // count against it.
        update(dataSource, "INSERT INTO mc_jpd_issue (jpd_id_ref, issue_type) VALUES (?, ?)", 2, "UNREACHABLE");
        // A COLD lifecycle link is what makes this JPD cold.
        update(dataSource, "INSERT INTO mc_jpd_lifecycle_link (jpd_id_ref, storage_type) VALUES (?, ?)", 2, "COLD");
        addProject(dataSource, 2, 4, 30);
        // Version 7.9.0 is expected to be left out as too old, while 7.17.0 and 7.20.1 stay.
        addJpd(dataSource, 3, "http://localhost:3", "7.9.0", "ENTERPRISE_PLUS");
        addJpd(dataSource, 4, "http://localhost:4", "7.17.0", "ENTERPRISE_PLUS");
        // legacy set to 1 is expected to drop JPD 4 although its version would be kept.
        update(dataSource, "UPDATE mc_jpd SET legacy = 1 WHERE jpd_id = ?", 4);

        Map<Long, Jpd> jpds = repository.getJpds().stream()
                .collect(Collectors.toMap(jpd -> jpd.getJpdId().getKey(), Function.identity()));

        assertEquals(List.of(1L, 2L), jpds.keySet().stream().sorted().collect(Collectors.toList()));
        Jpd withLicenseIssue = jpds.get(1L);
        assertEquals(LicenseType.ENTERPRISE_PLUS, withLicenseIssue.getLicenseType());
        assertFalse(withLicenseIssue.isLicenseValid());
        assertFalse(withLicenseIssue.isCold());
        Jpd cold = jpds.get(2L);
        assertTrue(cold.isLicenseValid());
        assertTrue(cold.isCold());
        // Used and allotted counts come from JPD 2's project row, 4 and 30.
        assertEquals(4, cold.getUsedProjects());
        assertEquals(30, cold.getAllottedProjects());
    }

    @Test
    void updateJpdsReplacesTheTableAndDeleteJpdsRemovesOnlyTheNamedJpds() throws Exception {
        // A row for JPD 9 that must be gone after updateJpds, proving the table is replaced rather
        // than merged.
        addProject(dataSource, 9, 1, 1);

        repository.updateJpds(List.of(project(1, 3, 40), project(2, 5, 50)));
        // Each written row carries the fixed clock's 5000 as last_updated.
        assertEquals(List.of("1|3|40|5000", "2|5|50|5000"), rows(dataSource, PROJECT_ROWS));

        repository.deleteJpds(List.of(JpdId.of(1)));
        assertEquals(List.of("2|5|50|5000"), rows(dataSource, PROJECT_ROWS));
    }

    @Test
    void extraProjectsComeOnlyFromEncryptedBucketsThatAreStillValid() throws Exception {
        // A bucket whose quantity is plain "50" is expected to add nothing, even though its date
        // is far off.
        update(dataSource, "INSERT INTO mc_bucket (id, project_quantity, valid_date) VALUES (?, ?, ?)", "b1", "50", "2999-12-31");
        assertEquals(0, repository.getExtraAllottedProjectsCount());

        // Validity is judged by day: a bucket dated the same day as now is still valid at 10:00,
        // the day before is not, and no date is never valid.
        LocalDateTime now = LocalDateTime.of(2026, 12, 12, 10, 0);
        assertTrue(LicenseValidationUtils.isLicenseBucketValidAt(now, "2026-12-12"));
        assertFalse(LicenseValidationUtils.isLicenseBucketValidAt(now, "2026-12-11"));
        assertFalse(LicenseValidationUtils.isLicenseBucketValidAt(now, null));
    }

    /**
     * Builds a project row carrying only the JPD id, used and allotted counts.
     */
    private static JpdProject project(long jpdId, int used, int allotted) {
        return JpdProject.builder().jpdId(JpdId.of(jpdId)).used(used).allotted(allotted).build();
    }
}
