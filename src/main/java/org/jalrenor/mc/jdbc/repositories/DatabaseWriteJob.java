package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.Builder;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

/**
 * Writes that run in one transaction, and what is done when they fail.
 */
@Value
@Builder
@Slf4j
public class DatabaseWriteJob {
    String name;
    Job main;
    /**
     * Required: the runner calls it on every failure.
     */
    FailureHandler failureHandler;

    @FunctionalInterface
    public interface Job {
        void run(Connection connection) throws SQLException;
    }

    /**
     * An enum, so the builder chooses from a fixed set of handlers.
     */
    public enum FailureHandler {
        /**
         * The failure is logged with the job's name and not thrown.
         */
        IGNORE_SAFELY {
            @Override
            void onFailure(String jobName, Exception failure) {
                log.error("Database job '{}' failed", jobName, failure);
            }
        };

        /**
         * Package-private: only code in this package, such as the runner, calls it.
         */
        abstract void onFailure(String jobName, Exception failure);
    }
}
