/*
 * Applies camera capabilities to the capture fragment: it stores the exposure compensation range
 * and flash modes, reapplies the stored flash mode, and then either attaches or removes the zoom
 * gesture listeners on the focus view. A null capabilities value only logs an error and leaves
 * every fragment field as it was.
 */
package app.valvono.fragments

import android.util.Log

import com.quavorix.docscanner.sdk.ui.fragments.BaseCameraCaptureFragment

import io.fotoapparat.capability.Capabilities
import io.fotoapparat.parameter.Zoom

internal class CapabilitiesHandler(private val fragment: BaseCameraCaptureFragment) : (Capabilities?) -> Unit {
    override fun invoke(capabilities: Capabilities?) {
        if (capabilities != null) {
            fragment.exposureCompRange = capabilities.exposureCompensationRange
            fragment.flashModes = capabilities.flashModes
            // Runs after flashModes is assigned, so the stored flash mode is reapplied once this
            // camera's mode list is in place.
            fragment.updateFlashMode(fragment.loadFlashMode())
            val zoom = capabilities.zoom
            // Gestures are wired only for variable zoom that the config enables; otherwise listeners
            // are cleared.
            if (zoom is Zoom.VariableZoom && fragment.cameraConfig?.isEnableZoom == true) {
                // cameraZoom is only written here; on the other branch it keeps whatever value it
                // held before.
                fragment.cameraZoom = zoom
                fragment.focusView.setScaleListener(ScaleZoomReference(fragment))
                fragment.focusView.setPtrListener(PointerChangedReference(fragment))
            } else {
                fragment.focusView.setScaleListener(null)
                fragment.focusView.setPtrListener(null)
            }
        } else {
            Log.e(fragment.logTag, "Couldn't obtain capabilities.")
        }
    }
}
