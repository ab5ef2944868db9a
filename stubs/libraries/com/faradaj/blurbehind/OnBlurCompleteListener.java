/*
 * Stand-in for BlurBehind's completion callback (BlurBehind is not served here).
 */
package com.faradaj.blurbehind;

public interface OnBlurCompleteListener {
    void onBlurComplete();
}
