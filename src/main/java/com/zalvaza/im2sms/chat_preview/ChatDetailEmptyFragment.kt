/*
 * Builds an empty-state detail view that shows a platform icon tinted to the theme's secondary
 * text color, plus optional instructions and a folder-selection button. newInstance stores the
 * platform and two flags as fragment arguments. onCreateView reads them back and picks the icon
 * and instruction text from the platform's parser, or generic ones for "all". The button hands off
 * to MainActivity. A window-insets listener pads the root view for edge-to-edge display.
 */
package com.zalvaza.im2sms.chat_preview

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import com.zalvaza.im2sms.MainActivity
import com.zalvaza.im2sms.R
import com.zalvaza.im2sms.platform.ChatParserFactory

class ChatDetailEmptyFragment : Fragment() {

    companion object {
        private const val ARG_PLATFORM = "arg_platform"
        private const val ARG_SHOW_INSTRUCTIONS = "arg_show_instructions"
        private const val ARG_IS_FOLDER_SELECTED = "arg_is_folder_selected"

        /**
         * Values go into the arguments Bundle so the framework can restore them when the fragment
         * is recreated. By default, instructions are shown and no folder is treated as selected.
         */
        fun newInstance(platform: String, showInstructions: Boolean = true, isFolderSelected: Boolean = false): ChatDetailEmptyFragment {
            val fragment = ChatDetailEmptyFragment()
            val args = Bundle()
            args.putString(ARG_PLATFORM, platform)
            args.putBoolean(ARG_SHOW_INSTRUCTIONS, showInstructions)
            args.putBoolean(ARG_IS_FOLDER_SELECTED, isFolderSelected)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_chat_detail_empty, container, false)

        // Edge-to-Edge inset padding
        ViewCompat.setOnApplyWindowInsetsListener(view, ::applyWindowInsets)

        val detailText = view.findViewById<TextView>(R.id.empty_detail_text)
        val detailInstructions = view.findViewById<TextView>(R.id.empty_detail_instructions)
        val selectFolderButton = view.findViewById<Button>(R.id.btn_select_folder_empty)

        // Safely retrieve arguments, providing defaults
        val platform = arguments?.getString(ARG_PLATFORM) ?: "all"
        // Bundle.getBoolean returns false for a missing key, so these fallbacks apply only when
        // arguments itself is null.
        val showInstructions = arguments?.getBoolean(ARG_SHOW_INSTRUCTIONS) ?: true
        val isFolderSelected = arguments?.getBoolean(ARG_IS_FOLDER_SELECTED) ?: false
        // The pseudo-platform "all" never gets a parser, so every branch below must handle a null
        // parser.
        val parser = if (platform == "all") null else ChatParserFactory.getParserByPlatform(platform)

        // When there is no parser, the launcher foreground drawable is used as the icon.
        val iconResId = if (platform == "all") {
            R.drawable.ic_launcher_foreground
        } else {
            parser?.getIconResId() ?: R.drawable.ic_launcher_foreground
        }

        if (showInstructions) {
            // For "all", the message depends only on whether a source folder has been chosen yet.
            val instructionText = if (platform == "all") {
                if (isFolderSelected) {
                    getString(R.string.no_relevant_files_found_instructions)
                } else {
                    getString(R.string.no_source_folder_selected)
                }
            } else {
                // A resource id of 0 means the parser has no platform-specific instructions, for
                // example when parser is null, so the generic text is used instead.
                val resId = parser?.getPlatformInstructionsResId() ?: 0
                if (resId == 0) {
                    getString(R.string.no_relevant_files_found_instructions)
                } else {
                    getString(resId)
                }
            }

            // Without a selected folder, the select_folder prompt is appended after a blank line,
            // for example "<instructions>\n\n<select folder text>".
            detailInstructions.text = if (isFolderSelected) instructionText else "$instructionText\n\n${getString(R.string.select_folder)}"
            detailInstructions.isVisible = true

            // The button appears only until a folder is chosen. Its click does nothing if the host
            // activity is not a MainActivity.
            if (!isFolderSelected) {
                selectFolderButton.isVisible = true
                selectFolderButton.setOnClickListener {
                    (activity as? MainActivity)?.promptForFolderSelection()
                }
            } else {
                selectFolderButton.isVisible = false
            }
        } else {
            detailInstructions.isVisible = false
            selectFolderButton.isVisible = false
        }

        // mutate() gives this drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource.
        val mutableIcon = ContextCompat.getDrawable(requireContext(), iconResId)?.mutate()
        if (mutableIcon != null) {
            val typedValue = TypedValue()
            // Because references are resolved, the attribute yields a color resource id, and
            // getColor then returns that resource's default color.
            requireContext().theme.resolveAttribute(android.R.attr.textColorSecondary, typedValue, true)
            val tintColor = ContextCompat.getColor(requireContext(), typedValue.resourceId)
            DrawableCompat.setTint(mutableIcon, tintColor)
            // Placing the icon in the top slot puts it above the empty-state text.
            detailText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, mutableIcon, null, null)
        }

        return view
    }

    /**
     * Horizontal padding uses the larger of the system-bar and cutout insets, so content clears a
     * side notch. Vertical padding uses only the system bars. The insets are returned unconsumed
     * so child views still receive them.
     */
    private fun applyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        view.updatePadding(
            left = maxOf(systemBars.left, cutout.left),
            right = maxOf(systemBars.right, cutout.right),
            top = systemBars.top,
            bottom = systemBars.bottom
        )
        return insets
    }
}
