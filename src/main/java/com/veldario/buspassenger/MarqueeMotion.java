package com.veldario.buspassenger;

final class MarqueeMotion {
    // One cycle: hold at start, scroll to the end, hold at the end, scroll back.
    static float offset(long elapsedMs, float overflowPx, float speedPxPerSecond) {
        // Zero or negative inputs give no offset.
        if (overflowPx <= 0f || speedPxPerSecond <= 0f || elapsedMs <= 0L) return 0f;
        double travel = overflowPx / speedPxPerSecond * 1000.0;
        double hold = 1600.0;
        // Example: 48px at 24px/s gives a travel of 2000ms and a cycle of 7200ms, so at 2600ms the
        // offset is 24px.
        double cycle = travel * 2.0 + hold * 2.0;
        double phase = elapsedMs % cycle;
        if (phase < hold) return 0f;
        if (phase < hold + travel) return (float) ((phase - hold) / travel * overflowPx);
        if (phase < hold * 2.0 + travel) return overflowPx;
        return (float) (overflowPx - (phase - 2.0 * hold - travel) / travel * overflowPx);
    }
}
