/*
 * Serves a fixed, prebuilt list of fragments as ViewPager2 pages, page i being list element i.
 */
package com.quavorix.docscanner.sdk.ui.adapter

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class PageEditFragmentAdapter(activity: AppCompatActivity,
                              private val arrayList: List<Fragment>) : FragmentStateAdapter(activity) {

    override fun createFragment(position: Int): Fragment {
        return arrayList[position]
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    /**
     * Returns the same instance createFragment gives the pager; a position outside the list throws
     * IndexOutOfBoundsException.
     */
    fun getFragment(position: Int) : Fragment {
        return arrayList[position]
    }

    fun getArrayList(): List<Fragment> {
        return arrayList
    }

}
