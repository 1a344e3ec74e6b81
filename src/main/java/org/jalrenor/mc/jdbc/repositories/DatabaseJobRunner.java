package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Runs database jobs, each on a connection of its own.
 */
public class DatabaseJobRunner {

    public <T> T runJob(DataSource dataSource, DatabaseJob<T> job) {
        try (Connection connection = dataSource.getConnection()) {
            return job.run(connection);
        } catch (SQLException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }

    /**
     * Commits the job's writes, or rolls them back and hands the failure to the job's failure
     * handler.
     */
    public void runJobInTransaction(DataSource dataSource, DatabaseWriteJob job) {
        try (Connection connection = dataSource.getConnection()) {
            // With auto-commit off, all of the job's statements are committed or rolled back
            // together.
            connection.setAutoCommit(false);
            try {
                job.getMain().run(connection);
                connection.commit();
            } catch (SQLException | RuntimeException e) {
                // If the rollback itself fails, its SQLException replaces e and goes to the
                // failure handler.
                connection.rollback();
                throw e;
            }
        } catch (SQLException | RuntimeException e) {
            // Nothing is thrown from here. Failures of getConnection and close land here too, and
            // with IGNORE_SAFELY the caller cannot tell that the job failed.
            job.getFailureHandler().onFailure(job.getName(), e);
        }
    }
}
