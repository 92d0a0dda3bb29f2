/*
 * Stand-in for the server's book endpoints (part of the PHP server stand-in, see ApiServer): a book's
 * components, its audio and expert-video lists, audio play tracking, feedback and ask-to-learn queries, and
 * the book files (acsm, zip, pdf, mp4, png, html) under /books/files/<book id>/<name>, and each book's e-book
 * file where the e-book list points, the site's sites/default/files/books/<book id>.acsm. The books are
 * data.json's "books"; what users send is kept on the user, in memory. A path in the data that starts with
 * "/" is answered as an absolute address on the host the request came to.
 */
package apistub;

import apistub.ApiServer.Reply;
import apistub.ApiServer.Request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class BooksApi {

    private final ApiServer server;

    public BooksApi(ApiServer server) {
        this.server = server;
        server.handle("/book_details.php", request -> list(request, "components"));
        server.handle("/audio_components.php", request -> list(request, "audio"));
        server.handle("/eep_videos.php", request -> list(request, "videos"));
        server.handle("/track_audio_component.php", this::trackAudio);
        server.handle("/submit_feedback.php", this::feedback);
        server.handle("/submit_ask_to_learn.php", this::askToLearn);
        server.handle("/books/files/", this::file);
        server.handle("/sites/default/files/books/", request -> {
            String name = request.path.substring(request.path.lastIndexOf('/') + 1);
            return file(request, name.substring(0, Math.max(name.lastIndexOf('.'), 0)), name);
        });
    }

    private JsonObject book(String id) {
        JsonElement book = server.data().getAsJsonObject("books").get(id);
        return book == null ? null : book.getAsJsonObject();
    }

    private static Reply code(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        return Reply.json(reply);
    }

    /** Stores entry in the user's array under key. */
    private static void keep(JsonObject user, String key, JsonObject entry) {
        if (!user.has(key)) {
            user.add(key, new JsonArray());
        }
        user.getAsJsonArray(key).add(entry);
    }

    private Reply list(Request request, String key) {
        if (server.authorised(request) == null) {
            return code(401, "Your session has expired. Please login again.");
        }
        JsonObject book = book(request.field("book_id"));
        if (book == null) {
            return code(404, "No such book.");
        }
        String host = "http://" + request.header("Host");
        JsonArray items = new JsonArray();
        for (JsonElement element : book.getAsJsonArray(key)) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            for (Map.Entry<String, JsonElement> field : item.entrySet()) {
                if (field.getValue().getAsString().startsWith("/")) {
                    field.setValue(new JsonPrimitive(host + field.getValue().getAsString()));
                }
            }
            items.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 200);
        reply.add("data", items);
        return Reply.json(reply);
    }

    private Reply trackAudio(Request request) {
        JsonObject user = server.authorised(request);
        if (user == null) {
            return code(401, "Your session has expired. Please login again.");
        }
        JsonObject book = book(request.field("book_id"));
        if (book == null) {
            return code(404, "No such book.");
        }
        for (JsonElement audio : book.getAsJsonArray("audio")) {
            if (audio.getAsJsonObject().get("audio_code").getAsString().equals(request.field("audio_code"))) {
                JsonObject play = new JsonObject();
                play.addProperty("book_id", request.field("book_id"));
                play.addProperty("audio_code", request.field("audio_code"));
                play.addProperty("device", request.field("device"));
                keep(user, "audio_plays", play);
                return code(200, "Recorded.");
            }
        }
        return code(404, "No such audio component.");
    }

    private Reply feedback(Request request) {
        JsonObject user = server.authorised(request);
        if (user == null) {
            return code(401, "Your session has expired. Please login again.");
        }
        if (book(request.field("book_id")) == null) {
            return code(404, "No such book.");
        }
        JsonArray answered = new JsonArray();
        for (JsonElement item : JsonParser.parseString(request.field("data")).getAsJsonArray()) {
            JsonElement answer = item.getAsJsonObject().get("answer");
            if (answer != null && !answer.getAsString().trim().isEmpty()) {
                answered.add(item);
            }
        }
        if (answered.size() == 0) {
            return code(400, "Please answer at least one question.");
        }
        JsonObject feedback = new JsonObject();
        feedback.addProperty("book_id", request.field("book_id"));
        feedback.add("answers", answered);
        keep(user, "feedback", feedback);
        return code(200, "Thank you for your feedback.");
    }

    private Reply askToLearn(Request request) {
        JsonObject user = server.authorised(request);
        if (user == null) {
            return code(401, "Your session has expired. Please login again.");
        }
        if (book(request.field("book_id")) == null) {
            return code(404, "No such book.");
        }
        JsonElement answer = JsonParser.parseString(request.field("data")).getAsJsonObject().get("answer");
        if (answer == null || answer.getAsString().trim().isEmpty()) {
            return code(400, "Please enter your query.");
        }
        JsonObject query = new JsonObject();
        query.addProperty("book_id", request.field("book_id"));
        query.addProperty("query", answer.getAsString());
        if (request.files.containsKey("upload_file")) {
            query.addProperty("file_name", request.fileNames.get("upload_file"));
            query.addProperty("file", Base64.getEncoder().encodeToString(request.files.get("upload_file")));
        }
        keep(user, "queries", query);
        return code(200, "Your query has been sent to the faculty.");
    }

    // ---- files ----

    private Reply file(Request request) throws IOException {
        String[] parts = request.path.split("/");
        return parts.length == 5 ? file(request, parts[3], parts[4]) : file(request, "", "");
    }

    /** The file called name of the book with this id. */
    private Reply file(Request request, String id, String name) throws IOException {
        JsonObject book = book(id);
        if (book == null) {
            return new Reply(404, "text/plain", ("No such file: " + request.path).getBytes(StandardCharsets.UTF_8));
        }
        String title = book.get("title").getAsString();
        String extension = name.substring(name.lastIndexOf('.') + 1);
        byte[] body;
        String type;
        if (extension.equals("acsm")) {
            type = "application/vnd.adobe.adept+xml";
            // Real e-book fulfilment tokens also carry an operator URL, an expiry and a signature
            // that the reading app checks before it downloads anything, but this one has none of
            // these, so it only gives a file of the right type, holding the book id and title.
            body = ("<?xml version=\"1.0\"?>\n<fulfillmentToken xmlns=\"http://ns.adobe.com/adept\" fulfillmentType=\"buy\">\n"
                    + "  <transaction>" + id + "</transaction>\n  <resourceItemInfo>\n"
                    + "    <resource>urn:uuid:" + UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)) + "</resource>\n"
                    + "    <metadata><dc:title xmlns:dc=\"http://purl.org/dc/elements/1.1/\">" + title + "</dc:title></metadata>\n"
                    + "  </resourceItemInfo>\n</fulfillmentToken>\n").getBytes(StandardCharsets.UTF_8);
        } else if (extension.equals("zip")) {
            type = "application/zip";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (Map.Entry<String, JsonElement> code : book.getAsJsonObject("code_files").entrySet()) {
                    zip.putNextEntry(new ZipEntry(code.getKey()));
                    zip.write(code.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
                }
            }
            body = out.toByteArray();
        } else if (extension.equals("pdf")) {
            type = "application/pdf";
            body = pdf(title + ": " + name);
        } else if (extension.equals("mp4")) {
            type = "video/mp4";
            // an MP4 file's first box (ftyp); there is no media to put after it here
            body = new byte[]{0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm'};
        } else if (extension.equals("png")) {
            type = "image/png";
            BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
            int[] pixels = new int[160 * 90];
            Arrays.fill(pixels, 0x37474F);
            image.setRGB(0, 0, 160, 90, pixels, 0, 160);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            body = out.toByteArray();
        } else if (extension.equals("html")) {
            type = "text/html";
            body = ("<html><body><h1>" + title + "</h1><p>" + name + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        } else {
            return new Reply(404, "text/plain", ("No such file: " + request.path).getBytes(StandardCharsets.UTF_8));
        }
        return new Reply(200, type, body);
    }

    /** A one-page PDF that shows text. */
    private static byte[] pdf(String text) {
        String stream = "BT /F1 14 Tf 40 780 Td (" + text.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
