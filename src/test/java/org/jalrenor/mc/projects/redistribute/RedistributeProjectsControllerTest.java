/*
 * Builds a RedistributeProjectsController for node-2 on a NodeEventBus, the reset database and
 * local JPD servers started by JpdStub, then publishes membership and change events and reads
 * mc_jpd_project back. The tests expect node-2 to act only when it sorts first among the members,
 * and to write rows before publish returns, since each assertion follows the publish directly. In
 * every test the expected allotments add up to 300.
 */
package org.jalrenor.mc.projects.redistribute;

import static org.jalrenor.mc.TestDatabase.addJpd;
import static org.jalrenor.mc.TestDatabase.addProject;
import static org.jalrenor.mc.TestDatabase.rows;
import static org.jalrenor.mc.TestDatabase.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.jalrenor.mc.TestDatabase;
import org.jalrenor.mc.clients.JpdClients;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.events.BucketChanged;
import org.jalrenor.mc.events.JpdsChanged;
import org.jalrenor.mc.events.node.NodeEventBus;
import org.jalrenor.mc.jdbc.repositories.ProjectFeatureRepository;
import org.jalrenor.mc.stubs.JpdStub;
import org.jalrenor.primitives.Membership;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The controller of node-2, driven through the node event bus, against stand-in JPDs.
 */
class RedistributeProjectsControllerTest {
    private static final String PROJECTS = "SELECT jpd_id_ref, used, allotted FROM mc_jpd_project ORDER BY jpd_id_ref";

    /**
     * JUnit makes a new instance per test, so each test gets its own bus.
     */
    private final NodeEventBus nodeEventBus = new NodeEventBus();
    /**
     * Every server started is kept here so stopJpds can free its port after the test.
     */
    private final List<JpdStub> jpds = new ArrayList<>();
    private DataSource dataSource;

    @BeforeEach
    void setUp() throws Exception {
        dataSource = TestDatabase.reset();
        // The controller isn't kept; the test relies on it hooking itself to the bus when built.
        new RedistributeProjectsController(nodeEventBus, () -> "node-2", new ProjectFeatureRepository(dataSource, Clock.systemUTC()),
                new JpdClients(), new Timeouts(5000));
    }

    @AfterEach
    void stopJpds() {
        jpds.forEach(JpdStub::stop);
    }

    @Test
    void bucketAndJpdChangesRedistributeOnlyOnTheElectedNode() throws Exception {
        addJpd(dataSource, 1, startJpd(10), "7.17.0", "ENTERPRISE_PLUS");

        // node-1 sorts ahead of node-2, so neither event may write anything.
        nodeEventBus.publish(new Membership(new TreeSet<>(Set.of("node-1", "node-2"))));
        nodeEventBus.publish(new BucketChanged());
        nodeEventBus.publish(new JpdsChanged());
        assertEquals(List.of(), rows(dataSource, PROJECTS));

        // Now node-2 sorts first, so BucketChanged writes the use of 10 read from the server and
        // an allotment of 300.
        nodeEventBus.publish(new Membership(new TreeSet<>(Set.of("node-2", "node-3"))));
        nodeEventBus.publish(new BucketChanged());
        assertEquals(List.of("1|10|300"), rows(dataSource, PROJECTS));

        // Emptying the table shows JpdsChanged alone triggers a new write on the elected node.
        update(dataSource, "DELETE FROM mc_jpd_project");
        nodeEventBus.publish(new JpdsChanged());
        assertEquals(List.of("1|10|300"), rows(dataSource, PROJECTS));
    }

    @Test
    void anOverAllottedPoolIsResetLargestUsersFirst() throws Exception {
        addJpd(dataSource, 1, startJpd(200), "7.17.0", "ENTERPRISE_PLUS");
        // Use of 200 plus 150 exceeds the 300 handed out elsewhere, so the reset path gives 200 to
        // the larger user and the 100 left to JPD 2.
        addProject(dataSource, 1, 200, 200);
        addJpd(dataSource, 2, startJpd(150), "7.17.0", "ENTERPRISE_PLUS");
        addProject(dataSource, 2, 150, 150);

        elect();

        assertEquals(List.of("1|200|200", "2|150|100"), rows(dataSource, PROJECTS));
    }

    @Test
    void aJpdWhoseCountFailsKeepsItsStoredUse() throws Exception {
        String unreachable = startJpd(1);
        // Stopped before any request, so the count call fails; the stored use of 7 is expected to
        // stay while the allotment still becomes 300.
        jpds.get(0).stop();
        addJpd(dataSource, 1, unreachable, "7.17.0", "ENTERPRISE_PLUS");
        addProject(dataSource, 1, 7, 0);

        elect();

        assertEquals(List.of("1|7|300"), rows(dataSource, PROJECTS));
    }

    private void elect() {
        // node-2 as the only member is elected, and BucketChanged then starts a redistribution.
        nodeEventBus.publish(new Membership(new TreeSet<>(Set.of("node-2"))));
        nodeEventBus.publish(new BucketChanged());
    }

    private String startJpd(int projects) throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back for the URL.
        JpdStub jpd = new JpdStub(0, projects);
        jpds.add(jpd);
        return "http://localhost:" + jpd.getPort();
    }
}
