package com.zalrolix.wrenda.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrolix.wrenda.PurpleRainApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Eagerly created singleton that caches one Typeface per FONT_TYPE for the life of the process.
 */
public class FontHelper {

    private static FontHelper ourInstance = new FontHelper();

    private Typeface m_typeFace_Roboto_Light;
    private Typeface m_typeFace_Roboto_Medium;
    private Typeface m_typeFace_Roboto_Regular;
    private Typeface m_typeFace_TradeGothicLTPro;

    public static FontHelper getInstance() {
        return ourInstance;
    }

    private FontHelper() {
        init();
    }

    private void init() {

    }


    public enum FONT_TYPE {
        ROBOTO_LIGHT,
        ROBOTO_MEDIUM,
        ROBOTO_REGULAR,
        TradeGothicLTPro;
    }

    /**
     * Each typeface is created from assets on first request and reused afterwards, so context
     * matters only on that first call. A null fontType makes the switch throw a
     * NullPointerException.
     */
    public Typeface getTypeface(Context context, FONT_TYPE fontType) {
        Typeface result = null;

        switch (fontType) {
            case ROBOTO_LIGHT:
                if (this.m_typeFace_Roboto_Light == null) {
                    this.m_typeFace_Roboto_Light = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
                }
                result = this.m_typeFace_Roboto_Light;

                break;

            case ROBOTO_MEDIUM:
                if (this.m_typeFace_Roboto_Medium == null) {
                    this.m_typeFace_Roboto_Medium = Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");
                }
                result = this.m_typeFace_Roboto_Medium;

                break;

            case ROBOTO_REGULAR:
                if (this.m_typeFace_Roboto_Regular == null) {
                    this.m_typeFace_Roboto_Regular = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
                }
                result = this.m_typeFace_Roboto_Regular;

                break;

            case TradeGothicLTPro:
                if (this.m_typeFace_TradeGothicLTPro == null) {
                    this.m_typeFace_TradeGothicLTPro = Typeface.createFromAsset(context.getAssets(), "Linotype-TradeGothicLTPro-BdCn20.otf");
                }
                result = this.m_typeFace_TradeGothicLTPro;
                break;
        }

        return result;
    }

    /**
     * Changes only the children of root, not root itself. It recurses into child ViewGroups that
     * are not TextViews.
     */
    public void changeFonts(Context context, ViewGroup root, FONT_TYPE fontType) {
        Typeface tf = getTypeface(context, fontType);

        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof TextView) {
                ((TextView) v).setTypeface(tf);
            } else if (v instanceof Button) {
                ((Button) v).setTypeface(tf);
            } else if (v instanceof EditText) {
                ((EditText) v).setTypeface(tf);
            } else if (v instanceof ViewGroup) {
                changeFonts(context, (ViewGroup) v, fontType);
            }
        }
    }


    /**
     * Load the cached copy of a typeface from res/raw .
     *
     * @param rawResId an integer whose value identifies the typeface .
     * @param preferTemp not used.
     * @return the typeface or <code>null</code> if no cached copy exists.
     */
    public Typeface loadTypeface_light(int rawResId, boolean preferTemp) {
        // Only reads the cache and never copies the resource. For example, id 0x7f0b0001 maps to
        // "font_0x7f0b0001" in the cache directory.
        Context context = PurpleRainApp.getLastInstance();
        File file = new File(context.getCacheDir(), "font_0x" + Integer.toHexString(rawResId));
        if (file.exists()) {
            return loadTypeface(file, true);
        } else {
            return null;
        }
    }

    /**
     * Load a typeface from file .
     *
     * @param file the file where the typeface are saved in .
     * @param updated indicate whether the typeface should be loaded .
     * @return the typeface or <code>null</code> if any error
     *  occurred .
     */
    private Typeface loadTypeface(File file, boolean updated) {
        // Returns null without reading the file when updated is false.
        if (!file.exists() || !updated) {
            return null;
        } else {
            try {
                return tryToLoadRawTypeface(file);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Try to create the typeface from file .
     *
     * @param file the file where the typeface is saved in .
     * @return be created typeface .
     */
    public Typeface tryToLoadRawTypeface(File file) throws Exception {
        // Turns a null result into an exception, so callers handle every failure in a single
        // catch.
        Typeface typeface = Typeface.createFromFile(file);
        if (typeface == null) {
            throw new NullPointerException();
        }
        return typeface;
    }

    /**
     * Load a copy typeface from res/raw.
     *
     * @param rawResId an integer whose value identifies the typeface .
     * @param preferTemp not used.
     * @return the typeface or <code>null</code> if it can't be loaded.
     */
    public Typeface loadTypeface(int rawResId, boolean preferTemp) {
        return loadRawTypeface(rawResId);
    }
    /**
     * Load a raw typeface from res/raw , using the cached copy if there is one.
     *
     * @param rawResId an integer whose value identifies the typeface .
     * @return the typeface
     */
    protected Typeface loadRawTypeface(int rawResId) {
        // Uses the same cache file name as loadTypeface_light, so the copy written here is what
        // that method later finds.
        Context context = PurpleRainApp.getLastInstance();

        File file = new File(context.getCacheDir(), "font_0x" + Integer.toHexString(rawResId));
        if (file.exists()) {
            return loadTypeface(rawResId, file, true);
        } else {
            return loadTypeface(rawResId, file, false);
        }
    }

    /**
     * Load a raw typeface from res/raw .
     *
     * @param rawResId an integer whose value identifies the typeface .
     * @param file the file where the raw typeface is copied to .
     * @param updated whether to try the existing file first; if that fails,
     *            the raw resource is copied to the file again .
     * @return the typeface or <code>null</code> if any error occurred .
     */
    private Typeface loadTypeface(int rawResId, File file, boolean updated) {
        // An existing copy is tried first. If it fails to load, the code falls through and
        // recopies the resource, and FileOutputStream truncates the old file.
        if (file.exists() && updated) {
            try {
                return tryToLoadRawTypeface(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        InputStream in = null;
        OutputStream fos = null;
        try {
            Context context = PurpleRainApp.getLastInstance();
            in = context.getResources().openRawResource(rawResId);
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int count = 0;
            // read returns -1 at end of stream. The loop also stops if a read returns 0.
            while ((count = in.read(buffer)) > 0) {
                fos.write(buffer, 0, count);
            }
            fos.flush();
            fos.close();
            in.close();
            return tryToLoadRawTypeface(file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fos != null) {
                try { fos.close(); } catch (Exception ignored) { }
            }
            if (in != null) {
                try { in.close(); } catch (Exception ignored) { }
            }
        }
    }

}
