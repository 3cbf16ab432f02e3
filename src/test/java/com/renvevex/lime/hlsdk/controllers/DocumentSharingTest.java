/*
 * Drives document sharing on the in-call screen under Robolectric. Each test gets a call under way
 * and sets a role through the mode menu, then acts through taps, a synthesised fling and a picker
 * result fed back by hand. PDFs are built with PDFBox in the app's cache directory, so each page's
 * colour is known in advance. Results are read from the doc_sharing part of the session state and
 * from the screen's views. Pages the peer downloads are decoded and their centre colour compared.
 * Steps that depend on asynchronous updates poll with await before asserting.
 */
package com.renvevex.lime.hlsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.lime.hlsdk.CallUnderWay;
import com.renvevex.lime.hlsdk.Peer;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.views.actionbar.CameraActionBar;
import com.renvevex.lime.hlsdk.views.actionbar.ModeMenuView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** S7: Ada shares PDFs picked from the camera menu and Bob fetches the pages; Ada views Bob's. */
public class DocumentSharingTest extends CallUnderWay {
    /**
     * Page index i is filled with PAGE_COLORS[i % 3], so page 1 is red, page 2 green, page 3 blue
     * and a fourth page red again; the download checks rely on this order.
     */
    private static final Color[] PAGE_COLORS = {Color.RED, Color.GREEN, Color.BLUE};
    /**
     * One peer per test instance, but only the tests that call connect on it bring it into the
     * session.
     */
    private final Peer bob = peer();

    /** A PDF whose pages are filled red, green, blue, ...; with a user password when one is given. */
    private Uri pdf(String name, int pages, String password) throws Exception {
        // The name decides the file under the cache directory; the returned file Uri is what the
        // picker result carries back to the screen.
        File file = new File(app.getCacheDir(), name);
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage();
                document.addPage(page);
                // Each page gets its own content stream, closed before the next page is added, and
                // fills its whole media box with one colour, so any central pixel identifies the
                // page.
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.setNonStrokingColor(PAGE_COLORS[i % PAGE_COLORS.length]);
                    content.addRect(0, 0, page.getMediaBox().getWidth(), page.getMediaBox().getHeight());
                    content.fill();
                }
            }
            // With a password the document is protected with it as the user password needed to
            // open it; null leaves the PDF unencrypted.
            if (password != null) {
                document.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
            }
            // Saved only after protect, so the written file carries the protection policy.
            document.save(file);
        }
        return Uri.fromFile(file);
    }

    /**
     * One entry of the doc_sharing part of the session state, looked up by key.
     */
    private Object docSharing(String key) {
        return stateOf("doc_sharing").get(key);
    }

    private String pageResource(int page) {
        // pages is keyed by the page number as a string ("1", "2", ...), and each entry holds
        // resource_id; a page not yet listed gives null, which the tests poll on with await.
        Map<?, ?> info = (Map<?, ?>) ((Map<?, ?>) docSharing("pages")).get(String.valueOf(page));
        return info == null ? null : (String) info.get("resource_id");
    }

    /**
     * Settles, picks give help from the mode menu, then blocks until the local role is HELPER,
     * which document sharing from the camera menu needs in these tests.
     */
    private void giveHelp(InCallActivity activity) throws InterruptedException {
        settled();
        tap(activity.findViewById(R.id.mode_menu));
        tap(activity.findViewById(ModeMenuView.ModeOption.GIVE_HELP.getViewId()));
        await(() -> HLGssVideoManager.getInstance().getLocalRoleType() == RoleType.HELPER, "Ada giving help");
    }

    /** Camera menu, document sharing, and the picker answers with the file. */
    private void pick(InCallActivity activity, Uri file) throws InterruptedException {
        settled();
        tap(activity.findViewById(R.id.camera_menu));
        tap(activity.findViewById(CameraActionBar.CameraMenuItem.VIEW_DOC_SHARING.viewId));
        // The document item must have started a picker for result; its action and PDF MIME type
        // are checked before RESULT_OK comes back with the file's Uri as data.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("application/pdf", picker.intent.getType());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
    }

    /**
     * Sends down, move and up events 20 ms apart from 80% of the view's height through 50% to 20%
     * at mid width; for a view 1000 px tall that is y = 800, 500, 200. The first test expects this
     * to advance the PDF view one page.
     */
    private static void flingUp(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, view.getHeight() * 0.8f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, view.getHeight() * 0.5f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, view.getHeight() * 0.2f, 0));
    }

    private static String text(InCallActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(InCallActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The page as Bob downloads it, decoded: the colour at its centre. */
    private Color bobsPage(int page) throws Exception {
        // Fetches the page through the peer by its resource id and samples the centre pixel, where
        // the single fill colour is found.
        BufferedImage image = ImageIO.read(bob.resource(pageResource(page)));
        return new Color(image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
    }

    /**
     * Each of red, green and blue may differ from the expected value by at most 63; expected red
     * (255,0,0) accepts (200,30,10) but fails (180,0,0), since 255 - 180 = 75.
     */
    private static void assertMostly(Color expected, Color actual) {
        int[] e = {expected.getRed(), expected.getGreen(), expected.getBlue()};
        int[] a = {actual.getRed(), actual.getGreen(), actual.getBlue()};
        for (int i = 0; i < 3; i++) {
            assertTrue(expected + " expected, got " + actual, Math.abs(e[i] - a[i]) < 64);
        }
    }

    @Test
    public void s7_thePresenterPagesToPageTwoMarksItUpNavigatesAgainAndLeavesForLiveVideoBobGetsEachPageShown()
            throws Exception {
        // The peer connects before the local user gives help, so he is in the session when the
        // pages are uploaded.
        InCallActivity activity = callUnderWay();
        bob.connect(gss, session, "device-Bob");
        giveHelp(activity);

        pick(activity, pdf("three.pdf", 3, null));

        // Presenter, page count and mode are checked only once page 1 has a resource; mode 1 is
        // navigation here, 2 markup and 0 closed, as the later steps show.
        await(() -> pageResource(1) != null, "page 1 uploaded");
        assertEquals(adaId(), docSharing("presenter"));
        assertEquals(3, docSharing("total_pages"));
        assertEquals(1, docSharing("mode"));
        assertMostly(Color.RED, bobsPage(1));
        assertTrue(shown(activity, R.id.pdf_view) && shown(activity, R.id.markup_mode_button));
        assertEquals("Page 1 of 3", text(activity, R.id.doc_sharing_page_number));

        // The page number updates on the fling itself, so it is asserted without waiting.
        flingUp(activity.findViewById(R.id.pdf_view));
        assertEquals("Page 2 of 3", text(activity, R.id.doc_sharing_page_number));
        // Entering markup publishes the current page, so after the await the state shows mode 2 on
        // page 2 and the green page can be downloaded.
        tap(activity.findViewById(R.id.markup_mode_button));

        await(() -> shown(activity, R.id.navigation_mode_btn), "markup mode on the screen");
        assertEquals(2, docSharing("mode"));
        assertEquals(2, docSharing("current_page"));
        assertMostly(Color.GREEN, bobsPage(2));
        // In markup mode the PDF view and markup button are hidden, with navigation_mode_btn shown
        // instead.
        assertTrue(!shown(activity, R.id.pdf_view) && !shown(activity, R.id.markup_mode_button));

        tap(activity.findViewById(R.id.navigation_mode_btn));
        await(() -> shown(activity, R.id.pdf_view), "navigation mode on the screen");
        assertEquals(1, docSharing("mode"));
        assertTrue(shown(activity, R.id.markup_mode_button));

        // Switching to live video through the camera menu closes the document: the controls hide
        // and mode returns to 0.
        settled();
        tap(activity.findViewById(R.id.camera_menu));
        tap(activity.findViewById(CameraActionBar.CameraMenuItem.VIEW_LIVE_VIDEO.viewId));
        await(() -> !shown(activity, R.id.doc_sharing_controls), "the document closed on the screen");
        assertEquals(0, docSharing("mode"));
        assertTrue(!shown(activity, R.id.pdf_view));
    }

    @Test
    public void s7_aFileThatIsNoPdfIsRefusedAndAnEncryptedOneOpensWithItsPasswordOnly() throws Exception {
        InCallActivity activity = callUnderWay();
        giveHelp(activity);
        // A text file with a .txt name is picked to check that a file that is no PDF is refused.
        File text = new File(app.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("notes".getBytes());
        }

        pick(activity, Uri.fromFile(text));
        // Idling the main looper runs the result handling and posts its toast before the toast is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.INVALID_FILE_TYPE), ShadowToast.getTextOfLatestToast());
        // Mode stays 0 because nothing was shared.
        assertEquals(0, docSharing("mode"));

        pick(activity, pdf("locked.pdf", 2, "sesame"));
        shadowOf(Looper.getMainLooper()).idle();
        // The protected PDF raises a password dialog, and its EditText is found by searching the
        // dialog's view tree.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText password = (EditText) find(prompt.getWindow().getDecorView(), view -> view instanceof EditText);
        password.setText("guess");
        // A wrong password keeps the dialog showing, toasts the incorrect-password text and clears
        // the field for another try.
        tap(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(activity.getString(R.string.INCORRECT_PASSWORD), ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.isShowing());
        assertEquals("", password.getText().toString());

        // The right password closes the dialog, and the upload of the two-page document proceeds.
        password.setText("sesame");
        tap(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(!prompt.isShowing());
        await(() -> pageResource(1) != null, "page 1 of the encrypted document uploaded");
        assertEquals(2, docSharing("total_pages"));
        assertEquals("Page 1 of 2", text(activity, R.id.doc_sharing_page_number));
    }

    @Test
    public void s7_thePageBobMarksUpIsFetchedShownAndReportedAsShowingByAdasScreen() throws Exception {
        InCallActivity activity = callUnderWay();
        bob.connect(gss, session, "device-Bob");
        settled();
        tap(activity.findViewById(R.id.mode_menu));
        // Here the local user receives help, so the peer drives the document through his own
        // client calls.
        tap(activity.findViewById(ModeMenuView.ModeOption.RECEIVE_HELP.getViewId()));
        await(() -> HLGssVideoManager.getInstance().getLocalRoleType() == RoleType.RECEIVER, "Ada receiving help");
        // A 612 by 792 image (US Letter in points) filled blue and encoded as JPEG becomes page 1
        // of the peer's document.
        BufferedImage page = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = page.createGraphics();
        graphics.setColor(Color.BLUE);
        graphics.fillRect(0, 0, 612, 792);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(page, "jpeg", jpeg);

        // documentEnter with 2 pages returns the document id used by the upload and mode calls,
        // and the 2 is what the page label shows below.
        String document = (String) result(bob.client.documentEnter(bob.token(), 2));
        result(bob.client.documentUploadPage(bob.token(), document, 1, new ByteArrayInputStream(jpeg.toByteArray())));
        result(bob.client.documentSetMarkupMode(bob.token(), document, 1));

        // showing maps participant ids to the page each displays; the local user's entry turning 1
        // means her screen fetched and shows the marked-up page.
        await(() -> Integer.valueOf(1).equals(((Map<?, ?>) docSharing("showing")).get(adaId())), "Ada showing page 1");
        Bitmap shown = HLGssVideoManager.getInstance().getGiveHelpBitmap();
        assertEquals(612, shown.getWidth());
        // (306, 396) is the centre of the 612 by 792 page.
        assertMostly(Color.BLUE, new Color(shown.getPixel(306, 396)));
        assertEquals("Page 1 of 2", text(activity, R.id.doc_sharing_page_number));
        assertTrue(shown(activity, R.id.doc_sharing_controls) && !shown(activity, R.id.markup_mode_button));
    }
}
