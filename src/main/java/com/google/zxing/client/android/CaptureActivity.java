/*
 * Scans a QR code from the camera preview and reports one result. onResume opens the camera and
 * onCreate's SurfaceView supplies the surface; the preview starts only when both exist. Each
 * preview frame is decoded with a QRCodeReader. The first decoded code, a camera failure or a back
 * press goes through onScanned, which passes the result to PnZxingHelper.onResult and closes the
 * activity. The finished flag keeps any later frame or event from reporting again, and onPause
 * releases the camera.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pn.sdk.util.Logger;

import java.io.IOException;

/**
 * 扫码页面：相机预览帧经zxing解码，得到二维码后回调PnZxingHelper并关闭页面。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "PnSDK CaptureActivity";

    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private Camera.Size previewSize;
    /**
     * Set on the first result and never cleared, so each activity instance reports at most once.
     */
    private boolean finished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewCallback(this);
            startPreview();
        } catch (RuntimeException e) {
            Logger.error(TAG, "打开相机失败: " + e.getMessage());
            // When the camera cannot open, the report carries an empty code and "camera error: "
            // plus the message.
            onScanned("", "camera error: " + e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The frame callback is cleared before stopping and releasing, so no frame reaches
            // this activity once the camera is released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back does not call super: it reports an empty code with the message "cancel", and
        // onScanned's finish closes the screen.
        onScanned("", "cancel");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // onResume and surfaceCreated can come in either order; whichever runs second finds both
        // the camera and the surface and starts the preview.
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }

    private void startPreview() {
        // Returns without doing anything until both the camera and the surface are present.
        if (camera == null || surfaceHolder == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            Logger.error(TAG, "相机预览失败: " + e.getMessage());
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (finished) {
            return;
        }
        // Uses the whole frame at the size read in onResume, not mirrored; only the luminance
        // plane at the start of the buffer is read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // The code text goes to the listener with an empty error message.
            onScanned(result.getText(), "");
        } catch (ReaderException e) {
            // 当前帧没有可识别的二维码，继续等待下一帧
        } finally {
            // Runs after every frame, decoded or not, so the reader starts fresh on the next
            // frame.
            reader.reset();
        }
    }

    private void onScanned(String qrCode, String errorMsg) {
        if (finished) {
            return;
        }
        finished = true;
        // The order id is always empty when the result comes from this screen.
        PnZxingHelper.onResult(qrCode, "", errorMsg);
        finish();
    }
}
