/*
 * Declares an empty, final public class with no fields or methods.
 */
package net.telmevio.panel;

public final class EmptyHolder { }
