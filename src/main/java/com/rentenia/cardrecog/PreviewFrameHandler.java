/*
 * Receives camera preview frames. While recognition is on and no frame is being processed, it
 * stores the frame on the preview and posts the frame processor to the preview's handler;
 * otherwise it returns the buffer to the camera.
 */
package com.rentenia.cardrecog;

import android.hardware.Camera;

final class PreviewFrameHandler implements Camera.PreviewCallback 
{

    final CamaraPreview preview;

    PreviewFrameHandler(final CamaraPreview preview)
    {
        this.preview = preview;
    }

    @Override
    public final synchronized void onPreviewFrame(byte[] data, Camera camera)
    {
        if (data == null || camera == null || preview.overlay == null)
        {
            return;
        }

        if (this.preview.recognizing && !this.preview.processing)
        {
        	this.preview.frameData = data;
        	preview.handler.post(preview.frameProcessor);
        }
        else
        {
            camera.addCallbackBuffer(data);
        }
    }

}
