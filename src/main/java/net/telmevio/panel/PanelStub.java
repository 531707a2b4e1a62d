/*
 * Declares an empty public final class that has no members.
 */
package net.telmevio.panel;

public final class PanelStub {}
