/*
 * Robolectric tests sign in, open each list in MainActivity's drawer, and check its rows through
 * SignedIn helpers: drawer picks a drawer position, rows waits for a list to show a given number
 * of rows and returns their texts joined with "|", and tap returns the Intent that tapping a row
 * starts. Other tests change app.server's data, or swap a path's handler for one that throws, to
 * cover filters, paging, empty and failed replies, and Retry. Across the tests, drawer position 1
 * opens videos, 2 events, 3 notes, 4 blogs and 5 articles, and the blog and article screens reuse
 * the videos_list id.
 */
package com.my.onlinevarsity;

import static com.my.onlinevarsity.AppTestSupport.waitFor;
import static com.my.onlinevarsity.SignedIn.drawer;
import static com.my.onlinevarsity.SignedIn.rows;
import static com.my.onlinevarsity.SignedIn.settle;
import static com.my.onlinevarsity.SignedIn.tap;
import static com.my.onlinevarsity.SignedIn.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.my.onlinevarsity.adapters.EbooksRecords;
import com.my.onlinevarsity.ralronia.OnlinePlayerActivity;

import java.io.IOException;

import apistub.ApiServer;
import apistub.ContentApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The drawer's lists, each loaded from the server stand-in: paging, category filters, and what a tap opens. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * Applied around each test; tests use its server to edit reply data and to replace or restore
     * path handlers.
     */
    @Rule
    public AppTestSupport app = new AppTestSupport();

    /**
     * The list reloads from the selection listener, so callers follow this with rows to wait for
     * the new content.
     */
    private static void select(MainActivity main, int spinnerId, int position) {
        ((Spinner) main.findViewById(spinnerId)).setSelection(position);
    }

    @Test
    public void ebooksArePagedAndATapOpensTheBook() {
        MainActivity main = SignedIn.start();
        // The first page shows ten books; splitting the joined row text on "|" yields the first
        // title.
        assertEquals("Java Programming Essentials", rows(main, R.id.ebooks_list, 10).split("\\|")[0]);
        RadioGroup pages = main.findViewById(R.id.linear_scroll);
        // Two page buttons with ten books per page: page 1 holds 10 and page 2 the remaining 2, 12
        // books in all.
        assertEquals(2, pages.getChildCount());
        pages.getChildAt(1).performClick();
        assertEquals("Project Management|Cyber Security", rows(main, R.id.ebooks_list, 2));
        // Position 5 shows every book in one list, which is why 12 rows are then expected.
        select(main, R.id.spin3, 5); // All
        rows(main, R.id.ebooks_list, 12);
        Intent book = tap(main, R.id.ebooks_list, 0);
        assertEquals(BookDetailsActivity.class.getName(), book.getComponent().getClassName());
        // The tapped row's whole record travels as a Serializable extra, including the download
        // path the detail screen uses.
        EbooksRecords record = (EbooksRecords) book.getSerializableExtra("BookObject");
        assertEquals("501", record.nId);
        assertEquals("https://www.learning-portal.example/sites/default/files/books/501.acsm", record.url_path);
    }

    @Test
    public void videosFilterByCategoryAndATapPlaysTheVideo() {
        MainActivity main = SignedIn.start();
        drawer(main, 1);
        assertEquals("Fractions in four seconds|Colour Theory|Loops in Java|Variables and Types",
                rows(main, R.id.videos_list, 4));
        // The Programming category drops the one non-programming video, leaving 3 of the 4 rows.
        select(main, R.id.spin2, 1); // Programming
        assertEquals("Fractions in four seconds|Loops in Java|Variables and Types", rows(main, R.id.videos_list, 3));
        // The first filtered row carries an OTP and playback data and opens OnlinePlayerActivity.
        // The second carries only a media URL and opens Vedioplay, so which player opens depends
        // on each row's data.
        Intent online = tap(main, R.id.videos_list, 0);
        assertEquals(OnlinePlayerActivity.class.getName(), online.getComponent().getClassName());
        assertEquals("20240115v1a7f3c9e2", online.getStringExtra("otp"));
        assertEquals("eyJ2aWRlb0lkIjoidjEifQ==", online.getStringExtra("playbackInfo"));
        Intent play = tap(main, R.id.videos_list, 1);
        assertEquals(Vedioplay.class.getName(), play.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8085/media/loops.mp4", play.getStringExtra("Url"));
    }

    @Test
    public void eventsListDatesTimesAndTitles() {
        MainActivity main = SignedIn.start();
        drawer(main, 2);
        assertEquals("20 Jan 2026|02 Feb 2026 - 03 Feb 2026", rows(main, R.id.events_list, 2));
        // The four-argument rows reads another TextView in each row: e_tv2 holds the time range
        // and e_tv3 the title, while the default column shows the dates.
        assertEquals("10:00 AM - 12:30 PM|03:00 PM - 05:00 PM", rows(main, R.id.events_list, 2, R.id.e_tv2));
        assertEquals("Java Live Workshop|Design Sprint", rows(main, R.id.events_list, 2, R.id.e_tv3));
    }

    @Test
    public void blogsFilterByCategoryAndATapOpensTheBlogWithItsDate() {
        MainActivity main = SignedIn.start();
        drawer(main, 4);
        assertEquals("Planning Your Week|Jobs in Mobile Development", rows(main, R.id.videos_list, 2)); // newest first
        // On the blog screen, spin2 position 1 is Careers, which keeps only the second of the two
        // blogs.
        select(main, R.id.spin2, 1); // Careers
        assertEquals("Jobs in Mobile Development", rows(main, R.id.videos_list, 1));
        Intent blog = tap(main, R.id.videos_list, 0);
        assertEquals(ViewBlog.class.getName(), blog.getComponent().getClassName());
        // Both the node id and the blog's date string pass to ViewBlog as extras.
        assertEquals("3001", blog.getStringExtra("NID"));
        assertEquals("2026-01-12", blog.getStringExtra("TIMESTAMP"));
    }

    @Test
    public void articlesKeepTheirOwnPdfWhenFiltered() {
        MainActivity main = SignedIn.start();
        drawer(main, 5);
        assertEquals("Animation Studios Today|What Is Cloud Computing?", rows(main, R.id.videos_list, 2)); // newest first
        // Each of categories 1 and 2 leaves a single article, and the checks keyed on NID show
        // that the filtered row still opens its own PDF and date. Only article 4001 has a PDF,
        // "cloud.pdf"; the other has an empty PDF value.
        for (int category = 1; category <= 2; category++) {
            select(main, R.id.spin2, category);
            rows(main, R.id.videos_list, 1);
            Intent article = tap(main, R.id.videos_list, 0);
            assertEquals(ViewArticle.class.getName(), article.getComponent().getClassName());
            String nid = article.getStringExtra("NID");
            assertEquals(nid.equals("4001") ? "cloud.pdf" : "", article.getStringExtra("PDF"));
            assertEquals(nid.equals("4001") ? "2026-01-05" : "2026-02-01", article.getStringExtra("TIMESTAMP"));
        }
    }

    @Test
    public void myNotesOpenANoteAddOneAndRefreshAfterTheSave() {
        // Keeps the controller so MainActivity can be paused and resumed around the editor, as
        // when another activity covers it.
        ActivityController<MainActivity> controller = SignedIn.open(SignedIn.signIn());
        MainActivity main = controller.get();
        drawer(main, 3);
        assertEquals("Java revision", rows(main, R.id.notes_list, 1));
        Intent open = tap(main, R.id.notes_list, 0);
        assertEquals(EditNote.class.getName(), open.getComponent().getClassName());
        assertEquals("301", open.getStringExtra("NID"));
        assertEquals("Read chapters 3 and 4 again before the quiz.", open.getStringExtra("BODY"));

        // The add button opens EditNote with NID "0", the value that marks a note not yet saved.
        main.findViewById(R.id.btnAdd).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals("0", add.getStringExtra("NID"));
        // Main is stopped while the editor is shown; its later start and resume are what reload
        // the notes list.
        controller.pause().stop();
        EditNote editor = Robolectric.buildActivity(EditNote.class, add).setup().get();
        ((EditText) editor.findViewById(R.id.etTitle)).setText("Exam dates");
        editor.findViewById(R.id.btnSave).performClick();
        // The list is checked only after the editor has finished, so the save has run before main
        // resumes and reloads.
        waitFor(editor::isFinishing);
        controller.start().resume();
        assertEquals("Java revision|Exam dates", rows(main, R.id.notes_list, 2));
    }

    @Test
    public void aFailedNotesRefreshThenRetryShowsTheNewNotesWithTheirPageSize() {
        MainActivity main = SignedIn.start();
        drawer(main, 3);
        rows(main, R.id.notes_list, 1);
        // With one note, the page-size spinner is hidden; with twelve notes it shows, as checked
        // at the end.
        assertEquals(View.GONE, main.findViewById(R.id.spin3).getVisibility());
        // The working handler is kept so it can be restored before Retry.
        ApiServer.Handler notes = app.server.handler("/get_notes.php");
        app.server.handle("/get_notes.php", request -> {
            throw new IOException("connection dropped");
        });
        main.findViewById(R.id.btnRefresh).performClick();
        // An IOException raised by the handler reaches the user as a dialog whose text contains
        // NoHttpResponseException.
        AlertDialog failed = (AlertDialog) SignedIn.dialog("NoHttpResponseException");
        JsonArray saved = app.server.data().getAsJsonObject("notes").getAsJsonArray("101");
        // Eleven copies of the first note, with sids 310 to 320, bring the stored notes to 12,
        // more than the ten rows that one page shows.
        for (int i = 0; i < 11; i++) {
            JsonObject note = saved.get(0).getAsJsonObject().deepCopy();
            note.addProperty("sid", String.valueOf(310 + i));
            saved.add(note);
        }
        // Restored before Retry so the retried request gets the enlarged data instead of the
        // failure.
        app.server.handle("/get_notes.php", notes);
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Retry
        rows(main, R.id.notes_list, 10);
        assertEquals(View.VISIBLE, main.findViewById(R.id.spin3).getVisibility());
    }

    @Test
    public void aReplyWithoutAListIsShownAsTheError() {
        Intent signedIn = SignedIn.signIn();
        // Changing the token at the server after sign-in makes the app's stored token stale, so
        // the ebook request gets a session-expired reply instead of a list.
        app.server.data().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("user_token", "a newer one");
        MainActivity main = SignedIn.open(signedIn).get();
        SignedIn.dialog("Your session has expired. Please login again.");
        // A reply without a list shows this message, which differs in wording from the one an
        // empty list shows.
        assertEquals("Sorry, No Ebook Found.", text(main, R.id.tvEmpty));
    }

    @Test
    public void aFailedFetchIsShownAndRetryLoadsTheList() {
        app.server.handle("/get_ebooks.php", request -> {
            throw new IOException("connection dropped");
        });
        MainActivity main = SignedIn.start();
        AlertDialog failed = (AlertDialog) SignedIn.dialog("NoHttpResponseException");
        // The Retry below loads ten rows, so the test relies on this construction replacing the
        // failing /get_ebooks.php handler.
        new ContentApi(app.server);
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Retry
        rows(main, R.id.ebooks_list, 10);
    }

    @Test
    public void anEmptyListSaysSo() {
        // The ebooks array is replaced by an empty one before the app starts, so the first load
        // returns no rows.
        app.server.data().getAsJsonObject("content").add("ebooks", new JsonArray());
        MainActivity main = SignedIn.start();
        // settle waits for the empty-state layout to appear before its text is read.
        settle(() -> main.findViewById(R.id.lrEmpty).getVisibility() == View.VISIBLE);
        assertEquals("Sorry, No eBooks Found.", text(main, R.id.tvEmpty));
    }
}
