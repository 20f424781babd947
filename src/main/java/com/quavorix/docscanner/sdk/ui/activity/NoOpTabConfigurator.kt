/*
 * A tab configuration strategy that leaves every tab as created, setting no text or icon.
 */
package com.quavorix.docscanner.sdk.ui.activity

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

object NoOpTabConfigurator : TabLayoutMediator.TabConfigurationStrategy {
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {

    }

}
