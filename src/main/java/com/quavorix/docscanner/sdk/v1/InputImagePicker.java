package com.quavorix.docscanner.sdk.v1;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.quavorix.docscanner.sdk.MobScannerSDK;
import com.quavorix.docscanner.sdk.config.CameraConfig;
import com.quavorix.docscanner.sdk.enums.ValvoNoTypes;
import com.quavorix.docscanner.sdk.exception.SdkNotInitializedException;
import com.quavorix.docscanner.sdk.helpers.Utils;
import com.quavorix.docscanner.sdk.ui.activity.CameraControlActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Starts image input from the SDK camera, the device camera or the gallery (built on the
 * com.esafirm.imagepicker library) and reads the resulting image paths.
 */
public class InputImagePicker {
    /**
     * IMAGE_PICKER_CAMERA is the default code for both fromCamera and fromDeviceCamera(Activity),
     * so a result with this code can come from either; getImages reads both result shapes.
     */
    public static final int IMAGE_PICKER_CAMERA = 1000;
    public static final int IMAGE_PICKER_GALLERY = 1001;

    /**
     * Open {@link CameraControlActivity} by passing default {@link CameraConfig}.
     *
     * @param activity The activity where {@link #onActivityResult(int, int, Intent)}
     *                 being implemented
     */
    public static void fromCamera(Activity activity) {
        // Uses the shared default request code IMAGE_PICKER_CAMERA.
        fromCamera(activity, IMAGE_PICKER_CAMERA, new CameraConfig());
    }

    /**
     * Open {@link CameraControlActivity} by passing given {@link CameraConfig}.
     *
     * @param activity The activity where {@link #onActivityResult(int, int, Intent)}
     *                 being implemented
     * @param config   The configuration you want to give to {@link CameraControlActivity}.
     *                 Look at {@link CameraConfig}
     */
    public static void fromCamera(Activity activity, CameraConfig config) {
        fromCamera(activity, IMAGE_PICKER_CAMERA, config);
    }

    /**
     * Open {@link CameraControlActivity} by passing default {@link CameraConfig}.
     *
     * @param activity    The activity where {@link #onActivityResult(int, int, Intent)}
     *                    being implemented
     * @param requestCode The request code that you pass to
     *                    {@link Activity#startActivityForResult(Intent, int)}
     */
    public static void fromCamera(Activity activity, int requestCode) {
        fromCamera(activity, requestCode, new CameraConfig());
    }

    /**
     * Open {@link CameraControlActivity} by passing given {@link CameraConfig} and request code.
     *
     * @param activity    The activity where {@link #onActivityResult(int, int, Intent)}
     *                    being implemented
     * @param config      The configuration you want to give to {@link CameraControlActivity}.
     *                    Look at {@link CameraConfig}
     * @param requestCode The request code that you pass to
     *                    {@link Activity#startActivityForResult(Intent, int)}
     */
    public static void fromCamera(Activity activity, int requestCode, CameraConfig config) {
        // When the SDK is not initialized this throws instead of returning, and no activity is
        // started.
        if (MobScannerSDK.isInitialized()) {
            Intent intent = new Intent(activity, CameraControlActivity.class);
            // The config is keyed by the full class name, so the receiving activity must read it
            // with the same key.
            intent.putExtra(CameraConfig.class.getName(), config);
            // Single image mode selects Document_SINGLE as the scan mode; every other config gets
            // Document.
            if (config.isSingleImageMode()) {
                intent.putExtra("scan_mode", ValvoNoTypes.Document_SINGLE);
            } else {
                intent.putExtra("scan_mode", ValvoNoTypes.Document);
            }
            // setFlags replaces all intent flags rather than adding to them.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(intent, requestCode);
        } else {
            throw new SdkNotInitializedException(Utils.SDK_NOT_INIT_ERROR);
        }
    }

    /**
     * Open {@link CameraControlActivity} in ID card scan mode with the default
     * {@link CameraConfig} and the given request code.
     *
     * @param activity    The activity where {@link #onActivityResult(int, int, Intent)}
     *                    being implemented
     * @param requestCode The request code that you pass to
     *                    {@link Activity#startActivityForResult(Intent, int)}
     */
    public static void captureIdCardFromCamera(Activity activity, int requestCode) {
        // This variant always uses a default CameraConfig, so callers cannot pass their own
        // settings for ID card scans.
        if (MobScannerSDK.isInitialized()) {
            Intent intent = new Intent(activity, CameraControlActivity.class);
            CameraConfig config = new CameraConfig();
            intent.putExtra(CameraConfig.class.getName(), config);
            intent.putExtra("scan_mode", ValvoNoTypes.ID_CARD);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(intent, requestCode);
        } else {
            throw new SdkNotInitializedException(Utils.SDK_NOT_INIT_ERROR);
        }
    }

    /**
     * Open device camera if cameraPermission is granted. Capture one image as an output.
     *
     * @param activity The activity where {@link #onActivityResult(int, int, Intent)}
     *                 being implemented
     */
    public static void fromDeviceCamera(Activity activity) {
        // Only checks the permission and never requests it; if it is missing the method returns
        // silently and onActivityResult is never called.
        boolean cameraPermissionGranted = ContextCompat
                .checkSelfPermission(activity.getApplicationContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        if (cameraPermissionGranted) {
            // Without EXTRA_OUTPUT the camera app returns a small thumbnail Bitmap under the
            // "data" extra, which getImages saves to a file.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A VmPolicy built with no detections replaces the process-wide policy, so any VM
            // checks set earlier are turned off for the whole app.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            activity.startActivityForResult(intent, IMAGE_PICKER_CAMERA);
        }
    }

    /**
     * Open device camera if cameraPermission is granted. Capture one image as an output.
     *
     * @param activity    The activity where {@link #onActivityResult(int, int, Intent)}
     *                    being implemented
     * @param requestCode The request code you pass to
     *                    {@link Activity#startActivityForResult(Intent, int)}
     */
    public static void fromDeviceCamera(Activity activity, int requestCode) {
        boolean cameraPermissionGranted = ContextCompat
                .checkSelfPermission(activity.getApplicationContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        if (cameraPermissionGranted) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Open {@link ImagePicker} by default.
     *
     * @param singleSelect To decide if user is allowed to pick only one image
     * @param activity     The activity where {@link #onActivityResult(int, int, Intent)}
     *                     being implemented
     */
    public static void fromGallery(Boolean singleSelect, Activity activity) {
        // Uses the default gallery code IMAGE_PICKER_GALLERY.
        fromGallery(singleSelect, activity, IMAGE_PICKER_GALLERY);
    }

    /**
     * Open {@link ImagePicker} by default.
     *
     * @param singleSelect To decide if user is allowed to pick only one image
     * @param activity     The activity where {@link #onActivityResult(int, int, Intent)}
     *                     being implemented
     * @param requestCode  The request code you pass to
     *                     {@link Activity#startActivityForResult(Intent, int)}
     */
    public static void fromGallery(Boolean singleSelect, Activity activity, int requestCode) {
        if (MobScannerSDK.isInitialized()) {
            // Both write and read storage permission must be granted. Unlike fromDeviceCamera,
            // this path also requires an initialized SDK.
            boolean writeExternalStorageGranted = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean readExternalStorageGranted = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            if (writeExternalStorageGranted && readExternalStorageGranted) {
                // The picker offers no camera tile and lists images by folder.
                ImagePicker imagePicker = ImagePicker.create(activity)
                        .showCamera(false)
                        .folderMode(true)
                        .toolbarFolderTitle("Select Image");
                // singleSelect is unboxed here, so it must not be null.
                if (singleSelect) {
                    imagePicker.single();
                }
                // A theme of 0 means no theme was set, and the picker keeps its own default look.
                if (MobScannerSDK.getTheme() != 0) {
                    imagePicker.theme(MobScannerSDK.getTheme());
                }
                // The result arrives in the activity's onActivityResult under requestCode.
                imagePicker.start(requestCode);
            } else {
                Log.e("ImagePicker", "WRITE_EXTERNAL_STORAGE or READ_EXTERNAL_STORAGE Permission not granted");
            }
        } else {
            throw new SdkNotInitializedException(Utils.SDK_NOT_INIT_ERROR);
        }
    }

    /**
     * @param intent  Intent result found from onActivityResult(result, requestCode, intent)
     * @param context Context object
     * @return Array list containing full path of the result image file
     */
    public static ArrayList<String> getImages(Intent intent, Context context) {
        // A null intent, as on a cancelled result, gives null rather than an empty list, so
        // callers must check for null.
        if (intent == null) {
            return null;
        }

        // Checked in order: gallery picks under "selectedImages", then a "files" list, then a
        // camera thumbnail under "data". The first match wins.
        if (intent.hasExtra("selectedImages")) {
            ArrayList<Image> imageArrayList = intent.getParcelableArrayListExtra("selectedImages");
            // If the extra is present but the list is null, the lookup falls through to the later
            // checks.
            if (imageArrayList != null) {
                ArrayList<String> stringList = new ArrayList<>();
                for (Image image : imageArrayList) {
                    stringList.add(image.getPath());
                }
                return stringList;
            }
        }

        if (intent.hasExtra("files")) {
            return intent.getStringArrayListExtra("files");

        }
        // A thumbnail bitmap returned by the device camera is saved to the temp folder
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Object obj = bundle.get("data");
            if (obj != null) {
                // Throws ClassCastException if "data" holds anything other than a Bitmap.
                Bitmap bitmap = (Bitmap) obj;
                File file = Utils.Companion.getTempFolder(context);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // The name comes from the current time, e.g. 1234567890123 gives
                // "page_1234567890123.jpg". Two saves in the same millisecond share one name.
                file = new File(file, "page_" + System.currentTimeMillis() + ".jpg");
                ArrayList<String> images = new ArrayList<>();
                // The path is added whatever saveImage reports.
                Utils.Companion.saveImage(bitmap, file.getAbsolutePath(), Bitmap.CompressFormat.JPEG, null);

                images.add(file.getAbsolutePath());

                return images;
            }
        }

        // Returned when the intent carries none of the known extras.
        return null;
    }
}
