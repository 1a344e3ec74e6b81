package org.jalrenor.mc;

import static org.jalrenor.mc.TestDatabase.addJpd;
import static org.jalrenor.mc.TestDatabase.addProject;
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

import org.junit.jupiter.api.Test;

/**
 * The jobs through the program as Main starts it, on the test database.
 */
class MainTest {

    @Test
    void summaryIsServedToAdminsOnly() throws Exception {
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
            assertEquals(300, summary.get("total_allotted_eplus").asInt());
            assertEquals(17, summary.get("total_used_eplus").asInt());
            assertEquals("1970-01-01T00:00:00.001Z", summary.get("date_calculated").asText());
            assertEquals(List.of("1|jpd-1|12|154|ENTERPRISE_PLUS", "2|jpd-2|5|146|ENTERPRISE_PLUS", "3|jpd-3|3|30|ENTERPRISE"),
                    StreamSupport.stream(summary.get("jpds").spliterator(), false)
                            .map(jpd -> String.join("|", jpd.get("id").asText(), jpd.get("name").asText(), jpd.get("used").asText(),
                                    jpd.get("allotted").asText(), jpd.get("license_type").asText()))
                            .sorted()
                            .collect(Collectors.toList()));

            for (String credentials : new String[] {"viewer:viewer", "admin:wrong", null}) {
                assertEquals(403, getSummary(settings, credentials).statusCode(), String.valueOf(credentials));
            }
        }
    }

    private static Properties settings() throws Exception {
        Properties settings = Main.loadSettings();
        settings.setProperty("db.url", TestDatabase.URL);
        settings.setProperty("redistribute.interval.seconds", "3600");
        try (ServerSocket socket = new ServerSocket(0)) {
            settings.setProperty("http.port", String.valueOf(socket.getLocalPort()));
        }
        return settings;
    }

    private static HttpResponse<String> getSummary(Properties settings, String credentials) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(
                URI.create("http://localhost:" + settings.getProperty("http.port") + "/ui/v1/license/projects"));
        if (credentials != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
