/*
 * Tracks one publish attempt. Submitting needs agreement and no attempt already in flight; failed
 * allows a retry, and accepted or close ends the attempt for good. Agreement can't change while
 * busy or closed.
 */
package com.veldario.buspassenger;

final class TravelPublishConsent {
    private boolean agreed;
    private boolean busy;
    private boolean closed;

    void agree(boolean value) {
        if (!busy && !closed) agreed = value;
    }

    boolean canSubmit() {
        return agreed && !busy && !closed;
    }

    boolean begin() {
        if (!canSubmit()) return false;
        busy = true;
        return true;
    }

    void failed() {
        busy = false;
    }

    boolean accepted() {
        if (closed || !busy || !agreed) return false;
        closed = true;
        return true;
    }

    void close() {
        closed = true;
    }
}
