/*
 * Unchecked wrapper that DatabaseJobRunner and SqlTypeConverter throw for SQL, key-file and
 * decryption failures.
 */
package org.jalrenor.mc.jdbc.repositories;

public class UnrecoverableRepositoryException extends RuntimeException {
    public UnrecoverableRepositoryException(String message) {
        super(message);
    }

    public UnrecoverableRepositoryException(Throwable cause) {
        super(cause);
    }
}
