/*
 * Keeps project limits of Enterprise and Enterprise Plus JPDs in line with a shared pool, and only
 * the node that membership elects does the work. Membership events set the election flag, and
 * bucket or JPD change events then trigger redistribute. redistribute loads JPDs from the
 * repository and sorts them into groups. It fetches each JPD's used project count over REST, then
 * resets, reallots or fixes limits and pushes them to each JPD. Finally it either saves the
 * results or touches the timestamp. The Jpd objects are shared and mutable: fetch callbacks write
 * current usage into them, which the later steps compare and persist.
 */
package org.jalrenor.mc.projects.redistribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jalrenor.mc.clients.BaseJpdClient;
import org.jalrenor.mc.clients.JpdClients;
import org.jalrenor.mc.clients.rest.RestCallback;
import org.jalrenor.mc.clients.rest.RestCallbacks;
import org.jalrenor.mc.clients.rest.RestException;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.events.BucketChanged;
import org.jalrenor.mc.events.JpdsChanged;
import org.jalrenor.mc.events.node.EventSubscriber;
import org.jalrenor.mc.events.node.NodeEventBus;
import org.jalrenor.mc.jdbc.repositories.JpdProject;
import org.jalrenor.mc.jdbc.repositories.JpdProjectMapper;
import org.jalrenor.primitives.Membership;
import org.jalrenor.primitives.NodeIdSupplier;

/**
 * Redistributes the project allotment amongst Enterprise Plus JPDs and
 * updates the Access project limit accordingly.
 */
@Slf4j
public class RedistributeProjectsController {

    /**
     * Fixed limit given to every non-cold Enterprise JPD, independent of the Enterprise Plus pool.
     */
    private static final int ENTERPRISE_ALLOTMENT = 30;
    /**
     * Base size of the pool shared by non-SaaS Enterprise Plus JPDs; the repository's extra count
     * is added on top.
     */
    private static final int ENTERPRISE_PLUS_ALLOTMENT = 300;

    /**
     * False until a Membership event names this node first; it gates both change handlers and
     * redistribute itself.
     */
    private boolean electedToRedistributeProjects;

    private final RedistributeProjectsRepository projectsRepository;
    private final JpdClients jpdClients;
    private final CallbackProvider callbackProvider;
    /**
     * Bound applied to each used-count fetch separately, not to the fetch round as a whole.
     */
    private final int asyncTimeoutMillis;

    public RedistributeProjectsController(
            NodeEventBus nodeEventBus,
            NodeIdSupplier localNodeIdSupplier,
            RedistributeProjectsRepository projectsRepository,
            JpdClients jpdClients,
            Timeouts timeouts
    ) {
        // Uses the static callback factory below; the package-private constructor lets another
        // CallbackProvider be supplied.
        this(nodeEventBus, localNodeIdSupplier, projectsRepository, jpdClients, RedistributeProjectsController::callback, timeouts.getAsyncTimeoutMillis());
    }

    RedistributeProjectsController(
            NodeEventBus nodeEventBus,
            NodeIdSupplier localNodeIdSupplier,
            RedistributeProjectsRepository projectsRepository,
            JpdClients jpdClients,
            CallbackProvider callbackProvider,
            int asyncTimeoutMillis
    ) {

        this.projectsRepository = projectsRepository;
        this.jpdClients = jpdClients;
        this.callbackProvider = callbackProvider;
        this.asyncTimeoutMillis = asyncTimeoutMillis;
        electedToRedistributeProjects = false;

        // Listen for membership event, and record if local node is elected to redistribute projects
        nodeEventBus.subscribe(Membership.class, new EventSubscriber<>() {
            @Override
            public void onEvent(Membership event) {
                // Re-evaluated on every Membership event, so a later membership whose first id is
                // another node revokes the election.
                electedToRedistributeProjects = localNodeIdSupplier.get().equals(event.getNodeIds().first());
            }
        });

        nodeEventBus.subscribe(BucketChanged.class, new EventSubscriber<>() {
            @Override
            public void onEvent(BucketChanged event) {
                if (electedToRedistributeProjects) {
                    redistribute();
                }
            }
        });

        nodeEventBus.subscribe(JpdsChanged.class, new EventSubscriber<>() {
            @Override
            public void onEvent(JpdsChanged event) {
                if (electedToRedistributeProjects) {
                    redistribute();
                }
            }
        });
    }

    public void redistribute() {
        if (!electedToRedistributeProjects) {
            return;
        }
        log.debug("Redistributing projects");
        List<Jpd> jpds = projectsRepository.getJpds();
        if (jpds.isEmpty()) {
            log.debug("No JPDs found for project allotment.");
            return;
        }
        JpdSorter jpdSorter = new JpdSorter(jpds);
        // JPDs whose license is neither Enterprise Plus nor Enterprise lose their project records
        // before any remote call is made.
        projectsRepository.deleteJpds(jpdSorter.getJpdProjectsToDelete().stream().map(Jpd::getJpdId).collect(Collectors.toList()));

        // Streams are lazy, so the requests for one group are all issued before its futures are
        // waited on. Groups therefore run one after another: the Enterprise fetches finish or time
        // out before the valid Enterprise Plus fetches start.
        Stream.of(jpdSorter.getEnterpriseJpds(), jpdSorter.getValidEplusJpds(), jpdSorter.getJpdsToReset())
                .map(this::getUsedCounts)
                .flatMap(List::stream)
                .forEach(this::waitForFutureToComplete);

        boolean jpdsReset = resetInvalidJpds(jpdSorter.getJpdsToReset());
        boolean updatedEplus = updateEplusJpdsAllotmentIfNecessary(jpdSorter.getValidEplusJpds()) || eplusProjectUsageChanged(jpdSorter.getValidEplusJpds());
        boolean updatedEnterprise = updateEnterpriseJpdsIfNecessary(jpdSorter.getEnterpriseJpds());

        if (jpdsReset || updatedEplus || updatedEnterprise) {
            // Every JPD in the three groups is saved, not just the changed ones.
            List<JpdProject> jpdsToUpdate = Stream.of(jpdSorter.getJpdsToReset(), jpdSorter.getEnterpriseJpds(), jpdSorter.getValidEplusJpds())
                    .flatMap(List::stream)
                    .map(JpdProjectMapper.MAPPER::map)
                    .collect(Collectors.toList());

            projectsRepository.updateJpds(jpdsToUpdate);
        } else {
            // Nothing changed in allotment or usage, so only the timestamp is refreshed.
            projectsRepository.updateLastUpdatedTimestamp();
        }
    }

    private boolean updateEplusJpdsAllotmentIfNecessary(List<Jpd> jpds) {
        // SaaS JPDs are left out of the pool; their allotment and limit are never touched here.
        List<Jpd> eplusJpds = jpds.stream().filter(jpd -> jpd.getLicenseType().isEnterprisePlus()).filter(Predicate.not(Jpd::isSaas)).collect(Collectors.toList());
        if (eplusJpds.isEmpty()) {
            return false;
        }
        int totalUsedProjects = sumUsedProjects(eplusJpds);
        // Example: with an extra count of 50 and 200 projects in use, max is 350 and available is
        // 150.
        int maxAllowedProjects = ENTERPRISE_PLUS_ALLOTMENT + projectsRepository.getExtraAllottedProjectsCount();
        int availableProjects = maxAllowedProjects - totalUsedProjects;
        int currentAllotment = sumAllottedProjects(eplusJpds);
        boolean allotmentChanged;
        // Both conditions must hold. An allotment of 400 with 300 used against a max of 350 leaves
        // 50 available, so the calculator is used instead of a reset.
        if (isOverallottedAndUsingTooManyProjects(maxAllowedProjects, availableProjects, currentAllotment)) {
            DistributionCalculator.resetProjectAllotment(eplusJpds, maxAllowedProjects);
            log.warn("JPDs are allotted {} projects, but max allotment is {}. Resetting allotment.", currentAllotment, maxAllowedProjects);
            allotmentChanged = true;
        } else {
            // The calculator's boolean result decides whether limits are pushed and whether this
            // step counts as a change.
            allotmentChanged = DistributionCalculator.calculateProjectAllotment(eplusJpds, availableProjects);
        }
        if (allotmentChanged) {
            updateAccessProjectLimits(eplusJpds);
            log.debug("Redistributing JPDs project allotment: totalUsedProjects: {}, maxAllotted: {}, availableProjects: {} to {} JPDs",
                    totalUsedProjects, maxAllowedProjects, availableProjects, eplusJpds.size());
        } else {
            log.debug("Enterprise Plus JPDs do not need project redistribution.");
        }
        return allotmentChanged;
    }

    /**
     * Returns true only if at least one JPD was zeroed or showed a usage change. In that case
     * limits are pushed for every JPD in the list.
     */
    private boolean resetInvalidJpds(List<Jpd> invalidJpds) {
        if (invalidJpds.isEmpty()) {
            return false;
        }
        boolean updateAccess = false;
        for (Jpd jpd : invalidJpds) {
            // An invalid or cold JPD is touched only if it still holds an allotment or its fetched
            // usage differs from the stored value. Its limit is then pushed as 0 and its fetched
            // usage is saved.
            if (jpd.getAllottedProjects() > 0 || jpd.getCurrentlyUsedProjects() != jpd.getUsedProjects()) {
                jpd.setAllottedProjects(0);
                updateAccess = true;
            }
        }
        if (updateAccess) {
            updateAccessProjectLimits(invalidJpds);
        }
        return updateAccess;
    }

    /**
     * Example: max 350, allotment 400, 360 used, so available is -10 and a reset follows.
     */
    private boolean isOverallottedAndUsingTooManyProjects(int maxAllowedProjects, int availableProjects, int currentAllotment) {
        return currentAllotment > maxAllowedProjects && availableProjects < 0;
    }

    /**
     * Returns true when any Enterprise JPD had its allotment forced or its usage changed;
     * non-Enterprise entries are skipped.
     */
    private boolean updateEnterpriseJpdsIfNecessary(List<Jpd> jpds) {
        boolean allotmentChanged = false;
        for (Jpd jpd : jpds) {
            if (!jpd.getLicenseType().isEnterprise()) {
                continue;
            }
            // An Enterprise JPD always gets a fixed 30, whatever the Enterprise Plus pool holds, and
            // the limit is pushed when it changes. A usage change alone also marks it for saving,
            // but no limit is pushed.
            if (jpd.getAllottedProjects() != ENTERPRISE_ALLOTMENT) {
                jpd.setAllottedProjects(ENTERPRISE_ALLOTMENT);
                updateAccessProjectLimits(List.of(jpd));
                allotmentChanged = true;
            }
            if (jpd.getCurrentlyUsedProjects() != jpd.getUsedProjects()) {
                allotmentChanged = true;
            }
        }
        if (allotmentChanged) {
            log.debug("Enterprise JPD allotment changed.");
        }
        return allotmentChanged;
    }

    /**
     * A lastUpdated of 0 counts as changed, so a JPD never saved before is persisted even when its
     * usage matches.
     */
    private boolean eplusProjectUsageChanged(List<Jpd> jpds) {
        for (Jpd jpd : jpds) {
            if (jpd.getLicenseType().isEnterprisePlus() && (jpd.getLastUpdated() == 0 || jpd.getCurrentlyUsedProjects() != jpd.getUsedProjects())) {
                return true;
            }
        }
        return false;
    }

    private int sumUsedProjects(List<Jpd> jpds) {
        return jpds.stream().mapToInt(Jpd::getCurrentlyUsedProjects).sum();
    }

    private int sumAllottedProjects(List<Jpd> jpds) {
        return jpds.stream().mapToInt(Jpd::getAllottedProjects).sum();
    }

    /**
     * orTimeout makes a slow future fail with a TimeoutException, which join wraps in a
     * CompletionException. That exception is swallowed here, so redistribution goes on with
     * whatever usage value the JPD already holds.
     */
    private void waitForFutureToComplete(CompletableFuture<Optional<Integer>> future) {
        try {
            future.orTimeout(asyncTimeoutMillis, TimeUnit.MILLISECONDS).join();
        } catch (CompletionException ignored) {
            // Failures and timeouts are ignored
        }
    }

    /**
     * The client is looked up by the JPD's URL, and the provider's callback decides how the result
     * is written into the JPD.
     */
    private List<CompletableFuture<Optional<Integer>>> getUsedCounts(List<Jpd> jpds) {
        List<CompletableFuture<Optional<Integer>>> futures = new ArrayList<>();
        jpds.forEach(jpd -> {
            BaseJpdClient jpdClient = jpdClients.get(jpd.getUrl());
            futures.add(jpdClient.projects().getUsedProjectsCount(callbackProvider.get(jpd)));
        });
        return futures;
    }

    /**
     * A present count becomes the current usage. An empty result or an error copies the stored
     * usage instead, so later comparisons see no change for that JPD.
     */
    private static RestCallback<Optional<Integer>> callback(Jpd jpd) {
        return new RestCallback<>() {
            @Override
            public void onSuccess(@NotNull Optional<Integer> entity) {
                log.debug("Successfully retrieved used project count for JPD {}", jpd.getJpdId());
                entity.ifPresentOrElse(jpd::setCurrentlyUsedProjects, () -> useOldValue(jpd));
            }

            @Override
            public void onError(@NotNull RestException error) {
                log.warn("Failed retrieved used project count for JPD {}; using old value {}", jpd.getJpdId(), jpd.getUsedProjects());
                log.debug("Failed retrieved used project count for JPD {}", jpd.getJpdId(), error);
                useOldValue(jpd);
            }

            private void useOldValue(Jpd jpd) {
                jpd.setCurrentlyUsedProjects(jpd.getUsedProjects());
            }
        };
    }

    /**
     * The value is read before the call so the success log reports exactly the limit sent. The
     * outcome is only logged; nothing here waits for it or acts on it.
     */
    private void updateAccessProjectLimits(List<Jpd> jpds) {
        jpds.forEach(jpd -> {
            BaseJpdClient jpdClient = jpdClients.get(jpd.getUrl());
            int allottedProjects = jpd.getAllottedProjects();
            jpdClient.projects().updateProjectLimit(RestCallbacks.delegate(
                            entity -> log.info("Successfully updated JPD {} with {} max projects", jpd.getJpdId(), allottedProjects),
                            restException -> log.warn("Failed updating JPD {} max projects:", jpd.getJpdId(), restException)), allottedProjects
            );
        });
    }

    /**
     * Puts each JPD into exactly one list, checking Enterprise Plus before Enterprise. Cold JPDs,
     * and Enterprise Plus JPDs with an invalid license, go to the reset list. Any other license
     * type is marked for deletion.
     */
    @Data
    private static final class JpdSorter {
        private final List<Jpd> jpdProjectsToDelete = new ArrayList<>();
        private final List<Jpd> validEplusJpds = new ArrayList<>();
        private final List<Jpd> enterpriseJpds = new ArrayList<>();
        private final List<Jpd> jpdsToReset = new ArrayList<>();

        JpdSorter(List<Jpd> jpds) {
            jpds.forEach(this::categorize);
        }

        private void categorize(Jpd jpd) {
            if (jpd.getLicenseType().isEnterprisePlus()) {
                if (jpd.isLicenseValid() && !jpd.isCold()) {
                    validEplusJpds.add(jpd);
                } else {
                    jpdsToReset.add(jpd);
                }
            } else if (jpd.getLicenseType().isEnterprise()) {
                if (!jpd.isCold()) {
                    enterpriseJpds.add(jpd);
                } else {
                    jpdsToReset.add(jpd);
                }
            } else {
                jpdProjectsToDelete.add(jpd);
            }
        }
    }

    /**
     * Supplies the per-JPD callback for used-count fetches; the production constructor passes the
     * static callback method.
     */
    @FunctionalInterface
    interface CallbackProvider {
        RestCallback<Optional<Integer>> get(Jpd jpd);
    }
}
