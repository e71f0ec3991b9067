/*
 * Picks a cover page's background from its parent book and reports it as a color or a pattern
 * name. A fixed cover color string comes first. Next comes the layout template's default
 * background, when it should be shown. Failing that, the book's cover color or its book background
 * is used, and a blacklist-filtered background can replace any of these. getBgColor and
 * getBgPatternName repeat this selection and then read their own kind of value from it, unwrapping
 * a Theme to its cover background.
 */
package com.zalrolix.wrenda.mode;

import android.graphics.Color;
import android.os.Parcel;
import android.text.TextUtils;

import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundSpec;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundSpec.BackgroundType;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.Theme;

import org.json.JSONObject;

/**
 * A cover page, front or rear: its background comes from the parent book's cover settings.
 */
public abstract class WDPageCover extends WDPage {

    protected WDPageCover(Parcel in) {
        super(in);
    }

    protected WDPageCover(JSONObject layout, PhotoBook book) {
        super(layout, book);
    }

    protected WDPageCover(PageType type) {
        super(type);
    }

    @Override
    public int getBgColor() {
        if(isBgFixed() && !TextUtils.isEmpty(getFixedBgColor())){
            // If the fixed color string fails to parse, the stack trace is printed and the method
            // goes on to the book-derived background instead of failing.
            try{
                return Color.parseColor(getFixedBgColor());
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if (parentBook == null)
            return Color.WHITE;

        BackgroundSpec bg = null;
        if (isShouldShowDefaultBackground() && haveDefaultBackground()) {
            bg = getLayoutTemplate().getDefaultBackground();
        } else {
            // In select-cover mode only a manually set cover color replaces the book background;
            // otherwise any set cover color does.
            if (isInSelectCoverMode()) {
                if (parentBook.isBgColorCoverManuallySet()) {
                    bg = parentBook.getPngColor();
                } else {
                    bg = parentBook.getBookBg();
                }
            } else {
                if (parentBook.isBgColorCoverSet())
                    bg = parentBook.getPngColor();
                else
                    bg = parentBook.getBookBg();
            }
        }
        // Filter blacklist pattern
        if (isShouldFilterBgBlacklist()) {
            // The filtered result replaces whatever was chosen above, including the default
            // template background.
            bg = getBgAfterFilterBlacklist();
        }

        // White is returned when no spec was chosen, when it is a pattern, or when it is a theme
        // whose cover background is not a color.
        int c = Color.WHITE;
        if (bg != null) {
            if (bg.getType() == BackgroundType.COLOR) {
                c = ((ColorBackground) bg).getColorInt();
            } else if (bg.getType() == BackgroundType.THEME) {
                Theme th = (Theme) bg;
                if (th.getCoverBg() != null && th.getCoverBg().getType() == BackgroundType.COLOR)
                    c = ((ColorBackground) th.getCoverBg()).getColorInt();
            }
        }
        return c;
    }

    @Override
    public BackgroundSpec getBgObj() {
        // Unlike getBgColor, this skips the default-background, select-cover-mode and blacklist
        // checks, so it can return a different spec than the one that is painted.
        if (parentBook == null)
            return null;
        if (parentBook.isBgColorCoverSet())
            return parentBook.getPngColor();
        return parentBook.getBookBg();
    }

    @Override
    public boolean isBgFixed() {
        return parentBook != null && parentBook.isCoverBgFixed();
    }

    @Override
    public String getFixedBgColor() {
        if(parentBook != null && parentBook.isCoverBgFixed()){
            return parentBook.getCoverFixedBg();
        }else{
            return null;
        }
    }

    @Override
    public boolean isBgPattern() {
        // A fixed cover color rules out a pattern even when the book background is one.
        if(isBgFixed()){
            return false;
        }
        return !TextUtils.isEmpty(getBgPatternName());
    }

    @Override
    public String getBgPatternName() {
        if (parentBook == null)
            return null;
        BackgroundSpec bg = null;
        if (isShouldShowDefaultBackground() && haveDefaultBackground())
            bg = getLayoutTemplate().getDefaultBackground();
        else if (isInSelectCoverMode()) {
            if (parentBook.isBgColorCoverManuallySet())
                bg = parentBook.getPngColor();
            else
                bg = parentBook.getBookBg();
        } else {
            if (parentBook.isBgColorCoverSet())
                bg = parentBook.getPngColor();
            else
                bg = parentBook.getBookBg();
        }
        // Filter blacklist pattern
        if (isShouldFilterBgBlacklist()) {
            bg = getBgAfterFilterBlacklist();
        }

        // Stays null for a color spec or a theme whose cover background is not a pattern, so
        // isBgPattern then returns false.
        String ret = null;
        if (bg != null) {
            if (bg.getType() == BackgroundType.PATTERN) {
                ret = ((PatternBackground) bg).getName();
            } else if (bg.getType() == BackgroundType.THEME) {
                Theme th = (Theme) bg;
                if (th.getCoverBg() != null && th.getCoverBg().getType() == BackgroundType.PATTERN)
                    ret = ((PatternBackground) th.getCoverBg()).getName();
            }
        }
        return ret;
    }
}
