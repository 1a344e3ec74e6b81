/*
 * Wires and starts the program from its settings. A PostgreSQL data source and a UTC clock are
 * shared by the Jersey resources, served over the JDK HTTP server, and by the project
 * redistribution controller. A single-thread scheduler runs that controller at once and then at a
 * fixed interval. start takes what loadSettings returns and gives back a Main whose close stops
 * both the scheduler and the server.
 */
package org.jalrenor.mc;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.time.Clock;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.jalrenor.mc.clients.JpdClients;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.events.node.NodeEventBus;
import org.jalrenor.mc.jdbc.repositories.ProjectFeatureRepository;
import org.jalrenor.mc.projects.ProjectFeatureBinder;
import org.jalrenor.mc.projects.redistribute.RedistributeProjectsController;
import org.jalrenor.mc.projects.ui.v1.ProjectUiResource;
import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.jalrenor.mc.stubs.SignInStub;
import org.jalrenor.primitives.Membership;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The start: serves the project usage summary and redistributes the projects of the JPDs.
 */
@Slf4j
@AllArgsConstructor
public final class Main implements AutoCloseable {
    private final HttpServer server;
    private final ScheduledExecutorService scheduler;

    public static void main(String[] args) throws IOException {
        // Runs until the process ends, because the returned Main is never closed here.
        start(loadSettings());
    }

    /**
     * The settings of mc.properties, each overridden by the system property of the same name.
     */
    public static Properties loadSettings() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = Main.class.getResourceAsStream("/mc.properties")) {
            settings.load(in);
        }
        // Only keys already present in mc.properties can be overridden, since only their names are
        // looped over; a system property with no matching key is ignored.
        settings.stringPropertyNames().forEach(key -> settings.setProperty(key, System.getProperty(key, settings.getProperty(key))));
        return settings;
    }

    public static Main start(Properties settings) {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(settings.getProperty("db.url"));
        dataSource.setUser(settings.getProperty("db.user"));
        dataSource.setPassword(settings.getProperty("db.password"));
        Clock clock = Clock.systemUTC();

        // The anonymous binder makes the one data source, clock and AuthorizationService
        // injectable into the registered resources, so the requests share them with the controller
        // built below.
        ResourceConfig resources = new ResourceConfig()
                .property(ServerProperties.WADL_FEATURE_DISABLE, true)
                .register(ProjectUiResource.class)
                .register(new ProjectFeatureBinder())
                .register(new AbstractBinder() {
                    @Override
                    protected void configure() {
                        bind(dataSource).to(DataSource.class);
                        bind(clock).to(Clock.class);
                        bind(new AuthorizationService()).to(AuthorizationService.class);
                    }
                })
                .register(new SignInStub(settings.getProperty("signin.users")));
        // The URI is built from http.port, so a missing setting yields the text "null" and
        // URI.create fails before anything is served.
        HttpServer server = JdkHttpServerFactory.createHttpServer(
                URI.create("http://localhost:" + settings.getProperty("http.port") + "/"), resources);

        NodeEventBus nodeEventBus = new NodeEventBus();
        String nodeId = settings.getProperty("node.id");
        RedistributeProjectsController controller = new RedistributeProjectsController(nodeEventBus, () -> nodeId,
                new ProjectFeatureRepository(dataSource, clock), new JpdClients(),
                new Timeouts(Integer.parseInt(settings.getProperty("rest.async.timeout.millis"))));
        // NodeEventBus delivers synchronously and only to subscribers registered at that moment,
        // so this one-node membership reaches only those subscribed by now, which can include the
        // controller built just above. The TreeSet supplies the sorted set that Membership holds.
        nodeEventBus.publish(new Membership(new TreeSet<>(Set.of(nodeId))));

        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        long interval = Long.parseLong(settings.getProperty("redistribute.interval.seconds"));
        // The first run comes with zero delay. The single thread means runs never overlap: a slow
        // run pushes the next one back instead of running beside it.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                controller.redistribute();
            } catch (RuntimeException e) {
                log.error("Project redistribution failed", e);
            }
        }, 0, interval, TimeUnit.SECONDS);
        log.info("Serving on port {}", server.getAddress().getPort());
        return new Main(server, scheduler);
    }

    @Override
    public void close() {
        // shutdownNow interrupts a redistribution in progress, and stop(0) closes the server
        // without waiting for open exchanges.
        scheduler.shutdownNow();
        server.stop(0);
    }
}
