// Stand-in for a Firebase Performance trace: stopping it reports nothing.
package com.google.firebase.perf.metrics;

public final class Trace {
    public void stop() {
    }
}
