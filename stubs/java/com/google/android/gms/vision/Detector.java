// Stand-in for com.google.android.gms.vision.Detector of Google Play services vision (a camera
// barcode scanner, not available here). Detections reach the processor only from a camera, and
// there is none here, so it never receives any.
package com.google.android.gms.vision;

import android.util.SparseArray;

/** Hands detected items of type T to its processor. */
public class Detector<T> {

	private Processor<T> m_processor;

	/** Receives the items detected in each camera frame. */
	public interface Processor<T> {
		void release();

		void receiveDetections(Detections<T> detections);
	}

	/** The items detected in one frame. */
	public static class Detections<T> {

		private final SparseArray<T> m_itens;

		Detections(SparseArray<T> itens) {
			m_itens = itens;
		}

		public SparseArray<T> getDetectedItems() {
			return m_itens;
		}
	}

	public void setProcessor(Processor<T> processor) {
		m_processor = processor;
	}

	// Called when the camera source is released.
	void release() {
		// Reached only through CameraSource.release here; Google's Detector has a public release()
		// that apps call themselves.
		if (m_processor != null)
			m_processor.release();
	}
}
