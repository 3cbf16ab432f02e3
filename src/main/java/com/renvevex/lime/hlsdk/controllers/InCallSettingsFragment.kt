/*
 * Shows the in-call preferences from an XML resource inside a layout that has a close button.
 * Changing the video-stats preference toggles stats on the host InCallActivity. Changing the
 * publish-resolution preference releases the video manager's stream service.
 */
package com.renvevex.lime.hlsdk.controllers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager

class InCallSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(
        savedInstanceState: Bundle?,
        rootKey: String?
    ) = setPreferencesFromResource(R.xml.in_call_preferences, rootKey).also {
        // Returning true lets the new value be stored. The host activity must be an
        // InCallActivity, or the cast throws.
        findPreference<Preference>("video_stats")?.setOnPreferenceChangeListener { _, _ ->
            (activity as InCallActivity).toggleStats()
            true
        }
        findPreference<Preference>("publish_resolution")?.setOnPreferenceChangeListener { _, _ ->
            HLGssVideoManager.getInstance().videoStreamService?.release()
            true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val signOutLayout = inflater.inflate(R.layout.fragment_in_call_settings, container, false)
        signOutLayout.findViewById<AppCompatButton>(R.id.close_settings).setOnClickListener {
            // Closing removes this fragment and also hides the view that holds the close button.
            parentFragmentManager.beginTransaction().remove(this).commit()
            (it.parent as? View)?.visibility = View.GONE
        }

        val settingsView = signOutLayout.findViewById<ViewGroup>(R.id.settings_frame_layout)
        // The preference list built by the superclass is nested into the settings frame, and the
        // outer layout is what gets returned.
        settingsView.addView(super.onCreateView(inflater, container, savedInstanceState))
        return signOutLayout
    }
}
