/*
 * End-to-end tests that seed the test database, start Main as a whole and check its effects over
 * real HTTP. One test checks the project usage summary and that only admins may read it. The other
 * checks the redistribution that the start runs once, seen both in the mc_jpd_project rows and in
 * the limits the stub JPDs receive. The settings come from mc.properties with a free port and an
 * hour-long interval, and each test closes Main so that its port and scheduler are released.
 */
package org.jalrenor.mc;

import static org.jalrenor.mc.TestDatabase.addJpd;
import static org.jalrenor.mc.TestDatabase.addProject;
import static org.jalrenor.mc.TestDatabase.rows;
import static org.jalrenor.mc.TestDatabase.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.sql.DataSource;

import org.jalrenor.mc.stubs.JpdStub;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingSupplier;

/**
 * The jobs through the program as Main starts it, on the test database.
 */
class MainTest {

    @Test
    void summaryIsServedToAdminsOnly() throws Exception {
        // Each test starts from an emptied database, so no rows leak between tests.
        DataSource dataSource = TestDatabase.reset();
        // Below version 7.17.0, so the redistribution that the start runs leaves these rows alone.
        addJpd(dataSource, 1, "http://localhost:1", "7.9.0", "ENTERPRISE", "ENTERPRISE_PLUS");
        addProject(dataSource, 1, 12, 154);
        addJpd(dataSource, 2, "http://localhost:2", "7.9.0", "ENTERPRISE_PLUS");
        addProject(dataSource, 2, 5, 146);
        addJpd(dataSource, 3, "http://localhost:3", "7.9.0", "ENTERPRISE");
        addProject(dataSource, 3, 3, 30);
        addJpd(dataSource, 4, "http://localhost:4", "7.9.0", "PRO");
        addProject(dataSource, 4, 1, 10);
        Properties settings = settings();

        try (Main ignored = Main.start(settings)) {
            HttpResponse<String> admin = getSummary(settings, "admin:admin");
            assertEquals(200, admin.statusCode());
            JsonNode summary = new ObjectMapper().readTree(admin.body());
            // 300 is 154 + 146, the allotments of JPDs 1 and 2, both with an ENTERPRISE_PLUS
            // licence; 17 is 12 + 5, their used counts.
            assertEquals(300, summary.get("total_allotted_eplus").asInt());
            assertEquals(17, summary.get("total_used_eplus").asInt());
            assertEquals("1970-01-01T00:00:00.001Z", summary.get("date_calculated").asText());
            // JPD 1 holds both licences and is listed as ENTERPRISE_PLUS, the higher priority. The
            // PRO JPD 4 is expected absent. Sorting makes the check independent of the order of
            // the JSON array.
            assertEquals(List.of("1|jpd-1|12|154|ENTERPRISE_PLUS", "2|jpd-2|5|146|ENTERPRISE_PLUS", "3|jpd-3|3|30|ENTERPRISE"),
                    StreamSupport.stream(summary.get("jpds").spliterator(), false)
                            .map(jpd -> String.join("|", jpd.get("id").asText(), jpd.get("name").asText(), jpd.get("used").asText(),
                                    jpd.get("allotted").asText(), jpd.get("license_type").asText()))
                            .sorted()
                            .collect(Collectors.toList()));

            // A role other than admin, a wrong password and no Authorization header all get 403.
            for (String credentials : new String[] {"viewer:viewer", "admin:wrong", null}) {
                assertEquals(403, getSummary(settings, credentials).statusCode(), String.valueOf(credentials));
            }
        }
    }

    @Test
    void startRedistributesProjectsAmongStandInJpds() throws Throwable {
        DataSource dataSource = TestDatabase.reset();
        JpdStub eplusA = new JpdStub(0, 12);
        JpdStub eplusB = new JpdStub(0, 5);
        JpdStub enterprise = new JpdStub(0, 3);
        JpdStub cold = new JpdStub(0, 2);
        JpdStub licenseIssue = new JpdStub(0, 4);
        JpdStub old = new JpdStub(0, 1);
        // Each stub's second argument reappears as that JPD's expected used count, e.g. 12 for JPD
        // 1.
        addJpd(dataSource, 1, url(eplusA), "7.17.0", "ENTERPRISE", "ENTERPRISE_PLUS");
        addJpd(dataSource, 2, url(eplusB), "7.20.1", "ENTERPRISE_PLUS");
        addJpd(dataSource, 3, url(enterprise), "7.17.0", "ENTERPRISE");
        addJpd(dataSource, 4, url(cold), "7.17.0", "ENTERPRISE_PLUS");
        // The COLD link marks JPD 4, which is expected to keep its used count of 2 while being
        // allotted 0 and sent a limit of 0.
        update(dataSource, "INSERT INTO mc_jpd_lifecycle_link (jpd_id_ref, storage_type) VALUES (?, ?)", 4, "COLD");
        addProject(dataSource, 4, 2, 50);
        addJpd(dataSource, 5, url(licenseIssue), "7.17.0", "ENTERPRISE_PLUS");
        // LICENSE_EXPIRED is a licence issue, so JPD 5 is expected to get an allotment of 0 and a
        // limit of 0 while its used count of 4 is recorded.
        update(dataSource, "INSERT INTO mc_jpd_issue (jpd_id_ref, issue_type) VALUES (?, ?)", 5, "LICENSE_EXPIRED");
        // A PRO JPD at an address with no stub; the expected rows have no entry for JPD 6, so the
        // start's run must remove the row seeded here.
        addJpd(dataSource, 6, "http://localhost:1", "7.17.0", "PRO");
        addProject(dataSource, 6, 1, 10);
        // Version 7.9.0 is below 7.17.0, so JPD 7 is expected to get no row and no limit call.
        addJpd(dataSource, 7, url(old), "7.9.0", "ENTERPRISE_PLUS");

        try (Main ignored = Main.start(settings())) {
            String projects = "SELECT jpd_id_ref, used, allotted FROM mc_jpd_project ORDER BY jpd_id_ref";
            List<String> expected = List.of("1|12|154", "2|5|146", "3|3|30", "4|2|0", "5|4|0");
            // The redistribution runs on the scheduler thread after start returns, so the rows are
            // polled until they match.
            assertEquals(expected, await(() -> rows(dataSource, projects), expected));
            List<List<Integer>> limits = List.of(List.of(154), List.of(146), List.of(30), List.of(0), List.of(0), List.of());
            assertEquals(limits, await(() -> List.of(eplusA.getLimits(), eplusB.getLimits(), enterprise.getLimits(),
                    cold.getLimits(), licenseIssue.getLimits(), old.getLimits()), limits));
        } finally {
            List.of(eplusA, eplusB, enterprise, cold, licenseIssue, old).forEach(JpdStub::stop);
        }
    }

    private static String url(JpdStub jpd) {
        return "http://localhost:" + jpd.getPort();
    }

    /**
     * The value, once it is the expected one or after 10 seconds.
     */
    private static <T> T await(ThrowingSupplier<T> value, T expected) throws Throwable {
        // 100 attempts of 100 ms each, about 10 seconds. The last read is returned even on a
        // mismatch, so assertEquals shows the actual value.
        for (int attempt = 0; attempt < 100 && !expected.equals(value.get()); attempt++) {
            Thread.sleep(100);
        }
        return value.get();
    }

    private static Properties settings() throws Exception {
        Properties settings = Main.loadSettings();
        settings.setProperty("db.url", TestDatabase.URL);
        // An hour between runs leaves only the zero-delay first run inside a test.
        settings.setProperty("redistribute.interval.seconds", "3600");
        // Port 0 makes the OS choose a free port, which is released again before Main binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            settings.setProperty("http.port", String.valueOf(socket.getLocalPort()));
        }
        return settings;
    }

    private static HttpResponse<String> getSummary(Properties settings, String credentials) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(
                URI.create("http://localhost:" + settings.getProperty("http.port") + "/ui/v1/license/projects"));
        if (credentials != null) {
            // Basic authentication sends the base64 of "user:password".
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
