/*
 * Tracks one translation attempt at a time with a generation counter: begin starts an attempt and
 * returns its number, complete and fail end it only if the number is still current, and change or
 * close invalidate every outstanding number.
 */
package com.veldario.buspassenger;

final class TranslationPreviewState {
    private int generation;
    private boolean busy;
    private boolean ready;
    private boolean closed;

    /**
     * Returns -1 while busy or closed; otherwise clears ready and returns the next generation, for
     * example 3 after 2.
     */
    int begin() {
        if (closed || busy) return -1;
        busy = true;
        ready = false;
        return ++generation;
    }

    /**
     * False once a newer begin or change has moved the generation, after close, or after the
     * attempt has ended.
     */
    boolean current(int value) {
        return !closed && busy && value == generation;
    }

    boolean complete(int value) {
        if (!current(value)) return false;
        busy = false;
        ready = true;
        return true;
    }

    boolean fail(int value) {
        if (!current(value)) return false;
        busy = false;
        ready = false;
        return true;
    }

    /**
     * Incrementing the generation alone makes every number issued earlier stale, even while busy.
     */
    void change() {
        generation++;
        busy = false;
        ready = false;
    }

    /**
     * Permanent: after close, begin always returns -1 and ready() and busy() report false.
     */
    void close() {
        change();
        closed = true;
    }

    boolean ready() { return !closed && ready && !busy; }
    boolean busy() { return !closed && busy; }
}
