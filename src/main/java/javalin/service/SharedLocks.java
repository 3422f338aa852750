/*
 * Holds one static monitor object that classes in this package can synchronize on.
 */
package javalin.service;

final class SharedLocks {
    static final Object LOCK = new Object();
}
