/*
 * Immutable value holding a Fragment class, its argument Bundle and a tag string, all set once in
 * the constructor.
 */
package com.alnoro.wrenda.commonlibrary.model;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public final class FragmentTab {
    public final Class<? extends Fragment> fragmentClass;
    public final Bundle args;
    public final String tag;

    public FragmentTab(Class<? extends Fragment> fragmentClass, Bundle args, String tag) {
        this.fragmentClass = fragmentClass;
        this.args = args;
        this.tag = tag;
    }
}
