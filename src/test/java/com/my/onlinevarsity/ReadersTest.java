/*
 * Covers the reading screens ViewArticle, ViewBlog and ViewBlogComments, and the note editor
 * EditNote. Each screen is built straight from an intent that carries the extras its list would
 * pass (reader, note), so sign-in through the launcher is skipped. For notes, signIn writes the
 * local row and the server token directly. post repeats the app's form request so a test can read
 * back what the server stored.
 */
package com.my.onlinevarsity;

import static com.my.onlinevarsity.AppTestSupport.waitFor;
import static com.my.onlinevarsity.AppTestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.my.onlinevarsity.database.DBAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadersTest {

    @Rule
    public AppTestSupport app = new AppTestSupport();

    /** Signs user 101 in as the login leaves it: userInfo row 1 locally, the token on the server. */
    static void signIn(AppTestSupport app, String localToken) {
        // The server token is always "t-101"; localToken goes into the local row, so a caller
        // decides whether the two match.
        app.server.data().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("user_token", "t-101");
        DBAdapter dba = new DBAdapter(RuntimeEnvironment.getApplication());
        dba.open();
        // uid 101 first, with localToken as the last column the app reads its token from.
        dba.insert1("101", "", "dev", "dev", "asha.rao", "learn2024", "Asha", "", "Rao", "", "", "", "", "F", "",
                "", "", "0", "0", "", "1", localToken);
        dba.close();
    }

    static String text(Activity activity, int id) {
        // Trimmed because HTML such as <p> renders with trailing line breaks.
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    /** A form POST to the stand-in, as the app sends it. */
    static String post(String path, String uid, String token, String form) throws IOException {
        // The uid and usertoken headers carry the identity the app sends with every request.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8085/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("uid", uid);
        c.setRequestProperty("usertoken", token);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException for an error status, so a refused request fails the
        // test instead of returning a body.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Intent reader(Class<?> screen, String pdf) {
        // TITLE and BODY are HTML that the screens render as text; PDF is a bare file name that
        // the screens append to the site's files path.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("NID", "41").putExtra("TID", "3")
                .putExtra("TIMESTAMP", "2026-10-01").putExtra("TITLE", "<b>Intro to SQL</b>")
                .putExtra("BODY", "<p>Tables and keys.</p>").putExtra("PDF", pdf).putExtra("STATUS", "1");
    }

    private static Intent note(String nid, String title, String body) {
        // An NID of "0" opens the editor for a new note; VID repeats NID.
        return new Intent(RuntimeEnvironment.getApplication(), EditNote.class).putExtra("NID", nid).putExtra("VID", nid)
                .putExtra("TITLE", title).putExtra("BODY", body).putExtra("CHANGED", "").putExtra("STATUS", "");
    }

    @Test
    public void anArticleShowsItsTextAndOpensItsPdfInTheBrowser() {
        ViewArticle article = Robolectric.buildActivity(ViewArticle.class, reader(ViewArticle.class, "sql notes.pdf")).setup().get();
        assertEquals("Intro to SQL", text(article, R.id.ev_tv1));
        assertEquals("Tables and keys.", text(article, R.id.ev_tv2));
        article.findViewById(R.id.ev_tv3).performClick();
        Intent browser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The space in "sql notes.pdf" comes out as %20, so the screen encodes the file name
        // before building the address.
        assertEquals("http://www.course-site.example/sites/default/files/sql%20notes.pdf", browser.getDataString());

        ViewArticle noPdf = Robolectric.buildActivity(ViewArticle.class, reader(ViewArticle.class, "")).setup().get();
        // An empty PDF name hides the link entirely.
        assertEquals(View.GONE, noPdf.findViewById(R.id.ev_tv3).getVisibility());
    }

    @Test
    public void aBlogCountsItsCommentsAndOpensThem() {
        DBAdapter dba = new DBAdapter(RuntimeEnvironment.getApplication());
        dba.open();
        // Two comment rows on node 41 and one on node 42; the expected count of 2 equals both the
        // two JSON entries and the node-41 rows, while the node-42 row must not be counted.
        dba.insert10("", "41", "7", "0", "0", "102", "", "", "Nice", "Helpful post", "2026-10-02", "1");
        dba.insert10("", "41", "8", "0", "0", "101", "", "", "Thanks", "Clear", "2026-10-03", "1");
        dba.insert10("", "42", "9", "0", "0", "101", "", "", "Other", "Other blog", "2026-10-03", "1");
        dba.close();
        String json = "[{\"cid\":\"7\",\"pid\":\"0\",\"uid\":\"102\",\"subject\":\"Nice\",\"comment\":\"<p>Helpful post</p>\","
                + "\"ctimestamp\":\"2026-10-02\"},{\"cid\":\"8\",\"pid\":\"0\",\"uid\":\"101\",\"subject\":\"Thanks\","
                + "\"comment\":\"Clear\",\"ctimestamp\":\"2026-10-03\"}]";
        ViewBlog blog = Robolectric.buildActivity(ViewBlog.class,
                reader(ViewBlog.class, "sql.pdf").putExtra("COMMENTS_JSON", json)).setup().get();
        assertEquals("Intro to SQL", text(blog, R.id.ev_tv1));
        blog.findViewById(R.id.ev_tv3).performClick();
        // Unlike the article, the blog opens its PDF through an online document viewer with the
        // file address as its url parameter.
        assertEquals("http://drive.google.com/viewer?url=http://www.course-site.example/sites/default/files/sql.pdf",
                shadowOf(blog).getNextStartedActivity().getDataString());

        assertEquals("Comments (2)", text(blog, R.id.btnComments));
        blog.findViewById(R.id.btnComments).performClick();
        Intent opened = shadowOf(blog).getNextStartedActivity();
        assertEquals(ViewBlogComments.class.getName(), opened.getComponent().getClassName());
        // The comments screen is built from the intent the tap recorded, so it sees exactly what
        // the blog passed on.
        ViewBlogComments comments = Robolectric.buildActivity(ViewBlogComments.class, opened).setup().get();
        assertEquals("Intro to SQL", text(comments, R.id.tvBlogTitle));
        ListView list = comments.findViewById(R.id.lvComments);
        assertEquals(2, list.getAdapter().getCount());
        Map<?, ?> first = (Map<?, ?>) list.getAdapter().getItem(0);
        assertEquals("Nice", first.get("subject"));
        // The <p> tags are stripped from the comment and its ctimestamp follows on a second line.
        assertEquals("Helpful post\n2026-10-02", first.get("comment"));
        assertEquals(View.GONE, comments.findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void aBlogWithoutCommentsSaysSo() {
        // Both an empty JSON array and an empty string must give an empty list and the visible "No
        // comments yet." text.
        for (String none : new String[]{"[]", ""}) {
            ViewBlogComments comments = Robolectric.buildActivity(ViewBlogComments.class,
                    reader(ViewBlogComments.class, "").putExtra("COMMENTS_JSON", none)).setup().get();
            assertEquals(0, ((ListView) comments.findViewById(R.id.lvComments)).getAdapter().getCount());
            assertEquals("No comments yet.", text(comments, R.id.tvEmpty));
            assertEquals(View.VISIBLE, comments.findViewById(R.id.tvEmpty).getVisibility());
        }
    }

    @Test
    public void aNewAndAnEditedNoteAreSavedAndTheListIsToldToRefresh() throws Exception {
        signIn(app, "t-101");
        Application context = RuntimeEnvironment.getApplication();
        EditNote added = Robolectric.buildActivity(EditNote.class, note("0", "", "")).setup().get();
        ((EditText) added.findViewById(R.id.etTitle)).setText("Exam dates");
        ((EditText) added.findViewById(R.id.etBody)).setText("Finals start 12 Jan.");
        added.findViewById(R.id.btnSave).performClick();
        // Saving is asynchronous; the screen finishes only after the server replies.
        waitFor(added::isFinishing);
        // The broadcast tells the notes list to reload.
        assertEquals("com.my.aptech.refresh.notes", shadowOf(context).getBroadcastIntents().get(0).getAction());

        EditNote edited = Robolectric.buildActivity(EditNote.class,
                note("301", "Java revision", "Read chapters 3 and 4 again before the quiz.")).setup().get();
        assertEquals("Java revision", text(edited, R.id.etTitle));
        ((EditText) edited.findViewById(R.id.etBody)).setText("Chapters 3 to 5.");
        edited.findViewById(R.id.btnSave).performClick();
        waitFor(edited::isFinishing);

        // what Fragment_MyNotes fetches next
        JSONArray notes = new JSONArray(post("get_notes.php", "101", "t-101", "UID=101"));
        // The server already held note 301, so adding one gives two; the new note gets sid 302.
        assertEquals(2, notes.length());
        // Notes come back in sid order: the edited 301, then the new 302.
        JSONObject java = notes.getJSONObject(0), exam = notes.getJSONObject(1);
        assertEquals("301", java.getString("sid"));
        assertEquals("Chapters 3 to 5.", java.getString("body"));
        assertEquals("Exam dates", exam.getString("title"));
        assertEquals("Finals start 12 Jan.", exam.getString("body"));
        assertEquals("302", exam.getString("sid"));
        // The changed time of the new note is a "yyyy-MM-dd HH:mm:ss" string.
        assertTrue(exam.getString("changed").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void aNoteWithoutTitleIsRefused() throws Exception {
        signIn(app, "t-101");
        // A title of only spaces counts as empty.
        EditNote note = Robolectric.buildActivity(EditNote.class, note("0", "  ", "Some text")).setup().get();
        note.findViewById(R.id.btnSave).performClick();
        waitForDialog("Please enter a title for the note.");
        // A refused save keeps the screen open, sends no refresh broadcast and leaves the server
        // with only its one earlier note.
        assertFalse(note.isFinishing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        assertEquals(1, new JSONArray(post("get_notes.php", "101", "t-101", "UID=101")).length());
    }
}
