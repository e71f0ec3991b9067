/*
 * Contract between a caption editor and its host: click callbacks report the chosen alignment,
 * RGBA colour string, size or font (with the previous font), getters return the caption's current
 * values, and the host can be asked to hide the soft keyboard.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import com.zalrolix.wrenda.mode.CaptionFont;
import com.zalrolix.wrenda.mode.WDCaption;

public interface CaptionEditListener {

    void hideViewSoftKeyboard();

    void onClickText();

    void onClickTextAlign(WDCaption.Alignment align);

    void onClickTextColor(String rgba);

    void onClickTextName(CaptionFont oldFontInfo, CaptionFont selectedFontInfo);

    void onClickTextSize(WDCaption.TextSize size);

    String getCaptionColor();

    WDCaption.Alignment getCaptionAlgin();

    WDCaption.TextSize getCaptionSize();

    CaptionFont getCaptionFont();
}
