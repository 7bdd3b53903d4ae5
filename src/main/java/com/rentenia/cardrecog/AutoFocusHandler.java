/*
 * Handles the end of an autofocus and ignores its success flag: clears the overlay's hide flag,
 * restarts the timer FrameProcessor measures from, and resets focus.
 */
package com.rentenia.cardrecog;

import android.hardware.Camera;

final class AutoFocusHandler implements Camera.AutoFocusCallback 
{

    final CamaraPreview preview;

    AutoFocusHandler(final CamaraPreview preview)
    {
        this.preview = preview;
    }

    @Override
    public final void onAutoFocus(boolean success, Camera camera)
    {
        preview.overlay.hideStatus();
        preview.startTime = System.currentTimeMillis(); //restart timing
        preview.onFocusComplete();
        CamaraPreview.resetFocus();
    }

}
