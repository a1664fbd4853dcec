/*
 * The camera follows the activity lifecycle: onResume opens it, previews into an off-screen
 * texture and registers this activity as the frame callback, and onPause undoes all of that.
 * onPreviewFrame tries ZXing QR decoding on each frame until one succeeds.
 */
package cn.fenvibex.yuntoken.challenge.appV2.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import cn.fenvibex.yuntoken.challenge.appV2.util.SystemAttributes;

/**
 * 二维码扫描：打开相机，逐帧识别预览画面，识别到二维码后以"result"返回其内容
 */
public class MipcaActivityCapture extends Activity implements Camera.PreviewCallback {
	private Camera camera;
	private SurfaceTexture texture;

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
			// A preview needs a target, and a SurfaceTexture provides one without a view on
			// screen.
			camera.setPreviewTexture(texture = new SurfaceTexture(0));
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Log.e(SystemAttributes.APP_LOG_KEY, "打开相机失败", e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The callback is removed before stopping and releasing, so no frame reaches a
			// released camera. camera is then cleared so a second pause does nothing.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
			texture.release();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			// The luminance source reads the first width × height bytes of the frame as
			// brightness, which is the Y plane of the default NV21 preview format. The whole frame
			// is scanned without cropping.
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
			setResult(RESULT_OK, new Intent().putExtra("result", result.getText()));
			finish();
		} catch (Exception e) {
			// 本帧没有二维码，继续识别下一帧
		}
	}
}
