// Stand-in for Firebase Performance Monitoring: traces are taken and reported nowhere.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public final class FirebasePerformance {
    private FirebasePerformance() {
    }

    public static Trace startTrace(String traceName) {
        return new Trace();
    }
}
