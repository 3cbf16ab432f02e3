/*
 * Runs the screen of a live help call. It turns EventBus events from the session manager
 * (gssVideoManager) and its video stream service into render updates, toasts, dialogs and
 * action-bar refreshes, and turns menu taps back into calls on that manager. Call order matters:
 * onStart registers on the bus and starts and binds the in-call service; onPause saves the role
 * and document-sharing mode; onResume replays the whole session state through applyGssState, which
 * compares against those saved values. Photo, freeze and document-sharing modes share the ARGB
 * ring buffer, the markup overlay and the waiting-for-video layout. Face-to-face mode pages
 * participants four at a time over at most three pages, while other roles draw through one
 * VideoRenderView.
 */
package com.renvevex.lime.hlsdk.controllers;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.github.barteksc.pdfviewer.PDFView;
import com.torvator.camera.FrozenState;
import com.torvator.camera.HLCameraInterface;
import com.opentok.android.AudioDeviceManager;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.gss.models.Organizer;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.state.DocSharingModes;
import com.renvevex.libballyhooj.gss.models.state.Feature;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;
import com.renvevex.libballyhooj.gss.models.state.PhotoModes;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.model.LogLevel;
import com.renvevex.lime.hlsdk.events.AnalyticsEvent;
import com.renvevex.lime.hlsdk.events.MultiPartyModeEvent;
import com.renvevex.lime.hlsdk.events.NewSubscriberEvent;
import com.renvevex.lime.hlsdk.events.TelestrationClearedEvent;
import com.renvevex.lime.hlsdk.events.TelestrationCreatedEvent;
import com.renvevex.lime.hlsdk.fragments.AlertDialogFragment;
import com.renvevex.lime.hlsdk.misc.BitmapUtils;
import com.renvevex.lime.hlsdk.misc.PermissionsUtil;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.misc.ViewAnimations;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.HLPermissions;
import com.renvevex.lime.hlsdk.models.galdr.events.UserPermissionsUpdatedEvent;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;
import com.renvevex.lime.hlsdk.models.gss.GssCallView;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsSnapshot;
import com.renvevex.lime.hlsdk.models.gss.events.ArEnabledChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallDidChangeRolesEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallDidFreezeTaskFieldEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallWantsToFreezeLocalFieldEvent;
import com.renvevex.lime.hlsdk.models.gss.events.DisabledFeaturesUpdatedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.DocSharingChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.DocSharingCurrentPageChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.DocSharingModeChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.DocSharingResourceReadyEvent;
import com.renvevex.lime.hlsdk.models.gss.events.FeaturesUpdatedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.FirstFrameReadyEvent;
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionAlertEvent;
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionJoinedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.GssStateRefreshedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.OnParticipantMutedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.OnUserWantsToRemoveParticipantEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantDeletedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantRejectedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamReceivedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantUpdatedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockAcquiredEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockDeniedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockReleasedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoResourceEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestCanceledEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRoomClearedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ResourceUploadedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.SessionArTrackingStatusChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.SessionTelestrationModeChangedEvent;
import com.renvevex.lime.hlsdk.models.renderer.Buffer;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;
import com.renvevex.lime.hlsdk.models.renderer.RenderModel;
import com.renvevex.lime.hlsdk.models.renderer.StateRenderData;
import com.renvevex.lime.hlsdk.models.renderer.events.CallProfileChanged;
import com.renvevex.lime.hlsdk.models.renderer.events.CameraOnOffEvent;
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorXEvent;
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorYEvent;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;
import com.renvevex.lime.hlsdk.services.InCallService;
import com.renvevex.lime.hlsdk.views.EnhancedCallRecordingButton;
import com.renvevex.lime.hlsdk.views.InCallToast;
import com.renvevex.lime.hlsdk.views.ModeMenuHintLayout;
import com.renvevex.lime.hlsdk.views.NetworkIndicatorView;
import com.renvevex.lime.hlsdk.views.ParticipantLayout;
import com.renvevex.lime.hlsdk.views.RenderPagerAdapter;
import com.renvevex.lime.hlsdk.views.TelestrationColor;
import com.renvevex.lime.hlsdk.views.TelestrationTool;
import com.renvevex.lime.hlsdk.views.TouchHandler;
import com.renvevex.lime.hlsdk.views.VideoRenderView;
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarItem;
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarOptionsMenu;
import com.renvevex.lime.hlsdk.views.actionbar.CameraActionBar;
import com.renvevex.lime.hlsdk.views.actionbar.EndCallMenu;
import com.renvevex.lime.hlsdk.views.actionbar.EraseMenu;
import com.renvevex.lime.hlsdk.views.actionbar.PopoutMenuCallback;
import com.renvevex.lime.hlsdk.views.actionbar.PopoutMenuOptions;
import com.renvevex.lime.hlsdk.views.actionbar.TelestrationMenu;
import com.renvevex.lime.hlsdk.views.roleselection.RoleSelectionPresenter;
import com.renvevex.lime.hlsdk.views.roleselection.RoleSelectionView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import java8.util.Optional;
import java8.util.function.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Works with the actionBar, popoutMenu, inputFrame, touchListener, waitingForVideosLayout and
 * waitingForVideoText members it inherits from InCallActivity2. As PopoutMenuOptions it reports
 * the current markup color, tool and on-state to the popout menus. As
 * AlertDialogFragment.AlertDialogListener it gets the accept and decline taps of the fragment
 * dialogs it shows, and routes each one by the dialog's tag.
 */
public class InCallActivity extends InCallActivity2 implements PopoutMenuOptions, AlertDialogFragment.AlertDialogListener {
    private View docSharingControls;
    private View navigationModeButton;
    private View markupModeButton;
    private TextView docSharingPageNumber;
    private NetworkIndicatorView networkIndicator;
    /**
     * Created by startBandwidthPolling and fired on the Timer's own thread every five seconds.
     * onPause cancels and clears it, and onResume cancels any leftover timer before starting a new
     * one, so only one timer polls while the activity is resumed.
     */
    private Timer bandwidthTimer;
    /**
     * Kept so that onRoleSwitched can close the Gallery/Camera chooser when the local role becomes
     * face-to-face.
     */
    private AlertDialog imageSourceDialog;
    /**
     * Kept so that the OK handler can close the dialog after a password works, and so that
     * onRoleSwitched can close it on a switch to face-to-face.
     */
    private AlertDialog passwordDialog;
    public ParticipantLayout renderLayout;
    public ViewPager2 renderViewPager;
    private NotificationManager notificationManager;
    /**
     * Makes registerEventBus and unregisterEventBus safe to call from onStart and onStop without
     * tracking the bus state elsewhere. EventBus throws if the same subscriber is registered
     * twice.
     */
    private boolean eventBusRegistered;
    private HLGssVideoManager gssVideoManager;
    private CameraControls cameraHandler;
    /**
     * Becomes true only once the startup microphone-and-camera permission result (request code 8)
     * arrives. hasCameraAndMicrophone shows its missing-device alert only when this is set, so the
     * check made in onCreate, before the user has answered, stays silent.
     */
    private boolean micPermissionGranted;
    /**
     * Theme that getTheme returns after the in-call style has been applied once. It is null until
     * the first getTheme call.
     */
    private Resources.Theme cachedTheme;
    /**
     * Makes the client-upgrade alert in handleDisabledFeaturesUpdatedEvent show at most once per
     * activity instance, however many disabled-feature updates arrive.
     */
    private boolean upgradeMessageShown;
    private RoleSelectionView roleSelection;
    private TouchHandler markupOverlay;
    /**
     * Set by createImageUri to the FileProvider URI the camera app writes into, or replaced by the
     * picked image's URI after a gallery pick. onActivityResult reads the Give Help on Photo image
     * from it, so it must survive between launching the picker and getting the result.
     */
    private Uri cameraImageUri;
    /**
     * Shows the shared PDF only to the presenter in navigation mode. Its 0-based current page,
     * plus one, becomes the 1-based page number sent when the presenter switches to markup.
     */
    private PDFView pdfView;

    public RenderPagerAdapter renderPagerAdapter;

    private void showPasswordDialogOnUiThread() {
        // runOnUiThread runs the dialog builder at once when already on the main thread, and posts
        // it otherwise.
        runOnUiThread(this::showPasswordDialog);
    }

    private void registerEventBus() {
        // The flag is set only after a successful register. A throw therefore leaves it false, and
        // the next onStart tries again.
        if (!eventBusRegistered) {
            EventBus.getDefault().register(this);
            eventBusRegistered = true;
        }
    }

    private void refreshCallUi() {
        // When markupEnabled and the overlay's telestrating flag disagree, the current tool is
        // passed back to setTelestrationListener. The markup menu makes the same call before it
        // copies isTelestrating into markupEnabled.
        if (markupEnabled != markupOverlay.isTelestrating()) {
            markupOverlay.setTelestrationListener(markupOverlay.getTelestrationListener());
        }
        updateMarkupToolbar();
        updateDocSharingControlsOnUiThread();

        actionBar.updateDisplayMenu();

        // Any open popout is closed, because its items were built from the state before this
        // refresh.
        popoutMenu.dismiss();
    }

    private void pickDocument() {
        // Before Android 10, reading shared storage needs the storage permission. Request code 1
        // makes onRequestPermissionsResult call pickDocument again once it is granted; if it is
        // refused, that method explains why and leaves photo mode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !PermissionsUtil.checkStoragePermissions(this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setDataAndType(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "application/pdf"
            );
            // onActivityResult treats request code 101 as a picked document. It checks the PDF
            // header, then either opens the file or asks for a password.
            startActivityForResult(intent, 101);
        }
    }

    private void showImageSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final CharSequence[] items;

        // The Camera entry appears only when the session has not disabled the camera and the
        // permission is held. Gallery stays at index 0 in both lists, so the index mapping in
        // onImageSourceSelected fits either list.
        if (!gssVideoManager.isCameraDisabled() && PermissionsUtil.checkCameraPermission(this)) {
            items = new CharSequence[2];
            items[0] = getResources().getString(R.string.GALLERY);
            items[1] = getResources().getString(R.string.CAMERA);
        } else {
            items = new CharSequence[1];
            items[0] = getResources().getString(R.string.GALLERY);
        }
        builder.setTitle(getResources().getString(R.string.CHOOSE_IMG_MSG));
        builder.setItems(items, this::onImageSourceSelected);
        imageSourceDialog = builder.create();

        imageSourceDialog.show();
    }

    private void applyGssState() {
        // roleMode is true when the role family is unchanged since the last pause. Example: helper
        // before and receiver now gives true, because both are non-face-to-face; helper before and
        // face-to-face now gives false. With no saved role (first resume, or a pause without an
        // active session), roleMode stays false.
        boolean roleMode = false;
        if (previousRoleType != null){
            switch (previousRoleType) {
                case HELPER:
                case OBSERVER:
                case RECEIVER:
                    roleMode = gssVideoManager.getLocalRoleType() != RoleType.FACE_TO_FACE;
                    break;
                case FACE_TO_FACE:
                    roleMode = gssVideoManager.getLocalRoleType() == RoleType.FACE_TO_FACE;
                    break;
            }
        }

        // onRoleSwitched overwrites previousRoleType, so roleMode has to be worked out above
        // before this call.
        onRoleSwitched(roleMode);

        // Both flags are read before updateRenderState and before photo mode is turned off below.
        // The unfreeze and first-frame checks later in this method therefore see the state in
        // force when the activity came back.
        boolean wasFrozen = gssVideoManager.isFrozen();
        boolean inPhotoMode = gssVideoManager.isPhotoMode();
        updateRenderState();

        // A photo session still running at resume is switched off through the manager, and the
        // photo-loading overlay is shown with updatePhotoModeUi(true).
        if (inPhotoMode) {
            gssVideoManager.onUsePhotoStateChanged(PhotoModes.PHOTO_MODE_OFF);
            updatePhotoModeUi(true);
        }

        // While a document is still shared, onDocSharingChanged is replayed with the saved
        // previous mode, which rebuilds the sharing UI. Otherwise the call UI is refreshed
        // directly.
        if (gssVideoManager.isDocSharing()) {
            gssVideoManager.onDocSharingChanged("", previousDocSharingMode);
        } else {
            refreshCallUi();
        }

        actionBar.updateCameraMenu();

        // A receiver whose field was frozen outside photo mode is unfrozen on return.
        if (gssVideoManager.getLocalRoleType() == RoleType.RECEIVER && wasFrozen && !inPhotoMode) {
            gssVideoManager.freezeField(false);
        }
        // The waiting-for-video overlay is faded out here when a first frame has already arrived,
        // or when the local user is the receiver and the helper's camera is off.
        if (gssVideoManager.isFirstFrameReceived()
                || (!gssVideoManager.isParticipantCameraOn(gssVideoManager.getHelperId()) && gssVideoManager.getLocalRoleType() == RoleType.RECEIVER)) {
            onFirstFrameReady(new FirstFrameReadyEvent());
        }

        observeRecordingSettings();

        // Marks are cleared from the local telestration model and redrawn from session state. This
        // brings in marks made while the activity was paused, and the clear keeps earlier ones
        // from being drawn twice.
        TelestrationManager.getInstance().getTelestrationModel().clear();
        gssVideoManager.drawTelestrationFromState();

        // If the session state holds an unusable matrix, the error is logged and skipped, so the
        // rest of this replay still runs.
        try {
            gssVideoManager.setPhotoTransformMatrixFromGSS();
        } catch (IllegalArgumentException e) {
            Timber.e(e, "Error setting matrix from GSS");
        }

        applyDisabledFeatures();
        updateArTrackingUi();

        // The mode menu's options depend on whether the local participant is co-host.
        actionBar.updateModeMenu(gssVideoManager.getLocalParticipant().isCoHost());
        actionBar.updateParticipantMenu();

        updateMuteIcon();
    }

    private void showCallStats() {
        Timber.d("andrsdk-161 display on");
        View statsView = findViewById(R.id.in_call_stats_view);
        statsView.setVisibility(View.VISIBLE);

        if (HLGssVideoManager.getInstance().getVideoStreamService() != null) {

            // This activity is the lifecycle owner, so updates stop once it is destroyed. Each
            // update rebuilds the whole list from the stat lines of every non-null snapshot.
            HLGssVideoManager.getInstance().getVideoStreamService().getCallStatsLiveData().observe(this, new Observer<List<CallStatsSnapshot>>() {
                @Override
                public void onChanged(List<CallStatsSnapshot> list) {
                    // The list is expected to hold at least one snapshot, because element 0 is
                    // read before the loop. It is used only for the resolution log line.
                    CallStatsSnapshot stats = list.get(0);
                    final ListView statsListView = findViewById(R.id.stats_list_view);

                    final List<String> statsListEntries = new ArrayList<String>();

                    for (CallStatsSnapshot s : list) {
                        if (s != null) {
                            statsListEntries.addAll(s.getStatLines());
                        }
                    }

                    ListAdapter listAdapter = new ArrayAdapter<String>(
                            InCallActivity.this,
                            android.R.layout.simple_list_item_1, statsListEntries);
                    statsListView.setAdapter(listAdapter);
                    Timber.d("andrsdk-161 DebugStats resolution: %s", stats.getResolution());
                }
            });
        }
    }

    private void showMarkupModeHint() {
        // Shown only while sharing in markup mode. The helper gets the giver text and every other
        // role gets the non-giver text.
        if (gssVideoManager.isDocSharing() && gssVideoManager.getDocSharingMode() == DocSharingModes.MARKUP_MODE) {
            showInCallToast(
                    (getString(gssVideoManager.getLocalRoleType() == RoleType.HELPER ? R.string.giverMarkupMode : R.string.nonGiverMarkupMode)),"");
        }
    }

    /**
     * Trivial block for runBlock. It gives openSharedDocument a Deferred to chain on when no
     * previous document has to be exited first.
     */
    private static Object returnTrue() throws Exception {
        return true;
    }

    private void openSharedDocument() {
        // Both branches yield a Deferred. The PDF load below therefore runs after a previous share
        // has been exited, or after the trivial block when nothing was shared.
        Deferred pdfViewOpen =  gssVideoManager.isDocSharing() ? gssVideoManager.documentExit() : gssVideoManager.runBlock(InCallActivity::returnTrue);

        pdfViewOpen.addCallback(new Callback<Object>() {
            // The PDF viewer calls this once the document loads, passing the page count to
            // documentEnter.
            private void onLoadPage(int nbPages) {
                gssVideoManager.documentEnter(nbPages);
            }

            // The viewer's page index is 0-based, so one is added for display. Example: index 0 of
            // a 12-page file shows page 1 of 12.
            private void onPageChanged(int page, int pageCount) {
                showPageProgress(page + 1, pageCount);
            }

            @Override
            public Object cb(Object result) throws Exception {
                Timber.d("andrsdk-136 start doc sharing");
                // The Deferred may complete after the user has left the screen. In that case
                // nothing is loaded into the view of a destroyed or finishing activity.
                if (!isDestroyed() && !isFinishing()) {
                    // Loads with documentPassword, which openPdfDocument has already accepted,
                    // with no scroll handle and 4 units of spacing between pages.
                    pdfView.fromUri(documentUri)
                            .scrollHandle(null)
                            .password(documentPassword)
                            .onLoad((this::onLoadPage))
                            .onPageChange((this::onPageChanged))
                            .spacing(4)
                            .load();
                }
                return true;
            }
        });
    }

    private void startBandwidthPolling() {
        // networkIndicator is set only when the debug_mode preference is on in onCreate. Without
        // it, no timer is created.
        if (networkIndicator != null) {
            bandwidthTimer = new Timer();
            bandwidthTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (gssVideoManager.isInCall() && gssVideoManager.getVideoStreamService() != null) {
                        // The value read from getCallStartTime is sorted into bars: -1 or above
                        // 750 gives 5, above 550 gives 4, above 350 gives 3, above 200 gives 2,
                        // and anything else gives 1. Example: 400 gives 3 bars and 200 gives 1.
                        long totalBandwidth = gssVideoManager.getVideoStreamService().getCallStartTime();

                        Timber.d("andrsdk-188 totalBandwidth: %s", totalBandwidth);

                        int numBars;
                        if (totalBandwidth > 750 || totalBandwidth == -1) {
                            numBars = 5;
                        } else if (totalBandwidth > 550) {
                            numBars = 4;
                        } else if (totalBandwidth > 350) {
                            numBars = 3;
                        } else if (totalBandwidth > 200) {
                            numBars = 2;
                        } else {
                            numBars = 1;
                        }

                        final int barCount = numBars;

                        // The Timer callback runs on a background thread, so the view change is
                        // posted to the main-thread handler. The finishing check is repeated there
                        // because the activity may be closing by the time it runs.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (networkIndicator != null && !isFinishing()) {
                                    networkIndicator.setNumberOfBars(barCount);
                                }
                            }
                        });
                    }
                }
            }, 5000, 5000);
        }
    }

    private void launchCameraCapture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // createImageUri stores the URI in cameraImageUri, and onActivityResult reads it for
        // request code 300. The Uri.EMPTY comparison guards the launch.
        createImageUri(BitmapUtils.getInstance().getTempImageFile(this));
        if (cameraImageUri != Uri.EMPTY) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            // Every activity that can handle the capture intent gets read and write access to the
            // URI, because whichever camera app the user picks has to write the photo into this
            // app's provider.
            for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                grantUriPermission(resolveInfo.activityInfo.packageName, cameraImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION |  Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            try {
                // Request code 300 takes the photo path in onActivityResult. Without a camera app
                // the failure is only logged, and no result comes back.
                startActivityForResult(intent, 300);
            } catch (ActivityNotFoundException e) {
                Timber.e(e, "No camera app installed");
            }
        }
    }

    private void tryEnableMicrophone() {
        try {
            // The call-connected LiveData value decides what happens. True shows the
            // disconnect-other-calls toast and leaves the mic alone. False turns the mic on if the
            // permission is held. A null service, LiveData or value does nothing.
            if (gssVideoManager.getVideoStreamService() != null && gssVideoManager.getVideoStreamService().getCallConnectedState() != null) {
                Boolean checkPhoneCall = (Boolean) gssVideoManager.getVideoStreamService().getCallConnectedState().getValue();
                if (checkPhoneCall != null) {
                    boolean isPhoneCallOn = checkPhoneCall.booleanValue();
                    if (!isPhoneCallOn) {
                        if (PermissionsUtil.checkMicrophonePermission(this)) {
                            gssVideoManager.setMicOn(true);
                        }
                        // The icon is refreshed even when the permission is missing, so it keeps
                        // matching the stream's audio state.
                        updateMuteIcon();
                    } else {
                        showFormattedToast(R.string.disconnect_other_calls, ThemeManager.getInstance().getAppName(this));
                    }
                }
            }
        } catch (NullPointerException e) {
            Timber.e(e, "error reading boolean value of isPhoneCallActive");
        }
    }

    private void unregisterEventBus() {
        if (eventBusRegistered) {
            EventBus.getDefault().unregister(this);
            eventBusRegistered = false;
        }
    }

    private void updateDocSharingControlsOnUiThread() {
        runOnUiThread(this::updateDocSharingControls);
    }

    private boolean isPdfUri(Uri uri) {
        boolean isPdf = false;
        byte[] magic = new byte[4];

        try {
            InputStream is = getContentResolver().openInputStream(uri);
            int bytes = 0;

            if (is != null) {
                // A single read of up to four bytes. Fewer than four bytes (a short file or a
                // partial read), or any header other than the PDF signature, counts as not a PDF,
                // and so does an IOException.
                bytes = is.read(magic);
                is.close();
            }

            if (bytes == magic.length && TextUtils.equals(new String(magic), "%PDF")) {
                isPdf = true;
            }
        } catch (IOException e) {
            // do nothing, just don't set the flag
        }

        return isPdf;
    }

    private boolean openPdfDocument(Uri u, String password) {
        ParcelFileDescriptor input;

        try {
            // Opening with pdfium works as a probe here: success means the file opens with the
            // given password. Any IOException returns false, which callers take as a reason to ask
            // for a (new) password. A null URI or descriptor throws NullPointerException, which
            // this method does not catch; the document branch of onActivityResult catches it.
            input = Objects.requireNonNull(getContentResolver().openFileDescriptor(Objects.requireNonNull(u), "r"));
            pdfiumCore.newDocument(input, password);
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * Clamp the indexed page such that it cannot fall off
     * either the beginning or end of the page list.
     */
    private void clampPageIndex() {
        // Steps the page back while its first slot, f2fPage*4+1, is beyond the participant count,
        // and stops at 0. Example: 6 participants on page 2 gives 9 > 6, so page 1; then 5 ≤ 6, so
        // it stays on page 1. With no participants, page 0 goes to -1 and is set back to 0.
        boolean done = false;

        int numParticipants = gssVideoManager.getParticipants().size();

        while (!done) {
            done = true;

            if (f2fPage * 4 + 1 > numParticipants) {
                --f2fPage;
                done = false;
            }

            if (f2fPage < 0) {
                f2fPage = 0;
                done = true;
            }
        }
    }

    private void updateRenderState() {
        if (renderSurface != null) {
            final StateRenderData newRenderData = gssVideoManager.getStateRenderData();
            if (newRenderData != null && newRenderData.getLocalRenderParticipant() != null) {
                // Render-model updates are queued onto the render view's own thread with
                // queueEvent, as the mirror events are. Nothing is queued when there is no render
                // data or no local render participant.
                renderSurface.queueEvent(() -> updateRenderables2(newRenderData));
            }
        }
    }

    private void updateMuteIcon() {
        AppCompatImageView muteButton = findViewById(R.id.mute);

        // When the stream service reports isAudioActive as true, the mic-off icon is drawn; onMute
        // reads the same state as muted. With no stream service, the mic-on icon is shown.
        boolean isMuted = gssVideoManager.getVideoStreamService() != null && gssVideoManager.getVideoStreamService().isAudioActive();
        Drawable drawable;
        if (isMuted){
            drawable = ContextCompat.getDrawable(this, ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_mic_off));
        } else {
            drawable = ContextCompat.getDrawable(this, ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_mic_on));
        }

        muteButton.setImageDrawable(drawable);
    }

    private void refreshAfterStreamChange() {
        popoutMenu.dismiss();
        // The render view is paused and resumed, the same pair of calls the lifecycle uses. In
        // face-to-face mode the participant grid is also rebuilt from the current streams.
        if (renderSurface != null) {
            renderSurface.onPause();
            renderSurface.onResume();
        }

        if (gssVideoManager.getLocalRoleType() == RoleType.FACE_TO_FACE) {
            updateRoleLayout(RoleType.FACE_TO_FACE);
        }
    }

    private void observeRecordingSettings() {
        gssVideoManager.getRecordingSettings().addCallback(new Callback<Organizer>() {
            @Override
            public Object cb(Organizer recordingSettings) throws Exception {
                boolean shouldDisplayRecordingView = true;
                // When the local user is the organizer and the policy is OPT_IN or OPT_OUT, the
                // interactive recording button is shown with its current state, and the passive
                // indicator is left unchanged. In every other case the passive indicator is shown
                // only while recording is enabled.
                if (TextUtils.equals(String.valueOf(gssVideoManager.getLocalParticipant().getUserId()), String.valueOf(recordingSettings.getUserId()))) {
                    switch (recordingSettings.getRecordingPolicy()) {
                        case OPT_IN:
                        case OPT_OUT:
                            EnhancedCallRecordingButton recordingView = (EnhancedCallRecordingButton) findViewById(R.id.rec_button);
                            recordingView.setVisibility(View.VISIBLE);
                            recordingView.setRecordingState(recordingSettings.isEnabled());
                            shouldDisplayRecordingView = false;
                            break;
                    }
                }

                if (shouldDisplayRecordingView) {
                    if (recordingSettings.isEnabled()) {
                        findViewById(R.id.recording_view).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.recording_view).setVisibility(View.GONE);
                    }
                }
                return true;
            }
        });

    }

    private void updateScreenCaptureButton() {
        // screen capture is only offered outside face-to-face mode and with the screen_capture permission
        if (gssVideoManager.getLocalRoleType() != RoleType.FACE_TO_FACE && HLPermissions.check("screen_capture")) {
            // A null drawable leaves the button's current background in place. Roles and
            // permissions change at run time, so this is called from onRoleSwitched and from
            // permission updates.
            Drawable captureButtonDrawable = ViewAnimations.createCaptureButtonDrawable(this);
            AppCompatButton button = findViewById(R.id.screen_capture_button);

            if (captureButtonDrawable != null) {
                button.setBackground(captureButtonDrawable);
            }

            button.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.screen_capture_button).setVisibility(View.GONE);
        }
    }

    private static void updateRenderables2(StateRenderData newRenderData) {
        // Runs on the render view's thread, queued by updateRenderState.
        RenderModel.getInstance().updateRenderables(newRenderData);
    }

    private static void applyMirrorX(ParticipantImageMirrorXEvent event) {
        // Runs on the render view's thread, queued by onImageMirrorXEvent. The participant id
        // picks which render is flipped.
        RenderModel.getInstance().setParticipantMirrorX(event.getParticipantId(), event.isMirrorX());
    }

    private static void applyMirrorY(ParticipantImageMirrorYEvent event) {
        // Runs on the render view's thread, queued by onImageMirrorYEvent.
        RenderModel.getInstance().setParticipantMirrorY(event.getParticipantId(), event.isMirrorY());
    }

    private void onEraseItem(EraseMenu.EraseItemId eraseItemId) {
        // Only VIEW_ERASE does anything: it logs the analytics event and resets the whole markup
        // overlay. Any other erase id does nothing.
        switch (eraseItemId) {
            case VIEW_ERASE:
                EventBus.getDefault().post(new AnalyticsEvent("ClearAll"));
                markupOverlay.reset();
                break;
        }
    }

    private void showAlertFragment(String title, String message, String tag) {
        // No dialog is shown once the activity is finishing. The tag lets the fragment manager
        // find the dialog later.
        if (!isFinishing()) {
            AlertDialogFragment alert = AlertDialogFragment.newAlertStringDialog(title, message);
            showFragmentDialog(alert, tag);
        }
    }

    private void handleDisabledFeatures(List<Feature> disabledFeatures) {
        // An empty list is ignored, so the upgrade check in handleDisabledFeaturesUpdatedEvent
        // runs only when some feature is actually disabled.
        if (!disabledFeatures.isEmpty()) {
            handleDisabledFeaturesUpdatedEvent(new DisabledFeaturesUpdatedEvent(disabledFeatures));
        }
    }

    private void onRoleSwitched(boolean roleMode) {
        // Nothing changes until the video stream service exists. A role switch before then leaves
        // previousRoleType as it was, and the next call compares against the older role.
        if (gssVideoManager.getVideoStreamService() == null) {
            return;
        }

        roleSelection.clearRoles();

        // A still-open background-camera prompt is answered as declined, which turns the camera
        // back on, before the roles change under it.
        AlertDialogFragment alarmDialog = (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag("automatic_giver_camera");
        if (alarmDialog != null) {
            onDeclined(alarmDialog);
        }

        // The camera handler gets both the role-family flag and the previous role, so this call
        // must come before previousRoleType is overwritten below.
        cameraHandler.onRoleChanged(roleMode, previousRoleType);

        switch (gssVideoManager.getLocalRoleType()) {
            case HELPER:
                // The role toasts appear only when the role really changed, so replaying state on
                // resume does not show them again.
                if (previousRoleType != gssVideoManager.getLocalRoleType()) {
                    showInCallToast(getString(R.string.giveHeader), getString(R.string.giveDesc));
                }
                break;
            case RECEIVER:
                if (previousRoleType != gssVideoManager.getLocalRoleType()) {
                    showInCallToast(getString(R.string.receiveHeader), getString(R.string.receiveDesc));

                    // A receiver's camera is turned on when the camera permission is held and the
                    // camera is off.
                    if (PermissionsUtil.checkCameraPermission(this) && !gssVideoManager.isLocalCameraOn()) {
                        gssVideoManager.turnOnCamera();
                    }
                }
                break;
            case OBSERVER:
                if (previousRoleType != gssVideoManager.getLocalRoleType()) {
                    showInCallToast(getString(R.string.observerHeader), getString(R.string.empty));

                }
                break;
            case FACE_TO_FACE:
                // Entering face-to-face locks drawing, hides the photo-mode UI, resets the photo
                // transform and closes the image-source and password dialogs.
                markupOverlay.drawLock();
                markupOverlay.onRoleChanged(RoleType.FACE_TO_FACE);

                updatePhotoModeUi(false);

                gssVideoManager.resetPhotoTransformMatrix(false);

                if (imageSourceDialog != null) {
                    imageSourceDialog.dismiss();
                }
                if (passwordDialog != null) {
                    passwordDialog.dismiss();
                }
                break;
        }

        // In non-face-to-face roles, the action-bar focus highlights and the mode-menu hint are
        // cleared. The hint is set up only for face-to-face users in onCreate.
        if (gssVideoManager.getLocalRoleType() != RoleType.FACE_TO_FACE) {
            actionBar.resetFocusStates();
            findViewById(R.id.mode_menu_hint_layout).setVisibility(View.GONE);
        }

        // Stored here so that later calls to applyGssState and onRoleSwitched compare against this
        // role.
        previousRoleType = gssVideoManager.getLocalRoleType();

        updateRoleLayout(gssVideoManager.getLocalRoleType());

        updateRenderState();
        actionBar.updateModeMenuIcon();
        actionBar.updateCameraMenu();
        actionBar.updateDisplayMenu();
        actionBar.updateTelestrationMenu(popoutMenu);
        updateScreenCaptureButton();

        updateDocSharingControlsOnUiThread();

        // The role's default pen color is applied once per activity (see roleApplied). Later role
        // changes keep whatever color the user has chosen.
        applyRoleMarkupColor(gssVideoManager.getLocalRoleType());
    }

    private boolean openPdfDocumentFor(InCallActivity activity, Uri documentUri, String documentPassword) {
        return activity.openPdfDocument(documentUri, documentPassword);
    }

    private void enterMarkupPage(int pageNumber) {
        // Only the current presenter of a shared document can move a page into markup mode.
        if (!gssVideoManager.isDocSharing() || !gssVideoManager.isCurrentUserDocSharingPresenter()) {
            return;
        }

        // The markup button is disabled while the page renders. The errback turns it back on after
        // a failure, and updateDocSharingControls turns it back on whenever it shows the button
        // again.
        markupModeButton.setClickable(false);
        waitingForVideoText.setText(R.string.loading_image);
        ViewAnimations.fadeIn(waitingForVideosLayout, 0);

        // Rendering a 2048-pixel page and handing it to the session is done on a new thread, off
        // the main thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && gssVideoManager.isActive()) {
                    try {
                        // pageNumber is 1-based, and renderPdfPage subtracts one before asking
                        // pdfium. The errback rethrows, so the failure still passes down the
                        // Deferred chain after the button is restored.
                        gssVideoManager.documentSetMarkupMode(pageNumber, renderDocumentPage(InCallActivity.this, pageNumber)).addErrback(new Errback() {
                            @Override
                            public Object eb(Throwable failure) throws Exception {
                                if (markupModeButton != null) {
                                    markupModeButton.setClickable(true);
                                }
                                throw (Exception)failure;
                            }
                        });

                        // If the page image is already available it is shown at once through the
                        // UI thread. Otherwise onDocumentSharingResourceReady shows it when the
                        // resource event arrives.
                        if (gssVideoManager.hasCurrentDocSharingPage()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showPhotoBitmap(gssVideoManager.getGiveHelpBitmap());
                                }
                            });
                        }
                    } catch (IllegalStateException e) {
                        // A file that can no longer be opened ends document sharing.
                        Timber.e(e, "error opening file");
                        gssVideoManager.documentExit();
                    }
                }
            }
        });
        t.start();
    }

    private void setServiceBound(boolean value) {
        this.serviceBound = value;
    }

    private void showPhotoBitmap(Bitmap bitmap) {
        Timber.d("andr-1260 showImage");
        // Treated as the first frame, so the waiting overlay fades out. The bitmap is written into
        // ring slot 0 of the ARGB buffer, and the posted event announces a change of photo
        // transform.
        onFirstFrameReady(new FirstFrameReadyEvent());

        BufferManager.getInstance().writeARGBToRing(bitmap, 0);
        EventBus.getDefault().post(new PhotoTransformationMatrixChangedEvent());
    }

    /**
     * Anonymous connection that gets the activity through setActivity, chained onto the
     * constructor so the field holds the configured instance. On connect it records the binding,
     * which onDestroy checks before unbinding, and passes the activity to the service's binder. On
     * disconnect only the flag is cleared.
     */
    private ServiceConnection inCallServiceConnection = new ServiceConnection() {
        private InCallActivity activity;

        public ServiceConnection setActivity(InCallActivity activity) {
            this.activity = activity;
            return this;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            InCallActivity.this.setServiceBound(true);
            InCallService.InCallServiceBinder binder = (InCallService.InCallServiceBinder) service;
            binder.setInCallActivity(activity);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            InCallActivity.this.setServiceBound(false);
        }
    }.setActivity(this);

    private void onMarkupMenuClick(View clickedView) {
        // Unknown view ids leave the markup state as it is; the popout is still closed below.
        TelestrationMenu.TelestrationItemId.findByViewId(clickedView.getId()).ifPresent(new Consumer<TelestrationMenu.TelestrationItemId>() {
            @Override
            public void accept(TelestrationMenu.TelestrationItemId telestrationItemId) {
                switch (telestrationItemId) {
                    case YELLOW:
                        EventBus.getDefault().post(new AnalyticsEvent("YellowColor"));
                        // Colors are stored with setPanZoomListener and read back with
                        // getPanZoomListener, as getContentView does.
                        markupOverlay.setPanZoomListener(TelestrationColor.YELLOW);
                        break;
                    case RED:
                        EventBus.getDefault().post(new AnalyticsEvent("RedColor"));
                        markupOverlay.setPanZoomListener(TelestrationColor.RED);
                        break;
                    case BLUE:
                        EventBus.getDefault().post(new AnalyticsEvent("BlueColor"));
                        markupOverlay.setPanZoomListener(TelestrationColor.BLUE);
                        break;
                    case GREEN:
                        EventBus.getDefault().post(new AnalyticsEvent("GreenColor"));
                        markupOverlay.setPanZoomListener(TelestrationColor.GREEN);
                        break;

                    case PIN:
                        EventBus.getDefault().post(new AnalyticsEvent("2DPinOnOff"));
                        // Tool items pass the tool to setTelestrationListener, then copy the
                        // overlay's telestrating state into markupEnabled, which refreshCallUi and
                        // markup-mode entry check later. In document navigation mode, picking a
                        // tool also moves the presenter to markup on the page being viewed. The
                        // ARROW and PEN cases below follow the same steps.
                        markupOverlay.setTelestrationListener(TelestrationTool.PIN);
                        markupEnabled = markupOverlay.isTelestrating();

                        if (gssVideoManager.inNavigationMode()) {
                            enterMarkupPage(pdfView.getCurrentPage() + 1);
                        }
                        break;
                    case ARROW:
                        EventBus.getDefault().post(new AnalyticsEvent("ArrowOnOff"));
                        markupOverlay.setTelestrationListener(TelestrationTool.ARROW);
                        markupEnabled = markupOverlay.isTelestrating();

                        if (gssVideoManager.inNavigationMode()) {
                            enterMarkupPage(pdfView.getCurrentPage() + 1);
                        }
                        break;
                    case PEN:
                        EventBus.getDefault().post(new AnalyticsEvent("PencilOnOff"));
                        markupOverlay.setTelestrationListener(TelestrationTool.PEN);
                        markupEnabled = markupOverlay.isTelestrating();

                        if (gssVideoManager.inNavigationMode()) {
                            enterMarkupPage(pdfView.getCurrentPage() + 1);
                        }
                        break;
                }

                // The toolbar icon shows the tool, color and markup state after the change.
                actionBar.updateTelestrationIcon(
                    markupOverlay.getTelestrationListener(),
                    markupOverlay.getPanZoomListener(),
                    isDismissable());
            }
        });

        popoutMenu.dismiss();
    }

    private void applyRoleMarkupColor(RoleType localRoleType) {
        if (!roleApplied) {
            // Default pens: helper yellow, receiver red, observer blue. Face-to-face does not set
            // roleApplied, so the defaults are applied at the first non-face-to-face role instead.
            if (localRoleType != RoleType.FACE_TO_FACE) {
                switch (localRoleType) {
                    case HELPER:
                        markupOverlay.setListeners(TelestrationTool.PEN, TelestrationColor.YELLOW);
                        break;
                    case RECEIVER:
                        markupOverlay.setListeners(TelestrationTool.PEN, TelestrationColor.RED);
                        break;
                    case OBSERVER:
                        markupOverlay.setListeners(TelestrationTool.PEN, TelestrationColor.BLUE);
                        break;
                }

                updateMarkupToolbar();
                roleApplied = true;
            }
        }
    }

    private void applyPhotoMode(PhotoModes newPhotoMode) {
        switch (newPhotoMode) {
            // Every branch clears the markup overlay, except FREEZE while AR telestration is
            // enabled.
            case PHOTO_MODE_OFF:
                markupOverlay.reset();
                break;
            case PHOTO_MODE_FREEZE:
                // Helper and observer are told that the remote image was unfrozen. A receiver
                // unfreezes its own camera through setFrozenState(false).
                if (gssVideoManager.getLocalRoleType() == RoleType.HELPER || gssVideoManager.getLocalRoleType() == RoleType.OBSERVER) {
                    showInCallToast(
                        (getString(R.string.imageUnfrozenHeader)),
                        (getString(R.string.remoteUnfrozenImage)));
                } else if (gssVideoManager.getLocalRoleType() == RoleType.RECEIVER) {
                    setFrozenState(false);
                }

                // markup is kept while AR telestration is enabled
                if (!gssVideoManager.isArTelestrationEnabled()) {
                    markupOverlay.reset();
                }
                break;
            case PHOTO_MODE_GHOP:
                // The role only chooses the toast, and face-to-face gets none. All paths reset the
                // overlay.
                if (gssVideoManager.getLocalRoleType() == RoleType.HELPER) {
                    showInCallToast(
                            (getResources().getString(R.string.photoModeOffHeader)),
                            (getResources().getString(R.string.giveHeader)));
                } else if (gssVideoManager.getLocalRoleType() == RoleType.RECEIVER) {
                    showInCallToast(
                            (getResources().getString(R.string.photoModeOffHeader)),
                            (getResources().getString(R.string.receiveHeader)));
                } else if (gssVideoManager.getLocalRoleType() == RoleType.OBSERVER) {
                    showInCallToast(
                            (getString(R.string.photoModeOffHeader)),
                            (getString(R.string.empty)));
                } else {
                    markupOverlay.reset();
                    break;
                }
                markupOverlay.reset();
                break;
        }

        // The loading overlay is hidden, drawing is locked, the ARGB image is blacked out and
        // render data is refreshed, so the old photo is not drawn after the mode changes.
        updatePhotoModeUi(false);
        markupOverlay.drawLock();
        BufferManager.getInstance().blackoutBuffer(Buffer.ImageEnum.ARGB);
        updateRenderState();
    }

    private void updatePhotoModeUi(boolean loading) {
        // The waiting overlay is left alone in freeze photo mode. Otherwise loading=true fades it
        // in with the photo-loading text and false fades it out.
        if (gssVideoManager.getGssSessionState().getPhotoMode() != PhotoModes.PHOTO_MODE_FREEZE) {
            if (loading) {
                waitingForVideoText.setText(R.string.loading_photo);
                ViewAnimations.fadeIn(waitingForVideosLayout, 195);
            } else {
                ViewAnimations.fadeOut(waitingForVideosLayout, 0L, 195);
            }
        }

        // A receiver reopens its active camera once loading is false.
        switch (gssVideoManager.getLocalRoleType()) {
            case RECEIVER:
                if (!loading) {
                    cameraHandler.openActiveCamera();
                }
                break;
        }

        // The camera menu's items depend on the photo state, so it is refreshed after each change.
        actionBar.updateCameraMenu();
    }

    private void showFragmentDialog(AlertDialogFragment alertDialog, String tag) {
        alertDialog.show(getSupportFragmentManager(), tag);
    }

    private void selectRole(RoleType roleType) {
        // Used by the face-to-face hint dialog. It asks the role-selection presenter to give the
        // local participant the chosen role.
        roleSelection.selectRole(gssVideoManager.getLocalParticipant().getParticipantId(), roleType);
    }

    private void showNumberedAlertFragment(int titleResource, int messageResource, String tag) {
        if (!isFinishing()) {
            AlertDialogFragment alert = AlertDialogFragment.newAlertDialog(titleResource, messageResource);
            showFragmentDialog(alert, tag);
        }
    }

    private void onImageSourceSelected(DialogInterface dialog, int which) {
        // which is the list index from showImageSourceDialog: 0 is Gallery, 1 is Camera. Missing
        // permissions are requested with code 0 (storage for the gallery) or code 3 (camera), and
        // onRequestPermissionsResult resumes the matching action once granted.
        switch (which) {
            case 0:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !PermissionsUtil.checkStoragePermissions(this)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                } else {
                    pickImageFromGallery(this);
                }
                break;
            case 1:
                if (PermissionsUtil.checkCameraPermission(this)) {
                    launchCameraCapture();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CAMERA}, 3);
                }
                break;
        }
    }

    private Bitmap renderPdfPage(int pageNumber) throws IllegalStateException {
        ParcelFileDescriptor input;
        PdfDocument pdfDocument;

        // pageNumber is 1-based and pdfium pages are 0-based, so page 1 opens index 0.
        int openPage = pageNumber - 1;
        try {
            input = Objects.requireNonNull(getContentResolver().openFileDescriptor(Objects.requireNonNull(documentUri), "r"));
            pdfDocument = pdfiumCore.newDocument(input, documentPassword);
            pdfiumCore.openPage(pdfDocument, openPage);

            int width = pdfiumCore.getPageWidth(pdfDocument, openPage);
            int height = pdfiumCore.getPageHeight(pdfDocument, openPage);

            // the longer side of the rendered page is 2048 pixels
            double ratio = (double)width / height;
            int widthThousand, heightThousand;
            // Example: a 612 by 792 portrait page has a ratio of about 0.773, so the height
            // becomes 2048 and the width (int)(2048 × 0.773) = 1582.
            if (width > height) {
                widthThousand = 2048;
                heightThousand = (int) (2048 / ratio);
            } else {
                heightThousand = 2048;
                widthThousand = (int) (2048 * ratio);
            }

            // ARGB_8888 uses four bytes per pixel, so a 1582 by 2048 page needs about 13 MB.
            Bitmap pdf = Bitmap.createBitmap(widthThousand, heightThousand, Bitmap.Config.ARGB_8888);

            pdfiumCore.renderPageBitmap(pdfDocument, pdf, openPage, 0,0,  widthThousand, heightThousand);

            // The document is closed once the page has been drawn into the bitmap this method
            // created, so the returned bitmap does not depend on it.
            pdfiumCore.closeDocument(pdfDocument);

            return pdf;
        } catch (IOException | NullPointerException e) {
            // Open failures, including a null URI or descriptor, become IllegalStateException.
            // Both background callers catch it and end document sharing.
            throw new IllegalStateException("Could not open file");
        }
    }

    private void showPageProgress(int pageNumber, int pageCount) {
        runOnUiThread(() -> setPageNumberText(pageNumber, pageCount));
    }

    private void highlightPageDot(int pageNumber) {
        // The dot's view id is looked up by name at run time, so pageNumber must be 0, 1 or 2, the
        // page0 to page2 ids used here.
        String pageName = "page" + pageNumber;
        AppCompatImageView imageView = findViewById(getResources().getIdentifier(pageName, "id", getPackageName()));
        imageView.setImageResource(R.drawable.ic_baseline_color_donut_filled);
    }

    private boolean onPasswordEditorAction(AppCompatEditText passwordEdit, TextView v, int actionId, KeyEvent event) {
        // The keyboard's Done action works like the OK button. A password that fails to open the
        // file clears the field and keeps the dialog open; one that works closes the dialog and
        // starts sharing. Other actions return false so the normal editor handling goes ahead.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            documentPassword = passwordEdit.getText().toString();
            boolean result = openPdfDocumentFor(this, documentUri, documentPassword);
            if (!result) {
                showToastMessage(R.string.INCORRECT_PASSWORD);
                passwordEdit.setText("");
            } else {
                passwordDialog.dismiss();
                openSharedDocumentFor(this);
            }

            return true;
        }

        return false;
    }

    private void applyDisabledFeatures() {
        Timber.d("ANDR-854 disabledFeatures: %s", gssVideoManager.getGssSessionState().getDisabledFeatures());
        // Optional allows a null session state or a null list; an empty list is filtered out in
        // handleDisabledFeatures.
        Optional.ofNullable(gssVideoManager.getGssSessionState())
            .map(GssSessionState::getDisabledFeatures)
            .ifPresent(this::handleDisabledFeatures);
    }

    private void enterNavigationMode() {
        // Only the presenter switches back. The ARGB image is blacked out first, as it is when
        // sharing ends, and then the session gets the navigation-mode request.
        if (gssVideoManager.isDocSharing() && gssVideoManager.isCurrentUserDocSharingPresenter()) {
            BufferManager.getInstance().blackoutBuffer(Buffer.ImageEnum.ARGB);
            gssVideoManager.documentSetNavigationMode();
        }
    }

    private void onDocSharingExited() {
        // The document page in the buffer is blacked out and render data refreshed before the exit
        // toast, and refreshCallUi then rebuilds the markup and sharing controls.
        BufferManager.getInstance().blackoutBuffer(Buffer.ImageEnum.ARGB);
        updateRenderState();
        showInCallToast(getResources().getString(R.string.exitDocShare), "");
        refreshCallUi();
    }

    private Intent createImagePickIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Used by pickImageFromGallery with request code 100; onActivityResult then takes the
        // image URI from the result data.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    private ParticipantLayout.LayoutMode getLayoutMode() {
        // Two or more remote participants give MULTI_PARTY. Example: one remote participant gives
        // TWO_PARTY.
        return gssVideoManager.getRemoteParticipants().size() > 1
                ? ParticipantLayout.LayoutMode.MULTI_PARTY : ParticipantLayout.LayoutMode.TWO_PARTY;
    }

    public boolean hasCameraAndMicrophone() {
        // A camera counts as present only with both the hardware feature and the granted
        // permission. The microphone below follows the same rule.
        boolean cameraPresent = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && PermissionsUtil.checkCameraPermission(this);

        int errorString = 0;
        boolean microPresent = false;
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE) && PermissionsUtil.checkMicrophonePermission(this)) {
            actionBar.showMuteMenu();
            microPresent = true;
        }
        // Neither device present forces the camera off and hides mute. A missing microphone hides
        // mute. A missing camera forces the camera off. The chosen message appears only after the
        // permission request has been answered (micPermissionGranted).
        if (!microPresent && !cameraPresent) {
            toggleCamera(true);
            errorString = R.string.no_camera_and_microphone_detected;
            actionBar.hideMuteMenu();
        } else if (!microPresent) {
            errorString = R.string.no_microphone_detected;
            actionBar.hideMuteMenu();
        } else if (!cameraPresent && microPresent) {
            toggleCamera(true);
            errorString = R.string.no_camera_detected;
        }
        if (cameraPresent) {
            gssVideoManager.enableVideo();
        }
        if (microPresent) {
            gssVideoManager.setMicOn(true);
        }

        // A local participant who is the helper while face-to-face is disabled has the camera
        // forced off.
        if ((gssVideoManager.getLocalParticipant().getParticipantId().equals(gssVideoManager.getHelperId())) && gssVideoManager.isFaceToFaceModeDisabled()) {
            toggleCamera(true);
        }
        if (errorString != 0 && micPermissionGranted) {
            showNumberedAlertFragment(R.string.ALERT_ERROR_HEADING, errorString, "mic_or_camera_not_present");
        }

        // True only when both devices are present. Example: a denied camera with a working
        // microphone returns false, but the mic is still turned on.
        return microPresent && cameraPresent;
    }

    private void showPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.DOCUMENT_PASSWORD_PROMPT));

        // Set up the input
        AppCompatEditText passwordEdit = new AppCompatEditText(this);
        passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        builder.setView(passwordEdit);

        // Set up the buttons
        builder.setPositiveButton(android.R.string.ok, null);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // ADJUST_PAN keeps the password field visible above the soft keyboard.
        passwordDialog = builder.create();
        passwordDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        passwordDialog.show();
        passwordEdit.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> onPasswordEditorAction(passwordEdit, v, actionId, event));

        // The OK listener is attached after show(), because getButton returns null before then,
        // and because a listener given to the builder would close the dialog even after a wrong
        // password. This listener closes it only on success.
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                documentPassword = passwordEdit.getText().toString();
                boolean result = openPdfDocumentFor(InCallActivity.this, documentUri, documentPassword);
                if (!result) {
                    showToastMessage(R.string.INCORRECT_PASSWORD);
                    passwordEdit.setText("");
                } else {
                    passwordDialog.dismiss();
                    openSharedDocumentFor(InCallActivity.this);
                }
            }
        });
    }

    private static void openSharedDocumentFor(InCallActivity activity) {
        activity.openSharedDocument();
    }

    private static void setF2fPageFor(InCallActivity activity, int page) {
        activity.setF2fPage(page);
    }

    private void updateDocSharingControls() {
        DocSharingModes docSharingMode = gssVideoManager.getGssSessionState().getDocSharingMode();
        boolean isPresenter = gssVideoManager.isCurrentUserDocSharingPresenter();

        // The markup button shows only for the presenter in navigation mode, and the navigation
        // button only for the presenter in markup mode. The page number shows whenever sharing is
        // on.
        markupModeButton.setVisibility(docSharingMode == DocSharingModes.NAVIGATION_MODE && isPresenter ? View.VISIBLE : View.GONE);
        if (markupModeButton.getVisibility() == View.VISIBLE) {
            markupModeButton.setClickable(true);
        }
        navigationModeButton.setVisibility(docSharingMode == DocSharingModes.MARKUP_MODE && isPresenter ? View.VISIBLE : View.GONE);
        docSharingPageNumber.setVisibility(docSharingMode == DocSharingModes.DOC_SHARING_OFF ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the controls' space in the layout when sharing is off.
        docSharingControls.setVisibility(docSharingMode == DocSharingModes.DOC_SHARING_OFF ? View.INVISIBLE : View.VISIBLE);
        // Viewers in navigation mode see a fixed label instead of page numbers.
        if (docSharingMode == DocSharingModes.NAVIGATION_MODE && !isPresenter) {
            docSharingPageNumber.setText(R.string.viewerNavMode);
        }

        // The PDF view is visible only to the presenter in navigation mode. In markup mode the
        // page is drawn from the shared bitmap instead.
        if (isPresenter && docSharingMode == DocSharingModes.NAVIGATION_MODE) {
            pdfView.setVisibility(View.VISIBLE);
        } else {
            pdfView.setVisibility(View.INVISIBLE);
        }
    }

    private static void muteMicrophoneFor(InCallActivity activity) {
        activity.muteMicrophone();
    }

    private void muteMicrophone() {
        // Needs the stream service; without it neither the mic nor the icon changes.
        if (gssVideoManager.getVideoStreamService() != null) {
            gssVideoManager.setMicOn(false);
            updateMuteIcon();
        }
    }

    private void openDocumentPicker() {
        Timber.d("onDocumentSharing");
        pickDocument();
    }

    private static void openDocumentPickerFor(InCallActivity activity) {
        activity.openDocumentPicker();
    }

    public void showEndCallForAllDialog() {
        // Accepting this dialog, tagged remove_all_participant_tag, ends the call in onAccepted.
        // Declining only closes it.
        AlertDialogFragment alert = AlertDialogFragment.newAlertStringWithCancelDialog(null,
                getString(R.string.end_call_for_all_message));
        showFragmentDialog(alert, "remove_all_participant_tag");
    }

    private static void refreshRecordingSettings(InCallActivity activity) {
        activity.observeRecordingSettings();
    }

    private void playShutterAnimation() {
        if (renderSurface != null) {
            View shutter = findViewById(R.id.shutter_view);
            View captureButton = findViewById(R.id.screen_capture_button);
            // The capture button stays disabled until the shutter has faded out, whether that
            // animation ends or is cancelled, so a second capture cannot start during the
            // animation.
            captureButton.setClickable(false);

            ViewAnimations.ViewAnimationListener makeCaptureButtonClickable = new ViewAnimations.ViewAnimationListener() {
                @Override
                public void onEnd(View view) {
                    captureButton.setClickable(true);
                }

                @Override
                public void onCancel(View view) {
                    captureButton.setClickable(true);
                }
            };

            ViewAnimations.ViewAnimationListener fadeOutShutter = new ViewAnimations.ViewAnimationListener() {
                @Override
                public void onEnd(View view) {
                    ViewAnimations.fadeOutWithListener(view, 0, 100, makeCaptureButtonClickable);
                }

                @Override
                public void onCancel(View view) {
                    ViewAnimations.fadeOutWithListener(view, 0, 100, makeCaptureButtonClickable);
                }
            };

            ViewAnimations.fadeInWithListener(shutter, 100, 0, fadeOutShutter);

            // Each capture creates its own MediaPlayer, which is released when playback completes.
            final MediaPlayer shutterSound = MediaPlayer.create(this, R.raw.screen_capture_shutter);
            shutterSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    shutterSound.release();
                }
            });
            shutterSound.start();

            // The frame comes from the render view. Without one, nothing is animated or captured.
            renderSurface.captureFrame();
        }
    }

    public void showAutomaticGiverDialog() {
        // Posted to the main handler so callers on any thread can use it. The
        // automatic_giver_camera tag routes the answer in onAccepted and onDeclined, and lets
        // onRoleSwitched find and decline the dialog.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialogFragment alert = AlertDialogFragment.newBackgroundBadDialog();
                showFragmentDialog(alert, "automatic_giver_camera");

                popoutMenu.dismiss();
            }
        });
    }

    private void uploadGiveHelpPhoto(Bitmap bitmap) {
        if (bitmap != null) {
            // The label is passed along with the bitmap. The ResourceUploadedEvent that follows
            // carries the resource id, which onResourceUploaded hands to updateUsePhotoUri.
            gssVideoManager.uploadResourceForGHoP("Give Help on Photo", bitmap);
        } else {
            // Unable to load image - cancel photo mode
            gssVideoManager.exitPhotoMode();
            showNumberedAlertFragment(R.string.ALERT_ERROR_HEADING, R.string.image_not_found, "image_not_found");
        }
    }

    private void onSharingMenuClick(View clickedView) {
        EraseMenu.EraseItemId.findByViewId(clickedView.getId()).ifPresent(eraseItemId -> onEraseItem(eraseItemId));
        popoutMenu.dismiss();
        // Setting lastUndoTapTime to 0 means the next undo tap cannot reopen the erase menu right
        // away.
        lastUndoTapTime = 0;
    }

    private void updateRoleLayout(RoleType roleType) {
        // Face-to-face pauses the render view and lays out up to four participant streams per
        // page. Other roles attach the single render view in COOP layout and switch the manager to
        // the custom renderer.
        if (roleType == RoleType.FACE_TO_FACE) {
            if (renderSurface != null) {
                renderSurface.onPause();
            }

            GssCallView callView = HLGssVideoManager.getInstance().getVideoStreamService();

            if (callView != null) {
                Timber.d("andrsdk-398 switching to basic");

                callView.endCall();
                ParticipantLayout.LayoutMode layoutMode = getLayoutMode();
                // Page navigation appears only with more than four participants. Example: 6
                // participants give ceil(6/4) = 2 pages, so dots page0 and page1 show and page2 is
                // hidden.
                if (gssVideoManager.getParticipants().size() > 4) {
                    findViewById(R.id.f2f_navagation_layout).setVisibility(View.VISIBLE);

                    int pageCount =  (int)Math.ceil(gssVideoManager.getParticipants().size() / 4.0f);

                    // There are only three dots, page0 to page2. Each is reset to the hollow icon,
                    // and then the pager's current item is filled.
                    for (int pageNbr = 0; pageNbr <= 2; ++pageNbr) {
                        String pageName = "page" + pageNbr;
                        int resourceId = getResources().getIdentifier(pageName, "id", getPackageName());
                        View iconView = findViewById(resourceId);

                        // if there aren't enough participants to implement this page
                        // then we must hide it.
                        if (1 + pageNbr > pageCount) {
                            iconView.setVisibility(View.GONE);
                        } else {
                            iconView.setVisibility(View.VISIBLE);
                        }

                        setPageDotInactive(pageNbr);
                    }
                    highlightPageDot(renderViewPager.getCurrentItem());
                } else {
                    findViewById(R.id.f2f_navagation_layout).setVisibility(View.GONE);
                }

                // The page is clamped before the slice is taken. Page p shows streams p*4 to
                // p*4+3; for example, page 1 shows indices 4 to 7.
                clampPageIndex();
                renderLayout.updateParticipantStreams(gssVideoManager.getParticipantStreams(f2fPage * 4, (f2fPage * 4) + 3), layoutMode);
                renderPagerAdapter.setParticipantCount(gssVideoManager.getParticipants().size());
            }
        } else {
            findViewById(R.id.f2f_navagation_layout).setVisibility(View.GONE);

            // The render view is created on the first non-face-to-face layout and reused after
            // that. endCall, onCallFinished and onDestroy set it back to null.
            if (renderSurface == null) {
                renderSurface = new VideoRenderView(this, markupOverlay);
            }

            renderSurface.onResume();
            renderLayout.attachRenderView(renderSurface, ParticipantLayout.LayoutMode.COOP);
            renderPagerAdapter.setParticipantCount(gssVideoManager.getParticipants().size());
            gssVideoManager.switchToCustomRenderer();
        }
    }

    private Bitmap renderDocumentPage(InCallActivity activity, int pageNumber) throws IllegalStateException {
        return activity.renderPdfPage(pageNumber);
    }

    private void setF2fPage(int p) {
        // The pager position is limited to 0–2, then to pages that have participants. Example:
        // position 2 with 6 participants falls back to page 1.
        f2fPage = Math.max(Math.min(p, 2), 0);

        clampPageIndex();

        updateRoleLayout(gssVideoManager.getLocalRoleType());
    }

    private static HLGssVideoManager getGssVideoManager(InCallActivity activity) {
        return activity.gssVideoManager;
    }

    private void setPageNumberText(int pageNumber, int numberOfPages) {
        docSharingPageNumber.setText(getString(R.string.pageNumber, pageNumber, numberOfPages));
    }

    private void setPageDotInactive(int pageNbr) {
        String pageName = "page" + pageNbr;
        AppCompatImageView imageView = findViewById(getResources().getIdentifier(pageName, "id", getPackageName()));
        imageView.setImageResource(R.drawable.ic_baseline_color_donut);
    }

    private void cancelInCallToast() {
        if (inCallToast != null) {
            inCallToast.cancel();
        }
    }

    public void showToast(final String message) {
        // Only one plain toast is kept. A new one cancels the previous one, so messages replace
        // each other instead of queuing.
        if (toast != null) {
            toast.cancel();
        }

        if (!isFinishing()) {
            toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    public void showAlertDialog(String title, String message) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // do nothing
                        }}).create().show();
        }
    }

    public void showInCallToast(CharSequence title, CharSequence message) {
        Timber.d("andr-1308 showInCallToast: " + title + " :: " + message);

        // cancel any existing in call toast
        cancelInCallToast();

        // Creating the InCallToast is what shows it. The previous one is cancelled first, so only
        // the latest title and message stay on screen.
        this.inCallToast = new InCallToast(this, title, message);
    }

    public void showToastResource(int stringResourceId, int toastLength) {
        if (toast != null) {
            toast.cancel();
        }

        if (!isFinishing()) {
            toast = Toast.makeText(this, getString(stringResourceId), toastLength);
            toast.show();
        }
    }

    public void showToastMessage(int stringResourceId) {
        showToastResource(stringResourceId, Toast.LENGTH_LONG);
    }

    public void endCall(CallEndReason reason, boolean shouldSendUserId) {
        Timber.d("endCall");
        // Rendering is stopped and the view dropped before the session is left.
        if (renderSurface != null) {
            renderSurface.onPause();
            renderSurface = null;
        }

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        // shouldSendUserId is passed on unchanged. The hang-up menu and onDestroy pass false; the
        // end-for-all confirmation passes true.
        gssVideoManager.leaveVideoSessionFromInCallActivity(reason, shouldSendUserId);
        // Stops the in-call service started in onStart. finish() then leads to the cleanup in
        // onDestroy.
        stopService(new Intent(this, HLClient.getInstance().getInCallService()));
        finish();
    }

    public void showFormattedToast(int resourceId, Object... formatArgs) {
        String text = getString(resourceId, formatArgs);
        showToast(text);
    }

    public void pickImageFromGallery(Activity activity) {
        activity.startActivityForResult(createImagePickIntent(), 100);
    }

    public Uri createImageUri(File tempImageFile) {
        // The authority is the package name plus .hl.fileprovider. It must match a FileProvider
        // declared for the app, or getUriForFile throws.
        cameraImageUri = FileProvider.getUriForFile(this, this.getPackageName() + ".hl.fileprovider", tempImageFile);
        return cameraImageUri;
    }

    public void requestMicAndCameraPermissions() {
        // If either permission is missing, both are requested under code 8. That result marks the
        // check as done, allows the missing-device alert, and runs hasCameraAndMicrophone again.
        if (PermissionsUtil.checkMicrophonePermission(this) && PermissionsUtil.checkCameraPermission(this)) {
            gssVideoManager.setMicPermissionChecked(true);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 8);
        }
    }

    @Override
    public TelestrationColor getContentView() {
        // Returns the current markup color, the value set by the color items in the markup menu.
        return markupOverlay.getPanZoomListener();
    }

    @Override
    public TelestrationTool getTelestrationTool() {
        return markupOverlay.getTelestrationListener();
    }

    @Override
    public boolean isDismissable() {
        // Markup counts as on while the overlay is telestrating; the toolbar icon uses the same
        // value.
        return markupOverlay.isTelestrating();
    }

    @Override
    public boolean hasMargins() {
        // Popout margins follow whether the call statistics panel is visible.
        return statsVisible;
    }

    public void updateMarkupToolbar() {
        actionBar.updateTelestrationIcon(
            markupOverlay.getTelestrationListener(),
            markupOverlay.getPanZoomListener(),
            isDismissable());
    }

    public void updateArTrackingUi() {
        if (gssVideoManager.isArTelestrationEnabled()) {
            findViewById(R.id.ar_processing_layout).setVisibility(View.VISIBLE);

            SessionArTrackingStatus sessionArTrackingStatus = gssVideoManager.getGssSessionState().getSessionArTrackingStatus();
            View ellipsis = findViewById(R.id.three_d_processing_ellipsis);
            TextView threeDLabel = findViewById(R.id.three_d_label);

            // Statuses other than PROCESSING and READY leave the ellipsis and the label as they
            // were.
            switch(sessionArTrackingStatus) {
                case PROCESSING:
                    ellipsis.setVisibility(View.VISIBLE);
                    threeDLabel.setText(R.string.three_d_processing);
                    break;
                case READY:
                    ellipsis.setVisibility(View.GONE);
                    threeDLabel.setText(R.string.three_d);
                    break;
            }
        } else {
            findViewById(R.id.ar_processing_layout).setVisibility(View.GONE);
        }
    }

    public void toggleFlashlight() {
        HLClient.getInstance().getHLGaldrClient().sendUserLogEvent(LogLevel.INFO, "user touched flashlight & current state: " + cameraHandler.isTorched());
        // When toggleTorch reports false, the toast says the front camera has no torch.
        if (!cameraHandler.toggleTorch()) {
            showToastMessage(R.string.NO_TORCH_ON_FRONT_CAMERA);
        }
    }

    public void onCameraChanged(HLCameraInterface camera) {
        // notify the action bar
        actionBar.setOpenCameraId(camera.getOpenCameraId());
        actionBar.updateCameraMenu();
    }

    public void switchCamera() {
        cameraHandler.swapCamera();
        actionBar.updateCameraMenu();
    }

    public void setFrozenState(boolean frozen) {
        // Does nothing until the stream service exists. After that the camera handler freezes or
        // unfreezes locally and the camera menu is refreshed.
        if (gssVideoManager.getVideoStreamService() == null) {
            return;
        }

        cameraHandler.onCameraFreezeClicked(frozen);
        actionBar.updateCameraMenu();
    }

    @Override
    public boolean isTorched() {
        return cameraHandler.isTorched();
    }

    public void toggleStats() {
        statsVisible = !statsVisible;

        updateStatsVisibility();
    }

    @Override
    public void onBackPressed() {
        Timber.v("onBackPressed");
        HLClient.getInstance().getHLGaldrClient().sendUserLogEvent(LogLevel.DEBUG, "InCallActivity.onBackPressed()");
        // Back does not leave the screen directly. It opens the hang-up menu anchored on its
        // action-bar item, so leaving this way goes through the confirmation.
        onHangupMenuSelected(findViewById(R.id.hangup_menu));
    }

    public boolean supportsBackNavigation() {
        return true;
    }

    public void updateStatsVisibility() {
        if (statsVisible) {
            showCallStats();
        } else {
            View statsView = findViewById(R.id.in_call_stats_view);
            statsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAccepted(AlertDialogFragment alertDialogFragment) {
        Timber.d("andrsdk-92 onDialogPositiveClick");
        // Routed by the dialog's tag. The background-camera prompt turns the camera off;
        // remove_participant_tag removes that dialog's user; remove_all_participant_tag ends the
        // call for everyone; any other tag, such as reception_request, admits the waiting user.
        if (TextUtils.equals(alertDialogFragment.getTag(), "automatic_giver_camera")) {
            cameraHandler.markNotChecking();
            gssVideoManager.turnOffCamera();
        } else if (TextUtils.equals(alertDialogFragment.getTag(), "remove_participant_tag")) {
            HLGssVideoManager.getInstance().removeParticipant(alertDialogFragment.getUserId());
        } else if (TextUtils.equals(alertDialogFragment.getTag(), "remove_all_participant_tag")) {
            endCall(CallEndReason.LOCAL_HUNGUP, true);
        } else {
            gssVideoManager.allowReceptionUser(alertDialogFragment.getUserId());
        }
        alertDialogFragment.dismiss();
    }

    @Override
    public void onDeclined(AlertDialogFragment alertDialogFragment) {
        Timber.d("andrsdk-92 onDialogNegativeClick");
        // The background-camera prompt turns the camera on instead. The remove dialogs only close.
        // Any other tag denies the waiting user, which is also what the 40-second reception
        // timeout triggers.
        if (TextUtils.equals(alertDialogFragment.getTag(), "automatic_giver_camera")) {
            cameraHandler.markNotChecking();
            gssVideoManager.turnOnCamera();
        } else if (!TextUtils.equals(alertDialogFragment.getTag(), "remove_participant_tag") && !TextUtils.equals(alertDialogFragment.getTag(), "remove_all_participant_tag")) {
            gssVideoManager.denyReceptionUser(alertDialogFragment.getUserId());
        }
        alertDialogFragment.dismiss();
    }

    /**
     * Time of the last undo tap, from SystemClock.elapsedRealtime. A second tap within 3000 ms can
     * open the erase menu.
     */
    private long lastUndoTapTime = 0;
    /**
     * Role held at the last onPause or role switch. It is null before the first one, or after a
     * pause with no active session, and applyGssState then treats the role family as changed.
     */
    private RoleType previousRoleType = null;
    /**
     * Document-sharing mode saved at onPause or taken from GssStateRefreshedEvent. It is replayed
     * into onDocSharingChanged and used as the old mode for the viewers' start-sharing toast.
     */
    private DocSharingModes previousDocSharingMode = DocSharingModes.DOC_SHARING_OFF;
    /**
     * Whether the user wants markup on. Entering markup mode enables telestration only while this
     * is true.
     */
    private boolean markupEnabled = true;
    public boolean statsVisible = false;
    /**
     * Zero-based face-to-face page, kept between 0 and 2 and clamped to pages that have
     * participants.
     */
    public int f2fPage = 0;
    /**
     * Set once the first non-face-to-face role has received its default pen color.
     */
    private boolean roleApplied = false;
    private InCallToast inCallToast = null;
    /**
     * Created as the activity is constructed on the main thread, so the Handler is bound to the
     * main looper and posted runnables run there.
     */
    private final Handler uiHandler = new Handler();
    private Timer refreshTimer = null;
    /**
     * True between onServiceConnected and onServiceDisconnected; onDestroy unbinds only while it
     * is set.
     */
    private boolean serviceBound = false;
    /**
     * Render view for non-face-to-face roles. It is null until first needed and after the call
     * ends, so every use here checks for null.
     */
    private VideoRenderView renderSurface = null;
    private Set<String> pendingIds = new HashSet<>();
    private LinearLayout horizontalContainer = null;
    private String documentPassword;
    private Uri documentUri;
    private PdfiumCore pdfiumCore;
    private Toast toast = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Timber.v("JEDI onCreate");
        super.onCreate(savedInstanceState);

        // The session manager singleton is fetched first, because everything below, including
        // permission handling, uses it.
        gssVideoManager = HLGssVideoManager.getInstance();

        micPermissionGranted = false;
        // Permissions are requested before the camera handler exists. Their result arrives later
        // in onRequestPermissionsResult.
        requestMicAndCameraPermissions();

        cameraHandler = new CameraManager(this);
        cameraHandler.onActivityCreated(this, savedInstanceState);

        gssVideoManager.setContext(this);
        // Video starts disabled, and hasCameraAndMicrophone turns it back on only when a camera is
        // usable. It runs now only if some permission was already granted; otherwise it runs after
        // the permission result.
        gssVideoManager.disableVideo();

        if (PermissionsUtil.checkMicrophonePermission(this) || PermissionsUtil.checkCameraPermission(this)) {
            hasCameraAndMicrophone();
        }

        HLClient.getInstance().getHLGaldrClient().sendUserLogEvent(LogLevel.INFO, "entered in call screen.");

        markupOverlay = new TouchHandler(this);
        // In face-to-face mode, touches return false so they pass on to other views. Otherwise
        // every touch is consumed and, when a render view exists, passed to the markup overlay
        // with the renderer's rectangle.
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (gssVideoManager.getLocalRoleType() == RoleType.FACE_TO_FACE) {
                    return false;
                }

                if (renderSurface != null) {
                    markupOverlay.handleTouchEvent(event, renderSurface.getRendererRect());
                }
                return true;
            }
        };

        renderLayout = new ParticipantLayout(this);

        renderViewPager = findViewById(R.id.render_frame_view_pager);
        renderPagerAdapter = new RenderPagerAdapter(this, 2, renderLayout);
        renderViewPager.setAdapter(renderPagerAdapter);
        renderViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Swiping the pager updates f2fPage and rebuilds the face-to-face grid for the new
                // page.
                setF2fPageFor(InCallActivity.this, position);

                RecyclerView recyclerView = (RecyclerView)InCallActivity.this.renderViewPager.getChildAt(0);
                RenderPagerAdapter.RenderPageViewHolder holder = (RenderPagerAdapter.RenderPageViewHolder)recyclerView.findViewHolderForAdapterPosition(position);

                renderPagerAdapter.setParticipantCount(getGssVideoManager(InCallActivity.this).getParticipants().size());

                // A page that is not bound yet has no view holder, so the adapter is told to
                // rebind that position instead.
                if (holder != null) {
                    holder.refresh();
                } else {
                    renderPagerAdapter.notifyItemChanged(position);
                }
            }
        });

        horizontalContainer = new LinearLayout(this);
        horizontalContainer.setOrientation(LinearLayout.HORIZONTAL);
        horizontalContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        roleSelection = new RoleSelectionPresenter(this, gssVideoManager);
        // The role-selection presenter also listens to the popout menu's events.
        popoutMenu.setPopoutMenuListener((PopoutMenuCallback) roleSelection);

        pdfView = findViewById(R.id.pdf_view);
        pdfiumCore = new PdfiumCore(this);

        docSharingControls = findViewById(R.id.doc_sharing_controls);
        navigationModeButton = findViewById(R.id.navigation_mode_btn);
        markupModeButton = findViewById(R.id.markup_mode_button);
        docSharingPageNumber = findViewById(R.id.doc_sharing_page_number);

        // if the callConnectedState is true, mute the mic
        if (gssVideoManager.getVideoStreamService() != null) {
            gssVideoManager.getVideoStreamService().getCallConnectedState().observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean value) {
                    if (value) {
                        muteMicrophoneFor(InCallActivity.this);
                    }
                }
            });
        }

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The extras are applied after the action bar's first layout, and the listener then
            // removes itself so they are applied only once. Missing flags default to true, which
            // means the mic is turned on if possible and the camera is left as it is.
            findViewById(R.id.in_call_action_bar).getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (extras.getBoolean("autoEnableMicrophone", true)) {
                                tryEnableMicrophone();
                            } else {
                                muteMicrophoneFor(InCallActivity.this);
                            }

                            if (!extras.getBoolean("autoEnableCamera", true)){
                                getGssVideoManager(InCallActivity.this).turnOffCamera();
                            }
                            findViewById(R.id.in_call_action_bar).getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);

                        }
                    });
        }

        // Three seconds after creation, the mode-menu hint is shown to face-to-face users with at
        // most one remote participant. Hints must be on, and either the session schema is 9 or
        // higher or the user is co-host. Missing user or participant data is caught, and the hint
        // is then skipped.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (HLClient.getInstance().getHLGaldrClient().getCurrentUser().isShowMenuHintsOn(InCallActivity.this) &&
                            gssVideoManager.getLocalRoleType() == RoleType.FACE_TO_FACE && gssVideoManager.getRemoteParticipants().size() <= 1) {
                        if (gssVideoManager.getSchema() >= 9 || gssVideoManager.getLocalParticipant().isCoHost()) {
                            if (!isFinishing()) {
                                actionBar.updateFocusStates();
                                ((ModeMenuHintLayout)findViewById(R.id.mode_menu_hint_layout)).setupHintDialog(actionBar, this::selectHelperRole, this::selectReceiverRole);
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            private void selectHelperRole() {
                selectRole(RoleType.HELPER);
            }

            private void selectReceiverRole() {
                selectRole(RoleType.RECEIVER);
            }

        }, 3000);

        // The debug_mode preference shows the network indicator, which is what lets
        // startBandwidthPolling start in onResume.
        boolean networkIndicatorVisible = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("debug_mode", false);

        if (networkIndicatorVisible) {
            networkIndicator = findViewById(R.id.network_indicator_view);
            networkIndicator.setVisibility(View.VISIBLE);
        }

        updateStatsVisibility();

        updateMuteIcon();

        // The three page dots and both arrows are tinted with the app's accent color.
        AppCompatImageView pageDot0 = findViewById(R.id.page0);
        pageDot0.setColorFilter(Util.getAccentColor(this));

        AppCompatImageView pageDot1 = findViewById(R.id.page1);
        pageDot1.setColorFilter(Util.getAccentColor(this));

        AppCompatImageView pageDot2 = findViewById(R.id.page2);
        pageDot2.setColorFilter(Util.getAccentColor(this));

        AppCompatImageView navLeft = findViewById(R.id.navigate_f2f_left);
        navLeft.setColorFilter(Util.getAccentColor(this));

        AppCompatImageView navRight = findViewById(R.id.navigate_f2f_right);
        navRight.setColorFilter(Util.getAccentColor(this));
    }

    @Override
    public void onDestroy() {
        Timber.v("onDestroy");
        super.onDestroy();

        // The render view is paused and dropped on every destroy, including configuration changes.
        // The session itself is left only when the activity is finishing.
        cameraHandler.onActivityDestroyed(this);

        if (renderSurface != null) {
            renderSurface.onPause();
        }
        renderSurface = null;

        // Only a real finish unbinds the service (if bound), cancels notification id 5, and either
        // ends a still-active call or just stops the service.
        if (this.isFinishing()) {
            if (notificationManager != null) {
                if (serviceBound) {
                    unbindService(inCallServiceConnection);
                }

                if (notificationManager != null) {
                    notificationManager.cancel(5);
                }
            }

            if (gssVideoManager.isActive()) {
               endCall(CallEndReason.LOCAL_HUNGUP, false);
            } else {
                stopService(new Intent(this, HLClient.getInstance().getInCallService()));
            }
        }
    }

    @Override
    public void onPause() {
        Timber.v("onPause");
        super.onPause();

        cameraHandler.onActivityPaused(this);

        // The role and document-sharing mode are saved for applyGssState in onResume. With no
        // active session they are reset, so a later resume treats everything as new.
        if (gssVideoManager.isActive()) {
            previousRoleType = gssVideoManager.getLocalRoleType();
            previousDocSharingMode = gssVideoManager.getDocSharingMode();
        } else {
            previousRoleType = null;
            previousDocSharingMode = DocSharingModes.DOC_SHARING_OFF;
        }

        inputFrame.setOnTouchListener(null);
        if (renderSurface != null) {
            renderSurface.onPause();
        }
        // The refresh timer and the bandwidth timer are cancelled while paused. onResume starts
        // polling again and never resumes the old timer.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }

        // The audio device is paused and resumed with the activity when one exists.
        if (AudioDeviceManager.getAudioDevice() != null) {
            AudioDeviceManager.getAudioDevice().onPause();
        }

        popoutMenu.dismiss();

        if (bandwidthTimer != null) {
            bandwidthTimer.cancel();
            bandwidthTimer = null;
        }

    }

    @Override
    public void onResume() {
        Timber.v("onResume");
        super.onResume();

        if (renderSurface != null) {
            renderSurface.onResume();
        }

        if (AudioDeviceManager.getAudioDevice() != null) {
            AudioDeviceManager.getAudioDevice().onResume();
        }

        // In a call, the full session state is replayed and polling restarts. Out of a call, a
        // sticky CallFinishedEvent posted while the activity was away is handled and removed;
        // without one, the call is ended with reason UNKNOWN.
        if (gssVideoManager.isInCall()) {
            applyGssState();
            cameraHandler.onActivityResumed(this);

            // Any leftover timer is cancelled first, so only one timer polls.
            if (bandwidthTimer != null) {
                bandwidthTimer.cancel();
                bandwidthTimer = null;
            }
            startBandwidthPolling();

            gssVideoManager.checkReceptionList();
        } else {
            CallFinishedEvent lastCallFinished = EventBus.getDefault().getStickyEvent(CallFinishedEvent.class);
            if (lastCallFinished != null) {
                onCallFinished(lastCallFinished);
                EventBus.getDefault().removeStickyEvent(lastCallFinished);
            } else {
                endCall(CallEndReason.UNKNOWN, false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        registerEventBus();
        // From Android 8, a service started this way must become a foreground service.
        // startForegroundService requires the service to call startForeground soon after it
        // starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, HLClient.getInstance().getInCallService()));
        } else {
            startService(new Intent(this, HLClient.getInstance().getInCallService()));
        }
        // BIND_AUTO_CREATE creates the service if needed. The connection passes this activity to
        // the service's binder.
        bindService(new Intent(this, HLClient.getInstance().getInCallService()), inCallServiceConnection,
                Context.BIND_AUTO_CREATE);
        cameraHandler.onActivityStarted(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Events posted while stopped are not delivered. Sticky ones are replayed at the next
        // register in onStart, which is why several handlers remove their sticky event once it is
        // handled.
        unregisterEventBus();
        cameraHandler.onActivityStopped(this);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        cameraHandler.onActivitySaveInstanceState(this, bundle);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<String> grantedPermissions = PermissionsUtil.getGrantedPermissions(permissions, grantResults);

        // Request codes used here: 0 gallery storage, 1 document storage, 3 camera for capture, 2
        // screen capture, 8 startup microphone and camera. Codes 0 and 1 need the storage
        // permission and code 3 the camera permission.
        if (requestCode == 0 || requestCode == 3 || requestCode == 1) {
            if (grantedPermissions.contains(requestCode == 3 ? Manifest.permission.CAMERA : Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (requestCode == 0) {
                    pickImageFromGallery(this);
                } else if (requestCode == 1) {
                    pickDocument();
                } else if (grantedPermissions.contains(Manifest.permission.CAMERA)){
                    launchCameraCapture();
                }
            } else {
                // A refused storage or camera request explains why and also leaves photo mode.
                String message = requestCode == 1 ?
                        getString(R.string.permsExplanationDocSharingSubheader, getString(getApplicationInfo().labelRes)) :
                        getString(R.string.permsExplanationGiveHelpOnPhotoSubheader, getString(getApplicationInfo().labelRes));

                showAlertFragment(getString(R.string.permsExplanationAlertTitle), message, "storage_perms_alert");
                gssVideoManager.exitPhotoMode();
            }
        }

        // Code 2 plays the shutter and captures whatever the grant result is.
        if (requestCode == 2) { // screen capture
            playShutterAnimation();
        }

        // Code 8 marks the check as done and enables the missing-device alert for any answer,
        // granted or not, then checks the devices again.
        if (requestCode == 8) { // microphone and camera
            micPermissionGranted = true;
            gssVideoManager.setMicPermissionChecked(true);
            hasCameraAndMicrophone();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that arrive after the session has ended are dropped.
        if (!gssVideoManager.isActive()) {
            Timber.d("cannot process activity result for request %s, result %s, data %s - call has ended", requestCode, resultCode, data);
            return;
        }

        // Code 1984 belongs to the camera handler and is forwarded before the face-to-face check,
        // so it still reaches the handler in that mode.
        if (requestCode == 1984) {
            cameraHandler.onActivityResult(this, requestCode, resultCode, data);
        }

        if (gssVideoManager.getLocalRoleType() == RoleType.FACE_TO_FACE) {
            return;
        }

        // Image and document results are handled only when the pick succeeded: 101 is a document,
        // 100 a gallery image, 300 a camera capture, and 200 takes the image path too.
        if ((requestCode == 101 || requestCode == 100 || requestCode == 200 || requestCode == 300) && resultCode == RESULT_OK){
            BitmapUtils bitmapUtils = BitmapUtils.getInstance();

            Bitmap bitmap = null;

            if (requestCode == 101) {
                try {
                    // The password from any earlier document is cleared before the new file is
                    // probed. If opening fails, the password dialog is shown.
                    documentPassword = "";
                    documentUri = data.getData();
                    boolean isPdf = isPdfUri(documentUri);

                    if (!isPdf) {
                        showToastMessage(R.string.INVALID_FILE_TYPE);
                        return;
                    }

                    if (!openPdfDocumentFor(this, documentUri, documentPassword)) {
                        showPasswordDialogOnUiThread();
                    } else {
                        openSharedDocumentFor(this);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                return;
            }

            // Observers cannot share a photo.
            if (gssVideoManager.getLocalRoleType() == RoleType.OBSERVER) {
                showToastMessage(R.string.ERROR_INVALID_ROLE_FOR_PHOTO);
                return;
            }

            // A photo already in use is exited and any shared document closed before the new image
            // is uploaded.
            if (gssVideoManager.getGssSessionState().getUsePhotoState() != 0) {
                gssVideoManager.exitPhotoMode();
            }

            if (gssVideoManager.isDocSharing()) {
                gssVideoManager.documentExit();
            }

            try {
                // Gallery picks carry the image URI in the result data. Camera captures use
                // cameraImageUri, set before the camera was launched.
                if ((requestCode == 100) && (data != null)) {
                    cameraImageUri = data.getData();
                }
                // The EXIF orientation is read from the same URI and applied, so the uploaded
                // bitmap is upright. A failure while loading, including running out of memory on a
                // large image, exits photo mode and leaves bitmap null, and uploadGiveHelpPhoto
                // then shows the not-found alert.
                int orientation = bitmapUtils.readExifOrientation(getContentResolver(), cameraImageUri);
                bitmap = bitmapUtils.loadBitmap(this, cameraImageUri);
                bitmap = bitmapUtils.rotateBitmap(bitmap, orientation);
            } catch (IOException | NullPointerException | OutOfMemoryError e) {
                e.printStackTrace();
                Timber.e("Error loading image resource: %s", e.getMessage());
                showToastMessage(R.string.ERROR_LOADING_RESOURCE);
                gssVideoManager.exitPhotoMode();
            }

            uploadGiveHelpPhoto(bitmap);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // hideSystemUi runs on every focus change, whether focus was gained or lost.
        hideSystemUi();
    }

    /*
    Event Hooks
     */
    @Subscribe(sticky = true)
    public void handleGssStateRefreshedEvent(GssStateRefreshedEvent event) {
        // The old document mode is taken from the event so that applyGssState replays sharing with
        // it. The sticky event is then removed so a later register does not deliver it again.
        previousDocSharingMode = event.getOldDocSharingMode();
        applyGssState();
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onCallFinished(CallFinishedEvent callEndedEvent) {
        // Delivered on the main thread. onResume may also call it directly with a stored sticky
        // event. The reason picks the toast, and then the service is stopped, rendering released
        // and the activity finished.
        Timber.d(">>>> onCallDidEnd: %s", callEndedEvent.getCallEndReason());

        switch (callEndedEvent.getCallEndReason()) {
            case LOCAL_HUNGUP:
                showFormattedToast(R.string.CALL_ENDED, ThemeManager.getInstance().getAppName(this));
                break;
            case REMOVED_BY_HOST:
                showFormattedToast(R.string.REMOVED_BY_HOST, ThemeManager.getInstance().getAppName(this));
                break;
            case OT_ERROR:
                showToastMessage(R.string.OPENTOK_ERROR);
                break;
            default:
                showToastMessage(R.string.CONTACT_HUNG_UP);
                break;
        }

        stopService(new Intent(this, HLClient.getInstance().getInCallService()));

        if (renderSurface != null) {
            renderSurface.onPause();
        }

        renderSurface = null;

        EventBus.getDefault().removeStickyEvent(callEndedEvent);

        finish();
    }

    @Subscribe(sticky = true)
    public void onCallProfileChanged(CallProfileChanged event) {
        // Passed to the camera handler, then removed so a later register does not deliver it
        // again.
        cameraHandler.onCallProfileChanged(event);
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe
    public void onCallDidFreezeTaskField(CallDidFreezeTaskFieldEvent event) {
        // Any open camera menu is closed. The toast says whose image changed: the remote one for
        // helper and observer, the local one for the receiver. Unfreezing also refreshes render
        // data.
        popoutMenu.dismissIfCameraMenu();
        if (event.isFrozen()) {
            switch (gssVideoManager.getLocalRoleType()) {
                case HELPER:
                case OBSERVER:
                    showInCallToast((getString(R.string.imageFrozenHeader)), (getString(R.string.remoteFrozenImage)));
                    break;
                case RECEIVER:
                    showInCallToast((getString(R.string.imageFrozenHeader)), (getString(R.string.localFrozenImage)));
                    break;
            }
        } else {
            switch (gssVideoManager.getLocalRoleType()) {
                case HELPER:
                case OBSERVER:
                    showInCallToast((getString(R.string.imageUnfrozenHeader)), (getString(R.string.remoteUnfrozenImage)));
                    break;
                case RECEIVER:
                    showInCallToast((getString(R.string.imageUnfrozenHeader)), (getString(R.string.localUnfrozenImage)));
                    break;
            }
            updateRenderState();
        }

        actionBar.updateCameraMenu();
    }

    @Subscribe
    public void onDocSharingCurrentPageChanged(DocSharingCurrentPageChangedEvent event) {
        Timber.d("andr-1260 onDocSharingCurrentPageChanged");
        // Page numbers come from session state. Until the page image is available the loading
        // overlay shows, and onDocumentSharingResourceReady shows the image later.
        showPageProgress(gssVideoManager.getDocSharingCurrentPageNumber(), gssVideoManager.getDocSharingTotalPages());

        if (!gssVideoManager.hasCurrentDocSharingPage()) {
            waitingForVideoText.setText(R.string.loading_image);
            ViewAnimations.fadeIn(waitingForVideosLayout, 0);
        }
    }

    @Subscribe
    public void onDocSharingChangedEvent(DocSharingChangedEvent docSharingChangedEvent) {
        // The mode handler runs first with the saved previous mode as the old mode, so a viewer
        // sees the start toast only when sharing was off before.
        onDocumentModeChanged(new DocSharingModeChangedEvent(previousDocSharingMode));

        updateDocSharingControlsOnUiThread();

        if (gssVideoManager.isDocSharing()) {
            popoutMenu.dismiss();

            if (gssVideoManager.hasCurrentDocSharingPage()) {
                showPhotoBitmap(gssVideoManager.getGiveHelpBitmap());
            }

            if (gssVideoManager.isCurrentUserDocSharingPresenter()) {
                // When sharing has just begun (current page 0), the presenter renders and uploads
                // page 1 on a background thread. A file that cannot be opened ends sharing.
                if (gssVideoManager.getGssSessionState().getDocSharingCurrentPage() == 0) {
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing() && gssVideoManager.isActive()) {
                                try {
                                    gssVideoManager.documentUploadPage(1, renderDocumentPage(InCallActivity.this, 1));
                                } catch (IllegalStateException e) {
                                    Timber.e(e, "couldn't open file");
                                    gssVideoManager.documentExit();
                                }
                            }
                        }
                    });
                    t.start();
                }
            } else {
                // Viewers in markup mode get the page progress. In navigation mode
                // updateDocSharingControls shows a fixed label instead.
                if (gssVideoManager.getDocSharingMode() == DocSharingModes.MARKUP_MODE) {
                    showPageProgress(gssVideoManager.getDocSharingCurrentPageNumber(), gssVideoManager.getDocSharingTotalPages());
                }
            }
        }
    }

    @Subscribe
    public void onDocumentModeChanged(DocSharingModeChangedEvent event) {
        Timber.d("andr-1260 onDocumentModeChanged");
        actionBar.updateCameraMenu();

        // With sharing off, the exit path runs and the mode-specific setup below is skipped.
        if (!gssVideoManager.isDocSharing()) {
            onDocSharingExited();
            return;
        }

        if (event.getOldMode() == DocSharingModes.DOC_SHARING_OFF && !gssVideoManager.isCurrentUserDocSharingPresenter()) {
            showInCallToast(getString(R.string.startDocShare), "");
        }

        gssVideoManager.setPhotoTransformMatrixFromGSS();

        switch (gssVideoManager.getGssSessionState().getDocSharingMode()) {
            // Navigation mode turns camera controls and telestration off. Markup mode turns
            // telestration on only if the user had it on, and shows the markup hint once the page
            // image exists.
            case NAVIGATION_MODE:
                cameraHandler.onCameraControlsChanged(false, false);
                markupOverlay.disableTelestration();
                updateMarkupToolbar();
                break;
            case MARKUP_MODE:
                if (markupEnabled) {
                    markupOverlay.enableTelestration();
                }
                actionBar.updateTelestrationIcon(markupOverlay.getTelestrationListener(), markupOverlay.getPanZoomListener(), isDismissable());
                if (gssVideoManager.hasCurrentDocSharingPage()) {
                    showMarkupModeHint();
                }
                break;
        }

        updateDocSharingControlsOnUiThread();
        updateArTrackingUi();
    }

    public void onEnterMarkupMode(View view) {
        // The PDF view's page index is 0-based, and enterMarkupPage expects a 1-based number.
        enterMarkupPage(pdfView.getCurrentPage() + 1);
    }

    public void onEnterNavigationMode(View view) {
        enterNavigationMode();
    }

    public void onF2FNavigationClickHandler(View view) {
        // Left goes back one page but not below 0. Right goes forward one, up to the last adapter
        // item. Dots 1 and 2 jump to those pages, and any other view, including dot 0, selects
        // page 0. Example: right on item 1 of 3 selects 2. Setting the pager item fires
        // onPageSelected, which rebuilds the grid.
        int viewId = view.getId();
        int page = 0;

        if (viewId == R.id.navigate_f2f_left) {
            if (renderViewPager.getCurrentItem() > 0) {
                page = renderViewPager.getCurrentItem() - 1;
            }
        } else if (viewId == R.id.navigate_f2f_right) {
            if (renderViewPager.getCurrentItem() < renderPagerAdapter.getItemCount() - 1) {
                page = renderViewPager.getCurrentItem() + 1;
            } else {
                page = renderPagerAdapter.getItemCount() - 1;
            }
        } else if (viewId == R.id.page1) {
            page = 1;
        } else if (viewId == R.id.page2) {
            page = 2;
        }

        renderViewPager.setCurrentItem(page);
        highlightPageDot(page);
    }

    @Subscribe
    public void onFirstFrameReady(FirstFrameReadyEvent event) {
        HLClient.getInstance().getHLGaldrClient().sendUserLogEvent(LogLevel.DEBUG, "onFirstFrameReady");
        // Fades out the waiting-for-video overlay. It is also called directly when a photo or
        // document image is shown, or when no remote frame is expected.
        ViewAnimations.fadeOut(waitingForVideosLayout, 1000L, 195);
    }

    @Subscribe
    public void onTelestrationCreatedEvent(TelestrationCreatedEvent telestrationCreatedEvent) {
        // Subscribers with the default thread mode run on the poster's thread, so the menu update
        // is posted to the main handler.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                actionBar.updateTelestrationMenu(popoutMenu);
            }
        });
    }

    @Subscribe
    public void onAllTelestrationCleared(TelestrationClearedEvent telestrationClearedEvent) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing every telestration releases the overlay's drawing lock and refreshes
                // the menu.
                markupOverlay.releaseLock();
                actionBar.updateTelestrationMenu(popoutMenu);
            }
        });
    }

    @Subscribe
    public void onCallWantsToFreezeLocalField(CallWantsToFreezeLocalFieldEvent event) {
        // A freeze requested by the session is applied locally and any open camera menu is closed.
        setFrozenState(event.isFrozen());
        popoutMenu.dismissIfCameraMenu();
    }

    public void onParticipantMenuSelected(View anchorView) {
        Timber.d("onParticipantMenu Selected");

        findViewById(R.id.mode_menu_hint_layout).setVisibility(View.GONE);

        // The anchor must be an action-bar item. No click listener is passed for this popout.
        if (anchorView instanceof ActionBarItem) {
            actionBar.showPopoutMenu(popoutMenu, anchorView, null, this);
        }
    }

    @Override
    public void onModeMenuSelected(View anchorView) {
        Timber.d("onModeMenuSelected");

        findViewById(R.id.mode_menu_hint_layout).setVisibility(View.GONE);

        if (anchorView instanceof ActionBarItem) {
            actionBar.showPopoutMenu(popoutMenu, anchorView, null, this);
        }
    }

    @Override
    public void onCameraMenuSelected(View anchorView) {
        Timber.d("onCameraMenuSelected");

        // Holds the camera permission check made when the menu opens. The disable and swap items
        // below depend on it.
        boolean recordAudioPermission = PermissionsUtil.checkCameraPermission(this);

        if (anchorView instanceof ActionBarItem) {
            actionBar.showPopoutMenu(popoutMenu, anchorView, new View.OnClickListener() {
                private void handleCameraItem(boolean hasAccess, CameraActionBar.CameraMenuItem cameraMenuItem) {
                    switch (cameraMenuItem) {
                        case VIEW_GHOP:
                            EventBus.getDefault().post(new AnalyticsEvent("GiveHelpOnPhoto"));
                            openPhotoSource();
                            break;
                        case VIEW_FREEZE:
                            EventBus.getDefault().post(new AnalyticsEvent("Freeze"));
                            HLClient.getInstance().getHLGaldrClient().sendUserLogEvent(LogLevel.INFO, "user touched freeze & current state: " + getGssVideoManager(InCallActivity.this).isFrozen());

                            toggleFreeze();
                            break;
                        case VIEW_DISABLE:
                            // Turning the camera off and swapping need that permission and a
                            // session that has not disabled the camera. Otherwise the tap does
                            // nothing.
                            if (!getGssVideoManager(InCallActivity.this).isCameraDisabled() && hasAccess) {
                                EventBus.getDefault().post(new AnalyticsEvent("CameraOnOff"));
                                toggleCamera(false);
                            }
                            break;
                        case VIEW_SWAP:

                            if (!getGssVideoManager(InCallActivity.this).isCameraDisabled() && hasAccess) {
                                EventBus.getDefault().post(new AnalyticsEvent("SwitchCamera"));
                                switchCamera();
                            }
                            break;
                        case VIEW_DOC_SHARING:
                            EventBus.getDefault().post(new AnalyticsEvent("DocumentSharing"));
                            openDocumentPickerFor(InCallActivity.this);
                            break;
                        case VIEW_LIVE_VIDEO:
                            EventBus.getDefault().post(new AnalyticsEvent("LiveVideo"));
                            handleLiveVideoAction();
                            break;
                    }
                }

                @Override
                public void onClick(View clickedView) {
                    CameraActionBar.CameraMenuItem.findByViewId(clickedView.getId()).ifPresent(new Consumer<CameraActionBar.CameraMenuItem>() {
                        @Override
                        public void accept(CameraActionBar.CameraMenuItem cameraMenuItem) {
                            handleCameraItem(recordAudioPermission, cameraMenuItem);
                        }
                    });
                    popoutMenu.dismiss();
                }
            }, this);
        }
    }

    public void handleLiveVideoAction() {
        // Goes back to live video by undoing the first active mode in this order: document
        // sharing, then freeze, then Give Help on Photo. Only one is undone per tap.
        if (gssVideoManager.isDocSharing()) {
            gssVideoManager.documentExit();
        } else if (gssVideoManager.isFrozen()) {
            toggleFreeze();
        } else if (gssVideoManager.getGssSessionState().getPhotoMode() == PhotoModes.PHOTO_MODE_GHOP) {
            gssVideoManager.exitPhotoMode();
        }
    }

    public void showUnfrozenImage() {
        updateRenderState();

        showInCallToast((getString(R.string.imageUnfrozenHeader)), (getString(R.string.localUnfrozenImage)));
    }

    public void openPhotoSource() {
        showImageSourceDialog();
    }

    public void toggleCamera(boolean force) {
        HLClient.getInstance().getHLGaldrClient().sendUserLogEvent(LogLevel.INFO,
                "user camera on toggle & current state 'on': " + gssVideoManager.isLocalCameraOn());

        // force=true turns the camera off whatever its state. For example, hasCameraAndMicrophone
        // passes true when no camera is usable.
        if (gssVideoManager.isLocalCameraOn() || force) {
            gssVideoManager.turnOffCamera();
        } else {
            gssVideoManager.turnOnCamera();
        }
    }

    public void toggleFreeze() {
        boolean isFrozen = gssVideoManager.isFrozen();

        // A receiver may toggle unless its camera is mid-freeze. A helper may toggle when no
        // freeze is in progress, or when the session schema is above 3. Face-to-face only locks
        // drawing, and any other case shows the wait toast, for example a helper on schema 3 while
        // a freeze is pending.
        if ((gssVideoManager.getLocalRoleType() == RoleType.RECEIVER && !cameraHandler.getFrozenState().equals(FrozenState.FREEZING))
            || (gssVideoManager.getLocalRoleType() == RoleType.HELPER && (!gssVideoManager.isFreezing() || gssVideoManager.getSchema() > 3))) {
            gssVideoManager.freezeField(!isFrozen);
        } else if (gssVideoManager.getLocalRoleType() == RoleType.FACE_TO_FACE) {
            markupOverlay.drawLock();
        } else {
            showToastMessage(R.string.waiting_for_freeze);
        }
    }

    @Subscribe
    public void onSessionTelestrationModeChanged(SessionTelestrationModeChangedEvent event){
        Timber.d("andrsdk-305 onSessionTelestrationModeChanged %s", event.getSessionTelestrationMode());
        // The markup toolbar is refreshed after a telestration-mode change, together with the AR
        // tracking UI.
        updateArTrackingUi();
        updateMarkupToolbar();
    }

    @Subscribe
    public void onSessionArTrackingStatusChanged(SessionArTrackingStatusChangedEvent event) {
        Timber.d("ANDRSDK-374 onSessionArTrackingStatusChanged: %s", event.getSessionArTrackingStatus());
        updateArTrackingUi();
    }

    @Override
    public Resources.Theme getTheme() {
        Resources.Theme theme = super.getTheme();

        // The in-call style is applied on the first call only, and the same theme is returned
        // after that. A style id of 0 leaves the base theme unchanged.
        if (cachedTheme == null) {
            if (ThemeManager.getInstance().getInCallStyleResourceId(this) != 0) {
                theme.applyStyle(ThemeManager.getInstance().getInCallStyleResourceId(this), true);
            }

            cachedTheme = theme;
        }

        return cachedTheme;
    }

    @Override
    public void onMainMenuSelected(View anchorView) {
        Timber.d("onMainMenuSelected");
        if (anchorView instanceof ActionBarItem) {
            EventBus.getDefault().post(new AnalyticsEvent("HamburgerMenu"));
            actionBar.showPopoutMenu(popoutMenu, anchorView, new View.OnClickListener() {
                private void handleOptionAction(ActionBarOptionsMenu.OptionAction optionAction) {
                    switch (optionAction) {
                        case FLASHLIGHT:
                            EventBus.getDefault().post(new AnalyticsEvent("Torch"));
                            toggleFlashlight();
                            break;
                        case INVITE:
                            EventBus.getDefault().post(new AnalyticsEvent("InviteContact"));
                            HLGssVideoManager.getInstance().getHlCallDelegate().onInviteThirdParticipant();
                            break;
                        case SETTINGS:
                            // Settings opens as a fragment added over the whole content view.
                            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new InCallSettingsFragment()).commit();
                            break;
                    }
                }

                @Override
                public void onClick(View clickedView) {
                    ActionBarOptionsMenu.OptionAction.fromViewId(clickedView.getId()).ifPresent(new Consumer<ActionBarOptionsMenu.OptionAction>() {
                        @Override
                        public void accept(ActionBarOptionsMenu.OptionAction optionAction) {
                            handleOptionAction(optionAction);
                        }
                    });
                    popoutMenu.dismiss();

                }
            }, this);
        }
    }

    public void onTelestrationMenuSelected(View anchorView) {
        Timber.d("onTelestrationMenuSelected");
        if (anchorView instanceof ActionBarItem) {
            actionBar.showPopoutMenu(popoutMenu, anchorView, new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    onMarkupMenuClick(clickedView);
                }
            }, this);
        }
    }

    public void onTelestrationUndo(View anchorView) {
        // Every tap calls onViewReset. A second tap within 3 seconds, while pan-zoom is active and
        // the undo menu is not already shown, opens the erase menu. Example: taps at 10.0 s and
        // 11.5 s open it; a tap at 14.0 s after one at 10.0 s does not.
        markupOverlay.onViewReset();

        if (anchorView instanceof ActionBarItem) {
            EventBus.getDefault().post(new AnalyticsEvent("UndoTelestration"));

            if (SystemClock.elapsedRealtime() - lastUndoTapTime < 3000 && markupOverlay.isPanZoomActive() && !popoutMenu.isTelestrationUndoShown()) {
                actionBar.showPopoutMenu(popoutMenu, anchorView, new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        onSharingMenuClick(clickedView);
                    }
                }, this);
            }
        }

        // Stored after the check, so the comparison above uses the previous tap.
        lastUndoTapTime = SystemClock.elapsedRealtime();
    }

    public void onScreenCapture(View anchorView) {
        EventBus.getDefault().post(new AnalyticsEvent("screen_capture"));
        playShutterAnimation();
    }

    public void onHangupMenuSelected(View clickedView) {
        if (clickedView instanceof ActionBarItem) {
            HLClient.getInstance().getHLGaldrClient().sendUserLogEvent(LogLevel.INFO, "user touched hang up in call");
            actionBar.showPopoutMenu(popoutMenu, clickedView, new View.OnClickListener() {
                private void handleHangupItem(EndCallMenu.HangupButton hangupButton) {
                    switch (hangupButton) {
                        case LEAVE_CALL:
                            EventBus.getDefault().post(new AnalyticsEvent("EndCallYes"));
                            Timber.d("onHangup");
                            HLClient.getInstance().getHLGaldrClient().sendUserLogEvent(LogLevel.INFO, "user touched YES to confirm hangup.");
                            endCall(CallEndReason.LOCAL_HUNGUP, false);
                            break;
                        case END_CALL_FOR_ALL:
                            EventBus.getDefault().post(new AnalyticsEvent("EndCallForAll"));
                            HLClient.getInstance().getHLGaldrClient().sendUserLogEvent(LogLevel.INFO, "user touched END_CALL_FOR_ALL to confirm hangup.");
                            // End-for-all only opens the confirmation dialog; the call ends from
                            // onAccepted. Falling through also records the cancel analytics event
                            // and log line.
                            showEndCallForAllDialog();
                            // FALL THROUGH
                        case CANCEL:
                            EventBus.getDefault().post(new AnalyticsEvent("EndCallNo"));
                            HLClient.getInstance().getHLGaldrClient().sendUserLogEvent(LogLevel.INFO, "user touched NO to cancel hangup.");
                            break;
                    }
                }

                @Override
                public void onClick(View clickedView) {
                    EndCallMenu.HangupButton.findByViewId(clickedView.getId()).ifPresent(new Consumer<EndCallMenu.HangupButton>() {
                        @Override
                        public void accept(EndCallMenu.HangupButton hangupButton) {
                            handleHangupItem(hangupButton);
                        }
                    });
                    popoutMenu.dismiss();
                }
            }, this);
        }
    }

    @Subscribe
    public void onImageMirrorXEvent(ParticipantImageMirrorXEvent event) {
        Timber.d("onImageMirrorXEvent: local = "
                + gssVideoManager.getLocalParticipant().getParticipantId().equals(event.getParticipantId()) + " mirrored: "
                + event.isMirrorX());
        // Mirror flags reach the render model on the render thread. Without a render view the
        // event is dropped.
        if (renderSurface != null) {
            renderSurface.queueEvent(() -> applyMirrorX(event));
        }
    }

    @Subscribe
    public void onImageMirrorYEvent(ParticipantImageMirrorYEvent event) {
        if (renderSurface != null) {
            renderSurface.queueEvent(() -> applyMirrorY(event));
        }
    }

    @Subscribe
    public void onMultiPartyModeSelected(MultiPartyModeEvent event) {
        if (popoutMenu != null) {
            popoutMenu.dismiss();
        }
    }

    @Override
    public void onMute(View anchorView) {
        EventBus.getDefault().post(new AnalyticsEvent("MicOnOff"));
        if (gssVideoManager.getVideoStreamService() == null) {
            return;
        }

        HLClient.getInstance().getHLGaldrClient().sendUserLogEvent(LogLevel.INFO,
                "user touched mute & current state: " + gssVideoManager.getVideoStreamService().isAudioActive());

        // An isAudioActive of true is read as muted here, as in updateMuteIcon, so the mic is
        // re-enabled; otherwise the mic is muted.
        if (gssVideoManager.getVideoStreamService().isAudioActive()) {
            tryEnableMicrophone();
        } else {
            muteMicrophone();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button behaves like back and opens the hang-up menu.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    @Subscribe(sticky = true)
    public void onGssSessionJoined(GssSessionJoinedEvent event) {
        // A successful (re)join replays the state. A full session finishes the screen. Any other
        // failure only drops the sticky event.
        if (event.isSuccessful()) {
            applyGssState();
        } else if (event.isSessionUserExceeded()) {
            Timber.e("rejoined session but it is full.");
            finish();
        }

        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe
    public void onDocumentSharingResourceReady(DocSharingResourceReadyEvent event) {
        Timber.d("andr-1260 onDocumentSharingResourceReady");
        // Render data is refreshed before the page bitmap goes into the buffer, and the markup
        // hint follows once the page is visible.
        updateRenderState();
        showPhotoBitmap(gssVideoManager.getGiveHelpBitmap());
        showMarkupModeHint();
    }

    @Subscribe
    public void onCallDidChangeRoles(CallDidChangeRolesEvent event) {
        Timber.d("onCallDidChangeRoles");
        popoutMenu.dismiss();
        // The event says whether the role family is unchanged, and onRoleSwitched passes that on
        // to the camera handler.
        onRoleSwitched(event.isSameRoleMode());
        updateArTrackingUi();
    }

    @Subscribe
    public void onPhotoResourceEvent(PhotoResourceEvent event) {
        // Branches on usePhotoState. 0 applies the reported photo mode. 1 shows loading, and a
        // Give Help on Photo start made locally also clears markup. 2 refreshes the camera menu. 5
        // shows the image. Any other value only refreshes the AR tracking UI below.
        switch (event.getUsePhotoState()) {
            case 0:
                applyPhotoMode(event.getPhotoMode());
                popoutMenu.dismissIfCameraMenu();
                actionBar.updateCameraMenu();
                break;
            case 1:
                switch (event.getPhotoMode()) {
                    case PHOTO_MODE_GHOP:
                    case PHOTO_MODE_FREEZE:
                        if (event.isLocalIsInitiator() && event.getPhotoMode() == PhotoModes.PHOTO_MODE_GHOP) {
                            markupOverlay.reset();
                        }

                        updatePhotoModeUi(true);
                        popoutMenu.dismissIfCameraMenu();
                        break;
                }
                break;
            case 2:
                actionBar.updateCameraMenu();
                break;
            case 5:
                cameraHandler.onPhotoModeChanged(event.getPhotoMode());

                Timber.d("onPhotoResourceEvent 5");
                Bitmap bitmap = gssVideoManager.getGiveHelpBitmap();

                if (bitmap != null) {
                    updateRenderState();

                    showPhotoBitmap(bitmap);

                    // With the image on screen, Give Help on Photo shows a role toast (none in
                    // face-to-face), and freeze mode reuses the freeze handler with the current
                    // frozen flag.
                    switch (event.getPhotoMode()) {
                        case PHOTO_MODE_GHOP:
                            String title;
                            int details;

                            if (gssVideoManager.getLocalRoleType() == RoleType.HELPER) {
                                title = getString(R.string.photoModeOnHeader);
                                details = R.string.photoModeOnHelperDescription;
                            } else if (gssVideoManager.getLocalRoleType() == RoleType.RECEIVER || gssVideoManager.getLocalRoleType() == RoleType.OBSERVER) {
                                title = getString(R.string.photoModeOnHeader);
                                details = R.string.photoModeOnReceiverDescription;
                            } else {
                                break;
                            }

                            showInCallToast(title, getString(details));
                            break;
                        case PHOTO_MODE_FREEZE:
                            onCallDidFreezeTaskField(new CallDidFreezeTaskFieldEvent(null, gssVideoManager.isFrozen()));
                            break;
                    }
                }
                break;
        }

        updateArTrackingUi();
    }

    @Subscribe
    public void onResourceUploaded(ResourceUploadedEvent event) {
        Timber.d("onResourceUploaded with id: %s", event.getResourceId());
        // The id of the uploaded photo is stored in the session as the photo in use.
        gssVideoManager.updateUsePhotoUri(event.getResourceId());
    }

    @Subscribe
    public void handleOnParticipantMuted(OnParticipantMutedEvent event) {
        updateMuteIcon();
    }

    @Subscribe
    public void onParticipantUpdated(ParticipantUpdatedEvent event) {
        actionBar.updateParticipantMenu();
        actionBar.updateModeMenu(gssVideoManager.getLocalParticipant().isCoHost());
    }

    @Subscribe
    public void onArEnabledChanged(ArEnabledChangedEvent event) {
        Timber.d("onArEnabledChanged");
        updateMarkupToolbar();
    }

    @Subscribe
    public void handleReceptionRequested(ReceptionRequestedEvent event) {
        // The user's id is stored in the dialog, so onAccepted or onDeclined can admit or deny
        // exactly that user.
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newReceptionVideoRequestDialog(event.getUser().getDisplayName(), event.getUser().getAvatarUrl(), event.getUser().getUserId());

        showFragmentDialog(alertDialogFragment, "reception_request");

        // Deny the request automatically if it is still unanswered after 40 seconds.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (alertDialogFragment.getDialog() != null) {
                    // the dialog is still showing, so the request has not been answered
                    onDeclined(alertDialogFragment);
                }
            }
        }, 40 * 1000);
    }

    @Subscribe(sticky = true)
    public void handleReceptionRequestCanceled(ReceptionRequestCanceledEvent event) {
        DialogFragment alertDialogFragment = (DialogFragment)getSupportFragmentManager().findFragmentByTag("reception_request");

        // Only a dialog for the same user is dismissed. The sticky event is removed either way.
        if (alertDialogFragment != null && ((AlertDialogFragment) alertDialogFragment).getUserId().equals(event.getUserId())) {
            alertDialogFragment.dismiss();
        }

        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe
    public void handleReceptionRoomClearedEvent(ReceptionRoomClearedEvent event) {
        DialogFragment alertDialogFragment = (DialogFragment)getSupportFragmentManager().findFragmentByTag("reception_request");

        // Clearing the reception room closes any pending request dialog, whoever it is for.
        if (alertDialogFragment != null) {
            alertDialogFragment.dismiss();
        }
    }

    @Subscribe
    public void handleGssSessionAlertEvent(GssSessionAlertEvent event) {
        showAlertDialog(getResources().getString(android.R.string.dialog_alert_title), event.getMessage());
    }

    @Subscribe
    public void handleDisabledFeaturesUpdatedEvent(final DisabledFeaturesUpdatedEvent event) {
        Timber.d("received updated disabled features list: %s", event.getDisabledFeatures());

        if (!event.getDisabledFeatures().isEmpty() && !upgradeMessageShown) {
            String title = "";
            String message = "";
            boolean shouldShow = false;

            // This client's upgrade need takes priority over another user's, and only one message
            // is shown.
            if (gssVideoManager.shouldShowCurrentUserNeedsUpgradeMessage()) {
                Timber.d("current user needs to upgrade");
                title = getResources().getString(android.R.string.dialog_alert_title);
                message = getResources().getString(R.string.this_client_out_of_date);
                shouldShow = true;
            } else if (gssVideoManager.shouldShowOtherUserNeedsUpgradeMessage()) {
                Timber.d("other user needs to upgrade");
                title = getResources().getString(android.R.string.dialog_alert_title);
                message = getResources().getString(R.string.other_client_out_of_date);
                shouldShow = true;
            }

            if (shouldShow) {
                upgradeMessageShown = true;
                showAlertDialog(title, message);
            }
        }
    }

    @Subscribe
    public void handleFeaturesUpdatedEvent(final FeaturesUpdatedEvent event) {
        Timber.d("received updated features list: %s", event.getFeatures());
        updateRenderState();

        // A recording change refreshes the recording views and shows a toast naming who turned
        // recording on or off. The toast is skipped once the activity is destroyed.
        if (event.getChangedFeatures().contains(Feature.RECORDING)) {
            Deferred d = gssVideoManager.getRecordingSettings();

            if (d != null) {
                d.addCallback(new Callback<Organizer>() {
                    @Override
                    public Object cb(Organizer recordingSettings) throws Exception {
                        refreshRecordingSettings(InCallActivity.this);

                        if (!isDestroyed()) {
                            String toastMessage;

                            if (recordingSettings.isEnabled()) {
                                toastMessage = getString(R.string.recording_enabled, recordingSettings.getDisplayName());
                            } else {
                                toastMessage = getString(R.string.recording_turned_off, recordingSettings.getDisplayName());
                            }
                            showInCallToast("", toastMessage);
                        }

                        return true;
                    }
                });
            }
        }
    }

    @Subscribe
    public void onParticipantRejected(final ParticipantRejectedEvent event) {
        // Only rejections for an invalid session schema are reported, with the callee's name.
        switch(event.getReason()) {
            case REJECTED_BY_GSS_SCHEMA_INVALID:
                showToast(getString(R.string.participant_rejected_outdated_version, event.getCalleeName()));
                break;
        }
    }

    @Subscribe
    public void handlePhotoLockAcquiredEvent(final PhotoLockAcquiredEvent event){
        // Locks taken by other participants change the overlay; the local user's own lock does
        // not.
        if (!Objects.equals(event.getParticipant(), gssVideoManager.getLocalParticipant())) {
            markupOverlay.onPhotoLockChanged(event.getLockType());
        }
    }

    @Subscribe
    public void handlePhotoLockReleasedEvent(final PhotoLockReleasedEvent event){
    }

    @Subscribe
    public void handlePhotoLockDeniedEvent(final PhotoLockDeniedEvent event){
        Map lock = gssVideoManager.getGssSessionState().getPhotoLocks();

        // The first entry of the session's lock map names the holder in the wait toast. With no
        // locks, nothing is shown.
        if (lock != null && lock.size() > 0){
            Map.Entry entry = (Map.Entry) lock.entrySet().iterator().next();
            showInCallToast(
                    (getString(R.string.pleaseWaitHeader)),
                    (getString(R.string.userLockDescription, gssVideoManager.getParticipantFromId((String) entry.getKey()).getName())));
        }
    }

    @Subscribe
    public void onUserPermissionsUpdatedEvent(UserPermissionsUpdatedEvent event) {
        // Screen capture depends on the screen_capture permission, so the button is rechecked when
        // permissions change.
        updateScreenCaptureButton();
    }

    @Subscribe
    public void onUserWantsToRemoveParticipant(OnUserWantsToRemoveParticipantEvent event) {
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newRemoveParticipantDialog(event.getStateParticipant());
        // Accepting this dialog removes the participant it was built for, through the user id
        // onAccepted reads.
        showFragmentDialog(alertDialogFragment, "remove_participant_tag");
    }

    @Subscribe
    public void onCameraOnOffToggled(CameraOnOffEvent event) {
        // A local change goes through onCameraToggled. A remote one closes the camera menu outside
        // face-to-face and refreshes render data.
        if (event.isLocal()) {
            onCameraToggled(event.isOn());
        } else {
            if (gssVideoManager.getLocalRoleType() != RoleType.FACE_TO_FACE) {
                popoutMenu.dismissIfCameraMenu();
            }
            updateRenderState();
        }
    }

    private void onCameraToggled(boolean newState) {
        // Camera controls follow the new state, except for a frozen receiver and for observers.
        // Render data and the camera menu are refreshed in every case.
        if (gssVideoManager.getLocalRoleType() != RoleType.RECEIVER || !gssVideoManager.isFrozen()) {
            if (gssVideoManager.getLocalRoleType() != RoleType.OBSERVER) {
                cameraHandler.onCameraControlsChanged(newState, true);
            }
        }

        updateRenderState();
        actionBar.updateCameraMenu();
    }

    @Subscribe
    public void onParticipantStreamChanged(ParticipantStreamChangedEvent event) {
        Timber.d(">>andrsdk-410 onParticipantStreamChanged");
        // Changed and newly received streams both go through refreshAfterStreamChange.
        refreshAfterStreamChange();
    }

    @Subscribe
    public void onParticipantStreamReceived(ParticipantStreamReceivedEvent event) {
        Timber.d(">>andrsdk-410 onParticipantStreamReceived");
        refreshAfterStreamChange();
    }

    @Subscribe
    public void onNewSubscriberEvent(NewSubscriberEvent event) {
        Timber.d("andrsdk-355 onNewSubscriberEvent");
        // A new subscriber rebuilds the layout for the current role.
        updateRoleLayout(gssVideoManager.getLocalRoleType());
    }

    @Subscribe
    public void onParticipantAdded(final ParticipantAddedEvent event) {
        Timber.d(">>andrsdk-410 onParticipantAdded");
        String displayName = event.getStateParticipant().getName();

        // Face-to-face rebuilds the grid and drops the mode hint once more than one remote
        // participant is present. Other modes show the newcomer's role: giver, receiver, or
        // observer, with a no-AR message when AR telestration is on and the newcomer lists no AR
        // channels.
        if (gssVideoManager.getLocalRoleType() == RoleType.FACE_TO_FACE) {
            showInCallToast(getString(R.string.new_participant), getString(R.string.new_participant_in_f2f, displayName));
            if (gssVideoManager.getRemoteParticipants().size() > 1) {
                findViewById(R.id.mode_menu_hint_layout).setVisibility(View.GONE);
                actionBar.resetFocusStates();
            }
            updateRoleLayout(RoleType.FACE_TO_FACE);
        } else {
            String title;
            String message;

            if (TextUtils.equals(gssVideoManager.getHelperId(), event.getStateParticipant().getParticipantId())) {
                title = getString(R.string.new_participant);
                message = getString(R.string.new_participant_as_giver, displayName);
            } else if (TextUtils.equals(gssVideoManager.getReceiverId(), event.getStateParticipant().getParticipantId())) {
                title = getString(R.string.new_participant);
                message = getString(R.string.new_participant_as_receiver, displayName);
            } else {
                // AR telestration is enabled but the new participant supports no AR channel
                if (gssVideoManager.isArTelestrationEnabled() && event.getStateParticipant().getSupportedArChannels().size() == 0) {
                    title = getString(R.string.new_participant);
                    message = getString(R.string.new_participant_no_tof, displayName, displayName);
                } else {
                    title = getString(R.string.new_participant);
                    message = getString(R.string.new_participant_as_observer, displayName);
                }
            }

            showInCallToast(title, message);
        }

        actionBar.updateDisplayMenu();
    }

    @Subscribe
    public void onParticipantDeleted(ParticipantDeletedEvent event) {
        Timber.d(">>andrsdk-410 onParticipantDeleted");
        String participantId = event.getStateParticipant().getParticipantId();

        // A helper or receiver who leaves is named with their role title in upper case; anyone
        // else gets the generic message. Menus are refreshed afterwards, and the face-to-face grid
        // is rebuilt.
        if (participantId.equals(gssVideoManager.getHelperId()) || participantId.equals(gssVideoManager.getReceiverId())) {
            showInCallToast(getString(R.string.participant_left),
                getString(R.string.participant_left_from_help_session_description, event.getStateParticipant().getName(),
                        (participantId.equals(gssVideoManager.getHelperId()) ? getString(R.string.helper_title_text).toUpperCase() : getString(R.string.receiver_title_text).toUpperCase()))
            );
        } else {
            showInCallToast(getString(R.string.participant_left),
                    getString(R.string.participant_left_description, event.getStateParticipant().getName())
            );
        }

        actionBar.updateDisplayMenu();
        actionBar.updateParticipantMenu();
        actionBar.updateModeMenu(gssVideoManager.getLocalParticipant().isCoHost());
        if (gssVideoManager.getLocalRoleType() == RoleType.FACE_TO_FACE) {
            updateRoleLayout(RoleType.FACE_TO_FACE);
        }
    }
}
