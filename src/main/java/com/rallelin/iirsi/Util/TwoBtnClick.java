/*
 * Callback pair for a two-button choice: positive and negative taps.
 */
package com.rallelin.iirsi.Util;

public interface TwoBtnClick {

    void onPositiveClick();

    void onNegativeClick();
}
