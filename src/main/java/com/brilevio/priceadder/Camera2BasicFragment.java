/*
 * Runs the back camera's live preview into a TextureView and hands out its current frame. Once the
 * view's surface exists (through its listener, or at once on resume), openCamera checks the camera
 * permission, picks the first back-facing camera and its first listed output size, and opens it.
 * The device callback then builds a repeating preview request on that surface. The device and
 * session fields are shared by the callbacks and closeCamera, which onPause calls, so a later
 * resume opens the camera again if the surface is available. All camera callbacks run on the main
 * looper through mHandler.
 */
package com.brilevio.priceadder;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Arrays;

/**
 * Shows the back camera's preview in an AutoFitTextureView. snap() returns what it shows.
 */
public class Camera2BasicFragment extends Fragment {

    /**
     * Request code for the camera permission; this class has no result handler, so the code only
     * tags the request.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private AutoFitTextureView mTextureView;
    private CameraDevice mCameraDevice;
    /**
     * Set only after the session is configured; closeCamera closes it before the device.
     */
    private CameraCaptureSession mCaptureSession;
    /**
     * The size the chosen camera lists first for SurfaceTexture output; it sets both the view's
     * ratio and the texture's buffers, so openCamera must set it before createCameraPreviewSession
     * runs.
     */
    private Size mPreviewSize;
    /**
     * Main-looper handler, so camera callbacks touch the views and these fields on the UI thread
     * without locking.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Opens the camera as soon as the view's surface exists; size changes are ignored, and
     * returning true on destroy lets the view release the texture itself.
     */
    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    /**
     * Opening stores the device and starts the preview; a disconnect or any error closes the
     * device and clears the field, so closeCamera and onConfigured see null and skip it.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            mCameraDevice = cameraDevice;
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            onDisconnected(cameraDevice);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera2_basic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // onResume reads this field, so it must be set here before the fragment resumes.
        mTextureView = view.findViewById(R.id.texture);
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from the permission request resumes the fragment, which tries again.
        if (mTextureView.isAvailable()) {
            // Otherwise the listener's onSurfaceTextureAvailable opens the camera once the surface
            // arrives.
            openCamera();
        }
    }

    @Override
    public void onPause() {
        // Closes the session first, then the device, before the fragment finishes pausing.
        closeCamera();
        super.onPause();
    }

    public Bitmap snap() {
        // A copy of the frame the view shows, at the view's size; TextureView gives null while its
        // surface is not available.
        return mTextureView.getBitmap();
    }

    private void openCamera() {
        // Without the permission it only asks and returns; the camera opens on a later call, such
        // as the next onResume.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        CameraManager manager = (CameraManager)getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            // Takes the first camera in list order that reports a back-facing lens and returns
            // after opening it; with none, nothing opens and no error is raised.
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    StreamConfigurationMap map = characteristics.get(
                            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    // With the single 1440x1080 size that Start registers, the view is given a
                    // ratio of 1080:1440 on the next line.
                    mPreviewSize = map.getOutputSizes(SurfaceTexture.class)[0];
                    // The phone is upright, so the sensor's width runs down the screen.
                    mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
                    // Opening is asynchronous: mStateCallback.onOpened continues with
                    // createCameraPreviewSession on mHandler.
                    manager.openCamera(cameraId, mStateCallback, mHandler);
                    return;
                }
            }
        } catch (CameraAccessException e) {
            // Access errors are only logged, and the preview stays blank.
            e.printStackTrace();
        }
    }

    private void closeCamera() {
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }

    private void createCameraPreviewSession() {
        try {
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            // Buffers match the camera size, e.g. 1440x1080, not the view's size; the view's
            // aspect ratio handles the on-screen shape.
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            Surface surface = new Surface(texture);
            final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            // The session's only output is the same surface the request targets, since a request
            // may only target surfaces its session was configured with.
            mCameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // The device may have been closed, e.g. by onPause, while the session was
                    // being configured.
                    if (mCameraDevice == null) {
                        return;
                    }
                    mCaptureSession = session;
                    try {
                        // Repeats the preview request until the session closes; there is no
                        // capture callback, because only the frames on the view are used.
                        session.setRepeatingRequest(builder.build(), null, mHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                }
            }, mHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
}
