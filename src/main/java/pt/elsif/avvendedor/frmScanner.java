/*
 * Opens the camera to read one barcode of any format and returns its text to the calling activity.
 * onResume builds a BarcodeDetector and a CameraSource each time and attaches a surface callback
 * that starts the camera once the surface exists. onPause releases that source. The detector's
 * processor finishes the activity with RESULT_OK and the value under "barcode" at the first
 * detection. Touching the preview calls cameraFocus, which uses reflection to reach the Camera
 * inside CameraSource and sets a focus area around the touch point.
 */
package pt.elsif.avvendedor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class frmScanner extends Activity {

    /**
     * Comes from the "opcao" extra and is only shown as text in txtInfo.
     */
    String m_opcao = "";
    //below class instances are very essential to the scanner functionality
    SurfaceView surfaceView;
    private Camera.Parameters params;
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    private Camera camera;
    private SurfaceHolder.Callback mSurfaceCallback;
    TextView txtInfo;

    private boolean mExecOnPause = true;


    private static final int REQUEST_CAMERA_PERMISSION = 201;

    private void initViews() {
    }

    /**
     * Callers read the scanned value from the result intent's "barcode" extra when the result is
     * RESULT_OK.
     */
    public static Intent GetBaseIntent(Context ctx,String opcao) {
        Intent i = new Intent(ctx, frmScanner.class);
        Bundle b = new Bundle();
        b.putString("opcao",opcao);
        i.putExtras(b);
        return i;

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmscanner);

        Intent intent = getIntent();
        Bundle params = intent.getExtras();
        if(params != null){
            if(params.containsKey("opcao"))
                m_opcao = params.getString("opcao");
        }

        surfaceView = (SurfaceView) findViewById(R.id.cameraview);
        txtInfo = (TextView) findViewById(R.id.act_qrcodescanner_info);
        txtInfo.setText(m_opcao);
    }

    private void initialiseDetectorsAndSources() {

        barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();

        CameraSource.Builder builder = new CameraSource.Builder(this, barcodeDetector);
        // Requests an 800 by 800 preview, with autofocus and the auto focus mode, which
        // cameraFocus sets again on touch.
        builder.setRequestedPreviewSize(800,800);
        builder.setAutoFocusEnabled(true);
        builder.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

        cameraSource = builder.build();

        // onResume runs this each time, so the old callback is removed first; otherwise it would
        // keep a reference to the source released in onPause.
        if (mSurfaceCallback != null) {
            surfaceView.getHolder().removeCallback(mSurfaceCallback);
        }
        mSurfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    if (ActivityCompat.checkSelfPermission(frmScanner.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(surfaceView.getHolder());
                    } else {
                        // Without permission the scanner asks for it, then at once finishes with
                        // RESULT_CANCELED, so the caller must open the scanner again once access
                        // is granted.
                        ActivityCompat.requestPermissions(frmScanner.this, new
                                String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                cameraSource.stop();
            }
        };
        surfaceView.getHolder().addCallback(mSurfaceCallback);
        // When returning from pause the surface may still be valid, so surfaceCreated would not
        // fire again; calling it directly restarts the new camera source.
        if (surfaceView.getHolder().getSurface() != null && surfaceView.getHolder().getSurface().isValid()) {
            mSurfaceCallback.surfaceCreated(surfaceView.getHolder());
        }

        //surfaceview listener
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                cameraFocus(event, cameraSource, Camera.Parameters.FOCUS_MODE_AUTO);
                // Returning false leaves the touch event unconsumed.
                return false;
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> qrcodes = detections.getDetectedItems();
                // Only the first detected item is used; detections with no items are ignored and
                // scanning goes on.
                if (qrcodes.size() != 0) {

                    mExecOnPause = false;

                    Intent output = new Intent();
                    output.putExtra("barcode", qrcodes.valueAt(0).displayValue);
                    setResult(Activity.RESULT_OK, output);
                    finish();

                }
            }
        });

    }

    /**
     * Returns true only when it found a non-null Camera in a field of CameraSource and set its
     * focus parameters; it returns false if there is no such field, the value is null or access
     * fails.
     */
    private boolean cameraFocus(@NonNull MotionEvent event, @NonNull CameraSource cameraSource, @NonNull String focusMode) {
        Rect rect_touch;
        Rect rect_focus;

        Field[] declaredFields = CameraSource.class.getDeclaredFields();
        int pid = event.findPointerIndex(event.getPointerId(0));
        float touchX = event.getX(pid);
        float touchY = event.getY(pid);
        float touchM = event.getTouchMajor();
        float touchm = event.getTouchMinor();
        rect_touch = new Rect((int) (touchX - touchM / 2), (int) (touchY - touchm / 2), (int) (touchX + touchM / 2), (int)
                (touchY + touchm / 2));

        rect_focus = new Rect();
        // Maps view pixels to the camera's -1000..1000 area space: on a 1000-pixel-wide view, a
        // left edge of 250 gives 250*2000/1000-1000 = -500.
        rect_focus.set((rect_touch.left * 2000) / surfaceView.getWidth() - 1000, (rect_touch.top * 2000) / surfaceView.getHeight()
                - 1000, (rect_touch.right * 2000) / surfaceView.getWidth() - 1000, (rect_touch.bottom * 2000) / surfaceView.getHeight()
                - 1000);
        // Clamps the rectangle because a touch near the edge makes it stretch past the view, which
        // would give values outside the range the camera takes.
        rect_focus.set(Math.max(rect_focus.left, -1000), Math.max(rect_focus.top, -1000),
                Math.min(rect_focus.right, 1000), Math.min(rect_focus.bottom, 1000));

        ArrayList<Camera.Area> focusList = new ArrayList<>();
        // The area weight is 1000; it is the only area in the list.
        Camera.Area focusArea = new Camera.Area(rect_focus, 1000);

        focusList.add(focusArea);

        // Stops at the first field of type Camera, whether or not reading it succeeds.
        for (Field field : declaredFields) {
            if (field.getType() == android.hardware.Camera.class) {
                field.setAccessible(true);
                try {
                    this.camera = (Camera) field.get(cameraSource);
                    if (camera != null) {
                        params = camera.getParameters();
                        params.setFocusMode(focusMode);
                        params.setFocusAreas(focusList);
                        camera.setParameters(params);
                        // Starts a focus run on the new area; the callback ignores the outcome.
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean b, Camera camera) {
                            }
                        });

                        return true;
                    } else {
                        return false;
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mExecOnPause = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Released on every pause; onResume builds a new detector and source, because a released
        // CameraSource is not started again here.
        cameraSource.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initialiseDetectorsAndSources();
        mExecOnPause = true;
    }
}
