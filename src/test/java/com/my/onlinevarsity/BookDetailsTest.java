/*
 * Drives the book screens under Robolectric against the ApiServer that the AppTestSupport rule
 * runs. It checks both what each screen shows and what the server recorded. Most tests build a
 * screen directly, with an EbooksRecords in the "BookObject" extra; two go through the main
 * screen's e-book list after the sign-in done before each test. Helpers unwrap list adapters and
 * build row views so clicks reach each row's own listeners, and one test runs its own socket
 * server to cut a download short.
 */
package com.my.onlinevarsity;

import static com.my.onlinevarsity.AppTestSupport.waitFor;
import static com.my.onlinevarsity.AppTestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.my.onlinevarsity.adapters.EbooksRecords;
import com.my.onlinevarsity.model.EEPVideoModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The book screens: details and components, and what each component opens, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailsTest {

    /**
     * Gives each test a freshly started ApiServer and its log, which tests search to see which
     * requests were made.
     */
    @Rule
    public AppTestSupport app = new AppTestSupport();

    private final Application context = RuntimeEnvironment.getApplication();
    private String site;

    private Intent signedIn;

    /** Asha signs in through the launcher's login form. */
    @Before
    public void signIn() {
        // Read before each test because book() and the expected URLs are built from it.
        site = context.getString(R.string.url1);
        signedIn = SignedIn.signIn();
    }

    /**
     * Reads the server's live data: the first user's arrays, such as audio_plays, feedback and
     * queries, show what the app submitted.
     */
    private JsonObject user() {
        return app.server.data().getAsJsonArray("users").get(0).getAsJsonObject();
    }

    private EbooksRecords book(String nid, String urlPath) {
        // Every book built here has the same title, which names the saved files; the cover lives
        // under site, and urlPath is what the download test points at its own server.
        return new EbooksRecords("Java Programming Essentials", nid, urlPath, site + "books/files/501/cover.png", "", "", "1");
    }

    private <T extends Activity> T start(Class<T> screen, EbooksRecords book) {
        // setup() takes the activity through create, start and resume before the instance is
        // returned.
        return Robolectric.buildActivity(screen, new Intent(context, screen).putExtra("BookObject", book)).setup().get();
    }

    private static ListAdapter rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // Unwraps a HeaderViewListAdapter so counts and positions skip header and footer views;
        // one header plus 13 rows would otherwise count 14.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view with nothing to recycle; performClick on it fires only listeners
        // set on that view, not the ListView's item listener.
        return rows(list).getView(position, null, list);
    }

    private BookDetailsActivity openBook(EbooksRecords book) {
        return componentsShown(start(BookDetailsActivity.class, book));
    }

    private static BookDetailsActivity componentsShown(BookDetailsActivity activity) {
        ListView list = activity.findViewById(R.id.lvBookComponents);
        // Waits up to waitFor's 15 s for the component request to fill at least one row.
        waitFor(() -> rows(list).getCount() > 0);
        return activity;
    }

    /** Taps row i of the e-book list on the main screen the login opened: the details screen that opens. */
    private BookDetailsActivity openFromList(int i) {
        MainActivity main = SignedIn.open(signedIn).get();
        SignedIn.rows(main, R.id.ebooks_list, 10);
        // The details screen is built from the very intent the tapped row produced, so its
        // BookObject is the one the list made.
        return componentsShown(Robolectric.buildActivity(BookDetailsActivity.class,
                SignedIn.tap(main, R.id.ebooks_list, i)).setup().get());
    }

    private static void install(String packageName) {
        // Registers an activity named packageName + ".Main" with a MAIN/LAUNCHER filter in
        // Robolectric's package manager, so the app finds that package as installed.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    private File ovFile(String name) {
        // Downloads land in the OV folder under the app's external Documents directory.
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "OV/" + name);
    }

    @Test
    public void openingABookShowsItsTitleAndLabelledComponents() {
        BookDetailsActivity activity = openFromList(0);
        assertEquals("Java Programming Essentials", ((TextView) activity.findViewById(R.id.tvBookName)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivDownloadBook).getVisibility());
        ListView list = activity.findViewById(R.id.lvBookComponents);
        // 13 components for the first listed book; rows 1 and 3 are checked by label, and row 1
        // also by its icon resource.
        assertEquals(13, rows(list).getCount());
        View audio = row(list, 1);
        assertEquals("Listen to Learn", ((TextView) audio.findViewById(R.id.iBookDetails_IBtnBookComponent)).getText().toString());
        assertEquals(R.drawable.ic_audio, shadowOf(((ImageView) audio.findViewById(R.id.iBookDetails_IvComponentIcon))
                .getDrawable()).getCreatedFromResId());
        assertEquals("Stepwise instruction", ((TextView) row(list, 3).findViewById(R.id.iBookDetails_IBtnBookComponent)).getText().toString());
    }

    @Test
    public void aBookTheServerDoesNotKnowShowsNoComponents() {
        BookDetailsActivity activity = start(BookDetailsActivity.class, book("999", ""));
        // The POST alone is not enough: the wait also needs the latest dialog to exist and be
        // closed, which means the request has finished before the counts are read.
        waitFor(() -> app.serverLog.toString(StandardCharsets.UTF_8).contains("POST /book_details.php")
                && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, rows(activity.findViewById(R.id.lvBookComponents)).getCount());
        // With no details, the download icon is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ivDownloadBook).getVisibility());
    }

    @Test
    public void eachComponentOpensWhatItNames() throws Exception {
        // Write permission is granted first so the code download in row 11 goes ahead.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BookDetailsActivity activity = openBook(book("501", ""));
        ShadowActivity shadow = shadowOf(activity);
        ListView list = activity.findViewById(R.id.lvBookComponents);
        // Indexed by row position, 13 entries for 13 rows; null rows start no screen that this
        // loop checks, and they are tried one by one below.
        Class<?>[] screens = {null, AudioComponentListActivity.class, EEPVideoListActivity.class, null,
                FeedbackActivity.class, null, null, null, null, null, null, null, AskToLearnActivity.class};
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] != null) {
                row(list, i).performClick();
                // Taking the intent off the queue leaves it empty for the next row, so each row is
                // matched with its own start.
                Intent started = shadow.getNextStartedActivity();
                assertEquals(screens[i].getName(), started.getComponent().getClassName());
                assertEquals("501", ((EbooksRecords) started.getSerializableExtra("BookObject")).nId);
            }
        }

        row(list, 9).performClick(); // Topic Level Assessment: the address as given
        assertEquals(site + "books/files/501/topic-assessment.pdf", shadow.getNextStartedActivity().getStringExtra("PDF_URL"));
        row(list, 8).performClick(); // Glossary: under BaseURL
        Intent pdf = shadow.getNextStartedActivity();
        assertEquals(context.getString(R.string.BaseURL) + "books/files/501/glossary.pdf", pdf.getStringExtra("PDF_URL"));
        // The PDF screen built from the glossary intent takes its title from the component and
        // loads exactly the URL it was given.
        PDFWebViewActivity reader = Robolectric.buildActivity(PDFWebViewActivity.class, pdf).setup().get();
        assertEquals("Glossary", reader.getSupportActionBar().getTitle().toString());
        assertEquals(pdf.getStringExtra("PDF_URL"), shadowOf((WebView) reader.findViewById(R.id.wvPdf)).getLastLoadedUrl());

        row(list, 11).performClick(); // Download Code
        // Dismissing closes the dialog, so a later waitForDialog matches only newer text.
        waitForDialog("java-essentials-code.zip file was downloaded to OV/zip Folder.").dismiss();
        // Opening it as a zip with a HelloWorld.java entry shows that real archive bytes were
        // written.
        try (ZipFile zip = new ZipFile(ovFile("zip/java-essentials-code.zip"))) {
            assertTrue(zip.getEntry("HelloWorld.java") != null);
        }

        row(list, 0).performClick(); // Show me how, without Puffin: its store page
        // With no browser package registered yet, row 0 asks the user to install it, and the
        // positive button starts a view of its store page.
        AlertDialog puffin = (AlertDialog) waitForDialog("Please download Puffin browser");
        puffin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs any work the button click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.cloudmosa.puffinFree"),
                shadow.getNextStartedActivity().getData());
        // Once the package is registered, a component opens its page in that package directly.
        install("com.cloudmosa.puffinFree");
        row(list, 3).performClick(); // Practice with Me, in Puffin
        Intent browser = shadow.getNextStartedActivity();
        assertEquals("com.cloudmosa.puffinFree", browser.getComponent().getPackageName());
        assertEquals(Uri.parse(site + "books/files/501/practice-with-me.html"), browser.getData());
    }

    @Test
    public void audioIsTrackedThenPlayedAndExpertVideosPlay() {
        AudioComponentListActivity audio = start(AudioComponentListActivity.class, book("501", ""));
        ListView audioList = audio.findViewById(R.id.mLvAudioComponent);
        // Two audio rows come from the server for book 501.
        waitFor(() -> audioList.getAdapter().getCount() == 2);
        assertEquals("Chapter 1: Variables and Types", ((TextView) row(audioList, 0).findViewById(R.id.e_tv1)).getText().toString());
        row(audioList, 0).performClick();
        // The play screen is not started straight from the click, so the test waits for it; the
        // expert video below is read at once.
        waitFor(() -> shadowOf(audio).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult play = shadowOf(audio).getNextStartedActivityForResult();
        assertEquals(Vedioplay.class.getName(), play.intent.getComponent().getClassName());
        assertEquals(site + "books/files/501/chapter-1.mp4", play.intent.getStringExtra("Url"));
        // The server recorded the play in the first user's audio_plays, with the audio code and
        // device "mobile".
        JsonObject tracked = user().getAsJsonArray("audio_plays").get(0).getAsJsonObject();
        assertEquals("JPE-A1", tracked.get("audio_code").getAsString());
        assertEquals("mobile", tracked.get("device").getAsString());

        EEPVideoListActivity videos = start(EEPVideoListActivity.class, book("501", ""));
        ListView videoList = videos.findViewById(R.id.mLvEEPVideos);
        waitFor(() -> videoList.getAdapter().getCount() == 2);
        assertEquals("Writing clean classes", ((TextView) row(videoList, 1).findViewById(R.id.e_tv1)).getText().toString());
        row(videoList, 1).performClick();
        ShadowActivity.IntentForResult video = shadowOf(videos).getNextStartedActivityForResult();
        assertEquals(Vedioplay.class.getName(), video.intent.getComponent().getClassName());
        // For expert videos the address travels inside a serialized EEPVideoModel under
        // "intent_data", not as a "Url" string.
        assertEquals(site + "books/files/501/expert-2.mp4",
                ((EEPVideoModel) video.intent.getSerializableExtra("intent_data")).getVideo_url());
    }

    @Test
    public void theEbookIsSavedThenOfferedToAdobeDigitalEditions() throws Exception {
        // The reader package is registered up front so the second tap can offer it.
        install(LoadApplications.adobPackage);
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BookDetailsActivity activity = openFromList(1);
        activity.findViewById(R.id.ivDownloadBook).performClick();
        waitForDialog("Downloaded successfully.").dismiss();
        // The file is named after the book's title plus .acsm and must carry that title in a
        // dc:title element.
        String saved = Files.readString(ovFile("Programming in C.acsm").toPath());
        assertTrue(saved.contains("<dc:title xmlns:dc=\"http://purl.org/dc/elements/1.1/\">Programming in C</dc:title>"));

        // A second tap on the same book finds the saved file and offers to open it instead of
        // downloading again.
        activity.findViewById(R.id.ivDownloadBook).performClick();
        androidx.appcompat.app.AlertDialog offer = (androidx.appcompat.app.AlertDialog)
                waitForDialog("Would you like to open Programming in C.acsm ?");
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent ade = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoadApplications.adobPackage, ade.getComponent().getPackageName());
        // The file provider path encodes the space in the name as %20.
        assertEquals("content://com.my.onlinevarsity.fileProvider/external_files/Documents/OV/Programming%20in%20C.acsm",
                ade.getData().toString());
    }

    @Test
    public void aBrokenDownloadOffersRetryAndLeavesNoFile() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (ServerSocket socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // answers every request with the first 3000 of 100000 bytes, then drops the connection
            Thread server = new Thread(() -> {
                while (true) {
                    // Each connection is closed by try-with-resources after 3000 bytes while the
                    // header promised 100000, so the client sees the stream end early.
                    try (Socket client = socket.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                        // Reads header lines up to the blank line; if the client closes first,
                        // readLine returns null, the call throws and the thread stops.
                        while (!request.readLine().isEmpty()) {
                            // the request's headers
                        }
                        OutputStream out = client.getOutputStream();
                        out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        out.write(new byte[3000]);
                    } catch (Exception closed) {
                        // Closing the server socket makes accept throw, which is how the loop
                        // ends.
                        return;
                    }
                }
            });
            server.start();
            BookDetailsActivity activity = openBook(book("501", "http://127.0.0.1:" + socket.getLocalPort() + "/book.acsm"));
            activity.findViewById(R.id.ivDownloadBook).performClick();
            // The message sets the bytes received against the Content-Length, 3000 of 100000, and
            // the positive button offers a retry.
            AlertDialog retry = (AlertDialog) waitForDialog("The download ended after 3000 of 100000 bytes.");
            assertEquals("Retry", retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            // No partial .acsm, named after the book's title, is left behind.
            assertFalse(ovFile("Java Programming Essentials.acsm").exists());
        }
    }

    @Test
    public void feedbackWithAnAnswerIsSubmitted() {
        FeedbackActivity activity = start(FeedbackActivity.class, book("501", ""));
        ListView list = activity.findViewById(R.id.mLvFeedBackQuestionList);
        ((EditText) row(list, 1).findViewById(R.id.etAnswer)).setText("Yes, very easy");
        // The answer was typed into a row view built afresh, so it reaches the submit only through
        // what the adapter keeps for that row.
        activity.findViewById(R.id.mBtnSubmit).performClick();
        waitFor(activity::isFinishing);
        assertEquals("Feedback Submitted Successfully", ShadowToast.getTextOfLatestToast());
        JsonObject answer = user().getAsJsonArray("feedback").get(0).getAsJsonObject().getAsJsonArray("answers").get(0).getAsJsonObject();
        // Row 1 answers the question that has id 3 in the server's data.
        assertEquals("3", answer.get("id").getAsString());
        assertEquals("Yes, very easy", answer.get("answer").getAsString());
    }

    @Test
    public void feedbackWithoutAnswersIsNotSent() {
        FeedbackActivity activity = start(FeedbackActivity.class, book("501", ""));
        activity.findViewById(R.id.mBtnSubmit).performClick();
        // Checked without waiting, because the refusal is immediate: a toast, the screen stays,
        // and the server log holds no submit_feedback request.
        assertEquals("Please fill answers to submit your feedback.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(app.serverLog.toString(StandardCharsets.UTF_8).contains("submit_feedback"));
    }

    @Test
    public void aQueryWithAPickedFileIsSubmitted() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AskToLearnActivity activity = start(AskToLearnActivity.class, book("501", ""));
        activity.findViewById(R.id.mBtnSelectFile).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // 7555 is the request code the screen uses for its file picker.
        assertEquals(7555, pick.requestCode);
        // The file is written only after the picker has started; the result hands back its file
        // URI, and the screen then shows just the name.
        File notes = new File(context.getExternalFilesDir(null), "loops.txt");
        Files.writeString(notes.toPath(), "Why does my loop print 1 to 3?");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        TextView picked = activity.findViewById(R.id.mTvSelectedFilePath);
        waitFor(() -> picked.getText().length() > 0);
        assertEquals("loops.txt", picked.getText().toString());

        ((EditText) activity.findViewById(R.id.mEdtQuery)).setText("  How do loops end?  ");
        activity.findViewById(R.id.mBtnSubmit).performClick();
        waitFor(activity::isFinishing);
        assertEquals("Ask to learn submitted successfully", ShadowToast.getTextOfLatestToast());
        JsonObject query = user().getAsJsonArray("queries").get(0).getAsJsonObject();
        // The leading and trailing spaces are gone by the time the server stores the query.
        assertEquals("How do loops end?", query.get("query").getAsString());
        assertEquals("loops.txt", query.get("file_name").getAsString());
    }

    @Test
    public void anEmptyQueryIsNotSent() {
        AskToLearnActivity activity = start(AskToLearnActivity.class, book("501", ""));
        ((EditText) activity.findViewById(R.id.mEdtQuery)).setText("   ");
        // A query of spaces only counts as empty.
        activity.findViewById(R.id.mBtnSubmit).performClick();
        assertEquals("Please enter query", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSubmitWhoseConnectionDropsSaysSoAndStays() {
        // Both submit paths throw on the server side, so neither request gets an answer, and the
        // app's toast then names NoHttpResponseException.
        app.server.handle("/submit_feedback.php", request -> {
            throw new IOException("connection dropped");
        });
        app.server.handle("/submit_ask_to_learn.php", request -> {
            throw new IOException("connection dropped");
        });
        FeedbackActivity feedback = start(FeedbackActivity.class, book("501", ""));
        ((EditText) row(feedback.findViewById(R.id.mLvFeedBackQuestionList), 1).findViewById(R.id.etAnswer)).setText("Yes");
        feedback.findViewById(R.id.mBtnSubmit).performClick();
        // String.valueOf turns a missing toast into "null", so the check cannot throw.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("NoHttpResponseException"));
        assertFalse(feedback.isFinishing());

        // Reset so the second wait cannot be satisfied by the first screen's toast.
        ShadowToast.reset();
        AskToLearnActivity ask = start(AskToLearnActivity.class, book("501", ""));
        ((EditText) ask.findViewById(R.id.mEdtQuery)).setText("How do loops end?");
        ask.findViewById(R.id.mBtnSubmit).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("NoHttpResponseException"));
        assertFalse(ask.isFinishing());
    }

    @Test
    public void aFilePickedAfterTheScreenWasMadeAnewIsSentWithAQueryInAnyLanguage() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<AskToLearnActivity> controller = Robolectric.buildActivity(AskToLearnActivity.class,
                new Intent(context, AskToLearnActivity.class).putExtra("BookObject", book("501", ""))).setup();
        controller.get().findViewById(R.id.mBtnSelectFile).performClick();
        Intent pick = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // The screen is recreated while the picker is open, and the result reaches the new
        // instance with the pick intent taken from the old one.
        controller.recreate(); // as after a rotation while the picker is open
        File notes = new File(context.getExternalFilesDir(null), "loops.txt");
        Files.writeString(notes.toPath(), "Why does my loop print 1 to 3?");
        AskToLearnActivity activity = controller.get();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        TextView picked = activity.findViewById(R.id.mTvSelectedFilePath);
        waitFor(() -> picked.getText().length() > 0);

        ((EditText) activity.findViewById(R.id.mEdtQuery)).setText("¿Cómo termina un bucle?");
        // The non-ASCII query must reach the server unchanged.
        activity.findViewById(R.id.mBtnSubmit).performClick();
        waitFor(activity::isFinishing);
        JsonObject query = user().getAsJsonArray("queries").get(0).getAsJsonObject();
        assertEquals("¿Cómo termina un bucle?", query.get("query").getAsString());
        assertEquals("loops.txt", query.get("file_name").getAsString());
    }
}
