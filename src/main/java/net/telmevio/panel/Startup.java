package net.telmevio.panel;

/**
 * Called before a notification channel is created; nothing needs preparing there at present.
 */
final class Startup {
    static void prepare() {
    }
}
