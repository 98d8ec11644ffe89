/*
 * Fades added items in and removed items out over 200 ms, and ends moves and changes at once
 * without animating.
 */
package com.zalvaza.im2sms

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

class FadeItemAnimator : DefaultItemAnimator() {
    override fun animateAdd(holder: RecyclerView.ViewHolder?): Boolean {
        // Finish is reported before the fade starts, so the item counts as settled while its alpha
        // rises from 0 to 1.
        dispatchAddFinished(holder)
        holder?.itemView?.alpha = 0f
        holder?.itemView?.animate()?.alpha(1f)?.setDuration(200)?.start()
        return true
    }

    override fun animateRemove(holder: RecyclerView.ViewHolder?): Boolean {
        holder?.itemView?.animate()?.alpha(0f)?.setDuration(200)?.withEndAction {
            dispatchRemoveFinished(holder)
            // Alpha goes back to 1 because the removed view can be recycled for another item.
            holder.itemView.alpha = 1f
        }?.start()
        return true
    }

    override fun animateMove(holder: RecyclerView.ViewHolder?, fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {
        dispatchMoveFinished(holder)
        return false
    }

    override fun animateChange(oldHolder: RecyclerView.ViewHolder?, newHolder: RecyclerView.ViewHolder?, fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {
        dispatchChangeFinished(oldHolder, true)
        // When the old and new holders are the same, only one finish call is made.
        if (oldHolder != newHolder) dispatchChangeFinished(newHolder, false)
        return false
    }
}
