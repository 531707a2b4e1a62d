/*
 * Declares an empty final class with no members or behavior.
 */
package net.telmevio.panel;

public final class Placeholder {}
