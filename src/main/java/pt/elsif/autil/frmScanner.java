/*
 * Shows the camera preview on a SurfaceView and decodes a barcode or QR code from it. Once the
 * surface exists, the camera opens and delivers one preview frame at a time. onPreviewFrame turns
 * each frame into a grey bitmap and decodes it in a LeImagem background task. A found code closes
 * the screen with a result. Otherwise the task asks for the next single frame, so only one frame
 * is ever being decoded. mCamera is shared by the surface callbacks and the task; it is null once
 * surfaceDestroyed has released the camera.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * Reads a barcode or QR code with the camera and returns it as RESULT_OK with the extra "barcode".
 * Back or Cancelar return RESULT_CANCELED with no data.
 */
@SuppressWarnings("deprecation")
public class frmScanner extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Context mctx;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; LeImagem checks it for null so it
	 * does not re-arm a camera that has already been released.
	 */
	private Camera mCamera;

	/**
	 * Packs the mode string into the extras under the key "mode"; the caller starts the returned
	 * intent for a result.
	 */
	public static Intent GetBaseIntent(Context ctx, String mode) {
		Intent it = new Intent(ctx, frmScanner.class);
		Bundle b = new Bundle();
		b.putString("mode", mode);
		it.putExtras(b);
		return it;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mctx = this;
		// A paisagem do sensor: a imagem chega sem rodar
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.frmscanner);
		setTitle("AUtil - Leitura de Código");

		SurfaceView svScanner = (SurfaceView) findViewById(R.id.svScanner);
		svScanner.getHolder().addCallback(this);

		Button butCancelar = (Button) findViewById(R.id.butCancelar);
		butCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open() takes the first back-facing camera; it throws if the camera is in use
			// or missing, and the catch below then ends the screen.
			mCamera = Camera.open();
			Camera.Parameters params = mCamera.getParameters();
			// Continuous focus is set only when the device lists it; otherwise the camera's
			// default focus mode is kept.
			if (params.getSupportedFocusModes() != null && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				mCamera.setParameters(params);
			}
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			// A one-shot callback delivers a single frame; the next one is only requested after
			// that frame's decode fails.
			mCamera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			// The screen finishes with no result set, so the caller gets RESULT_CANCELED, the same
			// as Cancelar.
			Toast.makeText(mctx, "Não foi possível abrir a câmara", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			// Clears any pending frame callback before stopping and releasing the camera, so no
			// frame reaches a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The frame size is read from the camera's current parameters, so it matches the byte
		// array the callback just delivered.
		Camera.Size tam = camera.getParameters().getPreviewSize();
		new LeImagem().execute(Frame2Bitmap(data, tam.width, tam.height));
	}

	/**
	 * A preview frame (NV21) starts with its luminance plane, one byte per pixel: a grey bitmap.
	 */
	public static Bitmap Frame2Bitmap(byte[] data, int width, int height) {
		// Only the first width*height bytes, the luminance plane, are read; the chroma bytes after
		// them are ignored.
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int y = data[i] & 0xFF;
			// Copies the byte into red, green and blue with full alpha; for example, y = 0x80
			// gives 0xFF808080, a mid grey.
			pixels[i] = 0xFF000000 | (y << 16) | (y << 8) | y;
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Returns the code found in the picture, or null when there is none.
	 */
	public static String LeCodigo(Bitmap bmp) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pixels = new int[w * h];
		// RGBLuminanceSource needs the pixels as an int array, so the bitmap is read back with its
		// width as the row stride.
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		try {
			// MultiFormatReader tries each supported barcode and QR format; HybridBinarizer turns
			// the grey levels into black and white first.
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
		} catch (NotFoundException e) {
			return null;
		}
	}

	private class LeImagem extends AsyncTask<Bitmap, Void, String> {
		@Override
		protected String doInBackground(Bitmap... params) {
			return LeCodigo(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread after decoding, so setResult and finish are called from the
			// activity's own thread.
			if (result != null) {
				Intent data = new Intent();
				data.putExtra("barcode", result);
				setResult(RESULT_OK, data);
				finish();
			} else if (mCamera != null) {
				// Sem código nesta imagem: pede a seguinte
				mCamera.setOneShotPreviewCallback(frmScanner.this);
			}
		}
	}
}
