package com.quavorix.docscanner.sdk.v1;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.quavorix.docscanner.sdk.MobScannerSDK;
import com.quavorix.docscanner.sdk.R;
import com.quavorix.docscanner.sdk.exception.SdkNotInitializedException;
import com.quavorix.docscanner.sdk.helpers.Utils;
import com.quavorix.docscanner.sdk.interfaces.ICroppedImageReadyListener;
import com.quavorix.docscanner.sdk.interfaces.IMobScannerCommunicator;
import com.quavorix.docscanner.sdk.interfaces.IMobScannerSdkCallback;
import com.quavorix.docscanner.sdk.interfaces.IUserImageReadyListener;
import com.quavorix.docscanner.sdk.ui.ImageEditFragment;
import com.quavorix.docscanner.sdk.ui.ImageFilterFragment;

import java.io.File;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * To create post cropping process and image filter {@link Fragment}. One have to pass the file path
 * to this class object as parameters and then the action can take place. The all the editing
 * process will be done inside the fragment container. You need to give the {@link
 * MobScannerFragmentCreator.Builder#containerViewId} where will be getting the fragment views.
 */
public class MobScannerFragmentCreator implements LifecycleObserver, IMobScannerCommunicator {

    /**
     * currentIndex is the position in builder.inputFiles of the image being edited. It starts at 0
     * and only advances in onImageReady.
     */
    public final Builder builder;
    public ImageEditFragment imageEditFragment;
    /**
     * Collects the output of every edited image. It is never cleared, and this same list instance
     * goes to onDocumentReady.
     */
    public final ArrayList<File> savedFiles;
    public int currentIndex = 0;

    public MobScannerFragmentCreator(Builder builder) {
        this.builder = builder;
        savedFiles = new ArrayList<>();
        builder.activity.getLifecycle().addObserver(this);
    }

    /**
     * Clean up
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void cleanUp() {
        // This clears fields on the shared builder. After ON_DESTROY, cropImage and the listeners
        // must not run, because they use builder.activity.
        builder.activity = null;
        builder.inputFiles = null;
    }

    /**
     * Crop the image from the {@link ImageEditFragment} and create an bitmap as an output and done
     * the filtering process
     *
     * @param croppedImageReadyListener To get the cropped image callback
     */
    @Override
    public void cropImage(ICroppedImageReadyListener croppedImageReadyListener) {
        // createImageCropFragment must have run first, since it assigns imageEditFragment.
        imageEditFragment.getCroppedImage(bitmap -> {
            // A null bitmap saves nothing, adds no fragment and does not call the listener.
            if (bitmap != null) {
                String dirName = builder.outputDirectory;
                if (dirName == null) {
                    // Locale.US keeps month names in English on every device. The name is computed
                    // on each crop, so without outputDirectory, crops made in different minutes
                    // land in different folders.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy-HH-mm", Locale.US);
                    dirName = Utils.Companion.getRootDir(builder.activity) + "/" + builder.activity.getString(R.string.new_doc) + "-" + simpleDateFormat.format(System.currentTimeMillis());
                }
                String fileName = Utils.Companion.saveImage(bitmap, builder.activity.getApplicationContext(), dirName);

                Bundle bundle = new Bundle();

                bundle.putString("image_file", fileName);
                bundle.putString("dir_name", dirName);
                Utils.Companion.getWindowHeightWidth(bundle, builder.activity);

                ImageFilterFragment imageFilterFragment = ImageFilterFragment.newInstance();
                imageFilterFragment.setArguments(bundle);
                imageFilterFragment.setUserImageReadyListener(userImageReadyListener);
                // The filter fragment goes on the back stack, so the onBackPressed in
                // userImageReadyListener removes it and shows the edit fragment again.
                builder.activity.getSupportFragmentManager().beginTransaction()
                        .add(builder.containerViewId, imageFilterFragment, ImageFilterFragment.class.getName())
                        .addToBackStack(null)
                        .commit();

                if (croppedImageReadyListener != null) {
                    croppedImageReadyListener.onCroppedImageReady(bitmap);
                } else {
                    bitmap.recycle();
                }
            }
        });
    }

    /**
     * create the image fragment
     */
    @Override
    public void createImageCropFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("image_file", builder.inputFiles.get(currentIndex));
        Utils.Companion.getWindowHeightWidth(bundle, builder.activity);
        imageEditFragment = ImageEditFragment.newInstance();
        imageEditFragment.setArguments(bundle);

        String tag = ImageEditFragment.class.getName();
        // The edit fragment is added without a back stack entry, so a back press after filtering
        // removes only the filter fragment.
        builder.activity
                .getSupportFragmentManager()
                .beginTransaction()
                .add(builder.containerViewId, imageEditFragment, tag)
                .commit();
        // build() does not check callback, so addCallback must have been called or this throws
        // NullPointerException.
        builder.callback.onImageLoadedForEdit(currentIndex);
    }

    public final IUserImageReadyListener userImageReadyListener = new IUserImageReadyListener() {
        @Override
        public void onUserCanceled() {
            // Cancelling leaves the filter fragment and keeps currentIndex, so the same image
            // stays in the editor.
            builder.activity.onBackPressed();
        }

        @Override
        public void onImageReady(@NotNull Bitmap croppedImage, @Nullable String filePath) {
            // With a null path nothing is saved, but the flow below still moves on to the next
            // image.
            if (filePath != null) {
                File outputFile = Utils.Companion.saveImage(croppedImage, filePath, Bitmap.CompressFormat.JPEG, null);
                if (outputFile != null) {
                    builder.callback.onImageEdited(outputFile.getAbsolutePath(), currentIndex);
                    if (savedFiles != null) {
                        savedFiles.add(outputFile);
                    }
                }
            }
            // The bitmap is recycled here and must not be used after this line.
            croppedImage.recycle();
            // The filter fragment is removed before the next image is loaded into the edit
            // fragment.
            builder.activity.onBackPressed();
            // Move on to the next input file, or report the finished document
            if (builder.inputFiles != null) {
                // With 3 inputs, finishing the third image sets currentIndex to 3, and since 3 > 3
                // is false, onDocumentReady is called.
                currentIndex++;
                if (builder.inputFiles.size() > currentIndex) {
                    // The same edit fragment is reused for the next file instead of adding a new
                    // one.
                    imageEditFragment.loadImage(builder.inputFiles.get(currentIndex));
                    builder.callback.onImageLoadedForEdit(currentIndex);
                } else {
                    // savedFiles can hold fewer files than there were inputs, when a path was
                    // null or a save returned null.
                    builder.callback.onDocumentReady(savedFiles);
                }
            }
        }
    };

    /**
     * Builder pattern to initialize {@link MobScannerFragmentCreator}, or create the object of the
     * {@link MobScannerFragmentCreator}
     */
    public static class Builder {

        public ArrayList<String> inputFiles = null;
        public AppCompatActivity activity = null;

        public String outputDirectory = null;
        /**
         * 0 means no container was given, and build() rejects it.
         */
        public int containerViewId = 0;
        public IMobScannerSdkCallback callback = null;

        public Builder() {

        }

        /**
         * @param activity        This activity will be used to store to {@link
         *                        Activity#getSupportFragmentManager()} and also for the lifecycle
         *                        management.
         * @param containerViewId The container view id where you want to have the post cropping
         *                        activity views. If it is 0, then {@link
         *                        InvalidParameterException} will be thrown.
         * @return Current builder object to chain the property setter
         */
        public Builder with(AppCompatActivity activity, int containerViewId) {
            this.activity = activity;
            this.containerViewId = containerViewId;
            return this;
        }

        /**
         * This is required parameter. Image file list absolute path of all the input files. If the
         * {@link Builder#inputFiles} is not set or is set just null then there
         * will be {@link NullPointerException}
         *
         * @param inputFiles Image file list absolute path of all the input files.
         * @return Current builder object to chain the property setter
         */
        public Builder setInputFiles(ArrayList<String> inputFiles) {
            this.inputFiles = inputFiles;
            return this;
        }

        /**
         * Sets the output directory. If not set, a directory under the root directory named
         * after the current date and time is used.
         *
         * @param outputDirectory Image file list absolute path of the output directory.
         * @return Current builder object to chain the property setter
         */
        public Builder setOutputDirectory(String outputDirectory) {
            this.outputDirectory = outputDirectory;
            return this;
        }

        /**
         * Assign the callback listener to listen on image capture process.
         *
         * @param callback An instance of {@link IMobScannerSdkCallback}
         * @return The current {@link Builder} object to chain more properties.
         */
        public Builder addCallback(IMobScannerSdkCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * To create the {@link MobScannerFragmentCreator} object. Before building the object
         * {@link Builder#inputFiles} and {@link Builder#activity} are mendetory. if not filled
         * up, then there will be {@link NullPointerException}
         *
         * @return An instance of {@link MobScannerFragmentCreator}
         */
        public IMobScannerCommunicator build() {
            // Checks run in this order: SDK initialized, activity set, input files present,
            // container id non-zero. The callback is not checked.
            if (MobScannerSDK.isInitialized()) {
                if (activity != null) {
                    if (inputFiles != null && !inputFiles.isEmpty()) {
                        if (containerViewId != 0) {
                            return new MobScannerFragmentCreator(this);
                        } else {
                            throw new InvalidParameterException(containerViewId + " is not a valid resource as containerViewId");
                        }
                    } else {
                        throw new NullPointerException("Input files can not be NULL or empty. set using Builder.setInputFiles(files)");
                    }
                } else {
                    throw new NullPointerException("Activity can not be NULL. set using Builder.with(activity)");
                }
            } else {
                throw new SdkNotInitializedException(Utils.SDK_NOT_INIT_ERROR);
            }
        }
    }
}
