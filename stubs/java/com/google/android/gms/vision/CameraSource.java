// Stand-in for com.google.android.gms.vision.CameraSource of Google Play services vision (a
// camera barcode scanner, not available here). There is no camera, so a started source delivers
// no frames and its detector detects nothing.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

/** Feeds camera frames to a detector (here: none, there is no camera). */
public class CameraSource {

	private final Detector<?> m_detector;

	private CameraSource(Detector<?> detector) {
		m_detector = detector;
	}

	/** Builds a CameraSource; the camera settings have nothing to act on here. */
	public static class Builder {

		private final Detector<?> m_detector;

		public Builder(Context context, Detector<?> detector) {
			// No null check: Google's Builder throws IllegalArgumentException for a null context
			// or detector, whereas here a null detector fails only in release().
			m_detector = detector;
		}

		public Builder setRequestedPreviewSize(int width, int height) {
			return this;
		}

		public Builder setAutoFocusEnabled(boolean enabled) {
			return this;
		}

		public Builder setFocusMode(String mode) {
			return this;
		}

		public CameraSource build() {
			return new CameraSource(m_detector);
		}
	}

	/** Starts the preview on the surface; no camera, so no frames follow. */
	public void start(SurfaceHolder holder) throws IOException {
	}

	/** Stops the preview; nothing runs without a camera. */
	public void stop() {
	}

	/** Stops and releases the detector's processor. */
	public void release() {
		stop();
		m_detector.release();
	}
}
