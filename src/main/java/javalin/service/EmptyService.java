/*
 * Declares an empty, final service type with no members or behavior.
 */
package javalin.service;

public final class EmptyService {}
