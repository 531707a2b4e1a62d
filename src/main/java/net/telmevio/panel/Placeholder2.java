/*
 * Declares an empty public final class with no fields or methods.
 */
package net.telmevio.panel;

public final class Placeholder2 {}
