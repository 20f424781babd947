/*
 * Holds six on/off options for the camera screen and carries them through an Android Parcel. Each
 * option can be read or set either through its public field or through its getter and setter,
 * which touch the same field. writeToParcel stores each flag as one byte in a fixed order, and the
 * Parcel constructor reads them back in that same order. CREATOR is how the platform rebuilds an
 * instance from a Parcel.
 */
package com.quavorix.docscanner.sdk.config;

import android.os.Parcel;
import android.os.Parcelable;

public class CameraConfig implements Parcelable {

    /**
     * Defaults for a new instance: grid, zoom, exposure correction and gallery icon are on;
     * capture preview and single-image mode are off.
     */
    public boolean showGrid = true;
    public boolean enableZoom = true;
    public boolean exposureCorrection = true;
    public boolean showCapturePreview = false;
    public boolean singleImageMode = false;
    public boolean showGalleryIcon = true;

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public boolean isEnableZoom() {
        return enableZoom;
    }

    public void setEnableZoom(boolean enableZoom) {
        this.enableZoom = enableZoom;
    }

    public boolean isExposureCorrection() {
        return exposureCorrection;
    }

    public void setExposureCorrection(boolean exposureCorrection) {
        this.exposureCorrection = exposureCorrection;
    }

    public boolean isShowCapturePreview() {
        return showCapturePreview;
    }

    public void setShowCapturePreview(boolean showCapturePreview) {
        this.showCapturePreview = showCapturePreview;
    }

    public boolean isSingleImageMode() {
        return singleImageMode;
    }

    public boolean isShowGalleryIcon() {
        return showGalleryIcon;
    }

    public void setShowGalleryIcon(boolean showGalleryIcon) {
        this.showGalleryIcon = showGalleryIcon;
    }

    public void setSingleImageMode(boolean singleImageMode) {
        this.singleImageMode = singleImageMode;
    }

    public CameraConfig() {}

    /**
     * Reads the six bytes in exactly the order writeToParcel wrote them, and any non-zero byte
     * counts as true. Adding or moving a flag means changing both methods together.
     */
    public CameraConfig(Parcel in) {
        showGrid = in.readByte() != 0;
        enableZoom = in.readByte() != 0;
        exposureCorrection = in.readByte() != 0;
        showCapturePreview = in.readByte() != 0;
        singleImageMode = in.readByte() != 0;
        showGalleryIcon = in.readByte() != 0;
    }

    /**
     * The platform uses this to rebuild instances through the Parcel constructor and to allocate
     * typed arrays.
     */
    public static final Creator<CameraConfig> CREATOR = new Creator<CameraConfig>() {
        @Override
        public CameraConfig createFromParcel(Parcel in) {
            return new CameraConfig(in);
        }

        @Override
        public CameraConfig[] newArray(int size) {
            return new CameraConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag becomes one byte, 1 or 0, and the order here is the order the Parcel
        // constructor expects.
        dest.writeByte((byte) (showGrid ? 1 : 0));
        dest.writeByte((byte) (enableZoom ? 1 : 0));
        dest.writeByte((byte) (exposureCorrection ? 1 : 0));
        dest.writeByte((byte) (showCapturePreview ? 1 : 0));
        dest.writeByte((byte) (singleImageMode ? 1 : 0));
        dest.writeByte((byte) (showGalleryIcon ? 1 : 0));
    }
}
