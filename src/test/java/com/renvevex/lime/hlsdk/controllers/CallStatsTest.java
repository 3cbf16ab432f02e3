/*
 * Checks the in-call debug tools with debug_mode set before the call starts: the network
 * indicator, the settings panel's video-stats row and the overlay it turns on, and the
 * publish-resolution dialog. Bob watches Ada's video over the OpenTok session, so the resolution
 * he receives can be compared with what the stats report. Ada's camera only produces frames when
 * filming pushes preview callbacks, so each check that needs live video waits through that helper.
 */
package com.renvevex.lime.hlsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvevex.lime.hlsdk.Peer;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarOptionsMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/** S11: the debug stats, the network indicator and the in-call settings, with Bob watching Ada's video. */
public class CallStatsTest extends UserOnScreen {
    private final Peer bob = peer();

    /** Robolectric's camera delivers preview frames, one each 60 ms, until the condition holds. */
    private void filming(BooleanSupplier condition, String what) throws Exception {
        // On each poll that finds the condition false, the most recently added callback buffer is
        // fed back as a preview frame. At least one buffer must have been added, or get(-1)
        // throws.
        ShadowCamera shadowCamera = shadowOf(openCamera());
        awaitPlaying(() -> {
            if (condition.getAsBoolean()) {
                return true;
            }
            List<byte[]> buffers = shadowCamera.getAddedCallbackBuffers();
            shadowCamera.invokePreviewCallback(buffers.get(buffers.size() - 1));
            return false;
        }, what);
    }

    /** The settings row (the list's child) whose title is that text. */
    private static View row(View settings, String title) {
        // contentEquals compares the title with any CharSequence the TextView holds, not just a
        // String.
        View view = find(settings, found -> found instanceof TextView
                && title.contentEquals(((TextView) found).getText()));
        // Climbs from the title to the view the RecyclerView holds directly, so the tap lands on
        // the whole row.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static List<String> statLines(InCallActivity activity) {
        List<String> lines = new ArrayList<>();
        // Before any stats arrive the adapter may be null, and the list then comes back empty;
        // filming polls for exactly that.
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.stats_list_view)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            lines.add((String) adapter.getItem(i));
        }
        return lines;
    }

    @Test
    public void s11_inDebugModeTheIndicatorShowsTheSettingsTurnOnTheStatsAndLowerWhatBobGets() throws Exception {
        // commit writes synchronously, so the flag is in place before callUnderWay opens the
        // screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("debug_mode", true).commit();
        InCallActivity activity = callUnderWay();
        bob.watch(app, session.openTokSessionId);
        View indicator = activity.findViewById(R.id.network_indicator_view);
        assertEquals(View.VISIBLE, indicator.getVisibility());

        settled();
        tap(activity.findViewById(R.id.main_menu));
        tap(activity.findViewById(ActionBarOptionsMenu.OptionAction.SETTINGS.viewId));
        // Idling the main looper lets the settings fragment attach before its frame is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View settings = activity.findViewById(R.id.settings_frame_layout);
        tap(row(settings, activity.getString(R.string.video_stats)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.in_call_stats_view).getVisibility());

        filming(() -> !statLines(activity).isEmpty(), "stats in the overlay");
        List<String> stats = statLines(activity);
        assertEquals("Stream:\tPublisher", stats.get(0));
        assertEquals("Resolution:\t1280 x 720", stats.get(1));
        // The line is split on the tab and its value parsed as a long; the line itself is the
        // failure message.
        assertTrue(stats.get(3), Long.parseLong(stats.get(3).split("\t")[1]) > 0);
        // Bob receives 640x480 even though the publisher's stats report 1280 x 720.
        assertEquals("640x480", bob.sees);
        // All five bars of the indicator are the filled green drawable.
        for (int i = 0; i < 5; i++) {
            ImageView bar = (ImageView) ((ViewGroup) indicator).getChildAt(i);
            assertEquals(R.drawable.network_indicator_bar_filled_green, shadowOf(bar.getDrawable()).getCreatedFromResId());
        }

        tap(row(settings, activity.getString(R.string.publish_resolution)));
        shadowOf(Looper.getMainLooper()).idle();
        ListView resolutions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The dialog opens with "Automatic" checked; position 1 is "Medium".
        assertEquals("Automatic", resolutions.getItemAtPosition(resolutions.getCheckedItemPosition()));
        assertEquals("Medium", resolutions.getItemAtPosition(1));
        shadowOf(resolutions).performItemClick(1);
        // After choosing Medium, more frames are pushed until Bob's frames drop to 320x240.
        filming(() -> bob.sees.equals("320x240"), "Bob getting the medium resolution");

        tap(activity.findViewById(R.id.close_settings));
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the settings removes the InCallSettingsFragment from the activity.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream()
                .noneMatch(fragment -> fragment instanceof InCallSettingsFragment));
    }
}
