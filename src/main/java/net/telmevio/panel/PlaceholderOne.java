/*
 * Declares an empty public final class that has no fields or methods.
 */
package net.telmevio.panel;

public final class PlaceholderOne {}
