/*
 * Applies the flash mode picked in a popup radio group: maps the checked id to a Flash value and
 * passes it to the activity's camera control if one is present. It then closes the popup and
 * records the checked id on the activity.
 */
package app.adapter.refresh.idcard

import android.widget.PopupWindow
import android.widget.RadioGroup
import android.widget.RadioGroup.OnCheckedChangeListener
import androidx.annotation.IdRes
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.ui.activity.CameraControlActivity
import io.fotoapparat.parameter.Flash

class FlashModeListener(
    private val activity: CameraControlActivity,
    private val window: PopupWindow
) :
    OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, @IdRes checkedId: Int) {
        // Any id other than off, on or torch selects Auto.
        val mode = when (checkedId) {
            R.id.off -> Flash.Off
            R.id.on -> Flash.On
            R.id.torch -> Flash.Torch
            else -> Flash.Auto
        }
        activity.iCameraControl?.updateFlashMode(mode)
        window.dismiss()
        activity.flashCheckedRadioBtn = checkedId
    }
}
