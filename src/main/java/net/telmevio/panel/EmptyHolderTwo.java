package net.telmevio.panel;

/**
 * Declares an empty public final class with no fields or methods.
 */
public final class EmptyHolderTwo {
}
