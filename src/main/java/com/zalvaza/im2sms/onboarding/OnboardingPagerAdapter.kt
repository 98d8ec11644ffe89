/*
 * Supplies the two onboarding pages to the ViewPager2, using each page's layout resource id as its
 * view type so onCreateViewHolder can inflate it directly. Only the permissions page gets click
 * listeners, which report through onActionClicked whether skip (true) or the main button (false)
 * was pressed.
 */
package com.zalvaza.im2sms.onboarding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.zalvaza.im2sms.R
import com.zalvaza.im2sms.util.Log

class OnboardingPagerAdapter(private val onActionClicked: (isSkip: Boolean) -> Unit) : RecyclerView.Adapter<OnboardingPagerAdapter.PagerViewHolder>() {

    /**
     * List order sets page positions, welcome at 0 and permissions at 1, which OnboardingActivity
     * relies on when it checks currentItem.
     */
    private val layouts = listOf(
        R.layout.onboarding_page_welcome,
        R.layout.onboarding_page_permissions
    )

    class PagerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PagerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return PagerViewHolder(view)
    }

    override fun getItemCount(): Int = layouts.size

    override fun onBindViewHolder(holder: PagerViewHolder, position: Int) {
        if (getItemViewType(position) == R.layout.onboarding_page_permissions) {
            // Rebinding replaces these listeners rather than adding more, since a view holds a
            // single click listener.
            holder.itemView.findViewById<Button>(R.id.button_grant_permissions)?.setOnClickListener {
                Log.d("OnboardingPagerAdapter", "Grant Permissions button in PagerAdapter clicked.")
                onActionClicked(false)
            }
            holder.itemView.findViewById<Button>(R.id.button_skip_storage)?.setOnClickListener {
                Log.d("OnboardingPagerAdapter", "Skip Storage button in PagerAdapter clicked.")
                onActionClicked(true)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return layouts[position]
    }
}
