// Stand-in for the Tune attribution SDK: takes the calls and reports nothing.
package com.tune;

import android.content.Context;

public final class Tune {
    private Tune() {
    }

    public static void init(Context context, String advertiserId, String conversionKey) {
    }
}
