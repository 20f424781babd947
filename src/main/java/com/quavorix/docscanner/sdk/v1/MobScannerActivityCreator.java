package com.quavorix.docscanner.sdk.v1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.quavorix.docscanner.sdk.MobScannerSDK;
import com.quavorix.docscanner.sdk.R;
import com.quavorix.docscanner.sdk.config.ImageOverlayTextConfig;
import com.quavorix.docscanner.sdk.exception.SdkNotInitializedException;
import com.quavorix.docscanner.sdk.helpers.FileReadyObserver;
import com.quavorix.docscanner.sdk.helpers.Utils;
import com.quavorix.docscanner.sdk.interfaces.IDocumentReadyListener;
import com.quavorix.docscanner.sdk.ui.activity.IdCardEditorActivity;
import com.quavorix.docscanner.sdk.ui.activity.ImageEditActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * To create {@link ImageEditActivity } and access all its property and functions.
 */
public class MobScannerActivityCreator {

    /**
     * create() reads the builder's fields when it is called, so changes made to the builder after
     * build() still take effect.
     */
    public final Builder builder;

    public MobScannerActivityCreator(Builder builder) {
        this.builder = builder;
    }

    /**
     * Build the {@link MobScannerActivityCreator} with affected data's from {@link Builder}
     */
    public void create() {
        // Checks run in this order: SDK initialized, context set, input files present. Each failed
        // check throws rather than returning.
        if (MobScannerSDK.isInitialized()) {
            if (builder.context != null) {
                // An empty list is rejected the same way as a null one.
                if (builder.inputFiles != null && !builder.inputFiles.isEmpty()) {
                    Intent intent;
                    if (builder.idCardMode) {
                        intent = new Intent(builder.context, IdCardEditorActivity.class);
                    } else {
                        intent = new Intent(builder.context, ImageEditActivity.class);
                    }
                    intent.putStringArrayListExtra("files", builder.inputFiles);
                    intent.putExtra("auto_edge_detection", builder.autoEdgeDetection);
                    // The key is the simple class name. A null overlay config is still put into
                    // the intent as a null extra.
                    intent.putExtra(ImageOverlayTextConfig.class.getSimpleName(), builder.imageTextOverlayConfig);

                    String outputDir = builder.outputDirectory;
                    // The default name has day, short month, two-digit year, 24-hour hour and
                    // minute, so 9:15 and 21:15 on the same day get different folders.
                    if (outputDir == null) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yy-HH-mm", Locale.getDefault());
                        outputDir = Utils.Companion.getRootDir(builder.context) + "/" + builder.context.getString(R.string.new_doc) + " " + simpleDateFormat.format(System.currentTimeMillis());
                    }
                    intent.putExtra("dir_name", outputDir);
                    // Outside an activity, such as from the application context, Android starts an
                    // activity only in a new task.
                    if (!(builder.context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    builder.context.startActivity(intent);
                } else {
                    // A missing or empty input list is reported as a NullPointerException.
                    throw new NullPointerException("Input files can not be NULL or empty. set using Builder.setInputFiles(files)");
                }
            } else {
                throw new NullPointerException("Application context can not be NULL. set using Builder.with(applicationContext)");
            }
        } else {
            throw new SdkNotInitializedException(Utils.SDK_NOT_INIT_ERROR);
        }
    }

    /**
     * Builder pattern to create {@link MobScannerActivityCreator}
     */
    public static class Builder {
        public ArrayList<String> inputFiles = null;
        public Context context = null;

        public String outputDirectory = null;
        /**
         * Only set by observeForFinalDocument. Without it, final document results are ignored.
         */
        public IDocumentReadyListener callback = null;

        public boolean autoEdgeDetection = true;
        public boolean idCardMode = false;
        public ImageOverlayTextConfig imageTextOverlayConfig = null;

        public Builder() {
        }

        /**
         * Observe for {@link LiveData<ArrayList<File>>} of the final document.
         *
         * @param lifecycleOwner The set/instance of {@link LifecycleOwner} that will be passed to
         *                       {@link MutableLiveData#observe}
         * @param cb             The {@link IDocumentReadyListener} callback listener to get
         *                       notified when the fileListReady {@link LiveData} has data.
         * @return Current builder object to chain the property setter
         */
        public Builder observeForFinalDocument(LifecycleOwner lifecycleOwner, IDocumentReadyListener cb) {
            // The callback is set before observing, because LiveData delivers a value it already
            // holds as soon as the owner is active.
            callback = cb;
            // This observes the shared FileReadyObserver LiveData. finalDocumentObserver is always
            // the same instance, so observing again with a different LifecycleOwner makes LiveData
            // throw.
            FileReadyObserver.INSTANCE.getFileListObserver().observe(lifecycleOwner, finalDocumentObserver);
            return this;
        }

        /**
         * This is required parameter. Assigning the android application {@link Context}. If the
         * {@link Context} is not set or is set just null then there will be {@link
         * NullPointerException}
         *
         * @param ctx Application context
         * @return Current builder object to chain the property setter
         */
        public Builder with(Context ctx) {
            context = ctx;
            return this;
        }

        /**
         * This is required parameter. Image file list absolute path of all the input files. If the
         * {@link #inputFiles} is not set or is set just null then there will be {@link
         * NullPointerException}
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
         * If {@link #autoEdgeDetection} is not set, by default {@link
         * MobScannerActivityCreator.Builder#autoEdgeDetection} will be true
         *
         * @param autoEdgeDetection Whether the auto edge detection should be executed while fragment opens.
         * @return Current builder object to chain the property setter
         */
        public Builder setDocumentAutoEdgeDetection(boolean autoEdgeDetection) {
            this.autoEdgeDetection = autoEdgeDetection;
            return this;
        }

        /**
         * If not specified {@link #idCardMode} will be false by default, As a result {@link
         * ImageEditActivity} will be created, else {@link IdCardEditorActivity} will be created.
         *
         * @param isInputFilesForIdCard Whether the passed files are arranged for {@link
         *                              IdCardEditorActivity} or not.
         * @return Current builder object to chain the property setter
         */
        public Builder isInputFiledForIdCard(boolean isInputFilesForIdCard) {
            this.idCardMode = isInputFilesForIdCard;
            return this;
        }

        /**
         * User can add more text on the captured document by passing this
         * {@link ImageOverlayTextConfig}. Please see {@link ImageOverlayTextConfig} for more
         * details
         *
         * @param imageOverlayTextConfig {@link ImageOverlayTextConfig} object
         * @return The {@link Builder} of the current object
         */
        public Builder setImageTextOverlayConfig(ImageOverlayTextConfig imageOverlayTextConfig) {
            this.imageTextOverlayConfig = imageOverlayTextConfig;
            return this;
        }

        /**
         * @return An object of {@link MobScannerActivityCreator}
         */
        public MobScannerActivityCreator build() {
            return new MobScannerActivityCreator(this);
        }

        /**
         * Kept as one field so every observe call registers the same observer instance, bound to
         * this builder.
         */
        public final Observer<ArrayList<File>> finalDocumentObserver = this::onFilesReady;

        private void onFilesReady(ArrayList<File> files) {
            // A null list is ignored. An empty list means the user cancelled, and a non-empty list
            // is the finished document.
            if (callback != null && files != null) {
                if (files.isEmpty()) {
                    callback.onUserCancelled();
                } else {
                    callback.onDocumentReady(files);
                }
            }
        }
    }
}
