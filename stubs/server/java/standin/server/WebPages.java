// Part of the stand-in server: the web pages that the app shows in its web views (share view, book
// talk, submissions, additional content), and the plain pages that its menu opens in the browser.
// Each web-view page keeps what the app hands its window functions in window.received, and its
// buttons call the bridge functions that the app defines (window.appNativeBridge_Done, _Cancel,
// _Message).
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Map;

class WebPages {

    static String page(String name, Map<String, String> q, Collection<JsonObject> books) {
        StringBuilder script = new StringBuilder("window.received = null;\n");
        StringBuilder body = new StringBuilder();
        String title;
        if (name.equals("share")) {
            title = "Share";
            script.append("window.initializeAndStartShareView = function(token, user, profile, books, shelf) {\n")
                    .append("  window.received = {token: token, user: user, profile: profile, books: books, shelf: shelf};\n};\n");
        } else if (name.equals("booktalk")) {
            title = "Book talk";
            script.append("window.initializeBookTalkWebView = function(token, user, profile) {\n")
                    .append("  window.received = {token: token, user: user, profile: profile};\n};\n");
            for (JsonObject book : books) {
                if (book.get("uid").getAsString().equals(q.get("bookIdQuery"))) {
                    body.append(bookButtons(book));
                }
            }
        } else if (name.equals("submissions")) {
            title = "Submissions";
            script.append("window.updateAccessToken = function(token) { window.token = token; };\n")
                    .append("window.initializeAndStartView = function(options) {\n")
                    .append("  window.received = {token: window.token, profile: options.profileId};\n};\n");
            for (JsonObject book : books) {
                body.append(bookButtons(book));
            }
        } else {
            title = "More about the book";
            script.append("window.bookId = '").append(q.getOrDefault("bookId", "").replaceAll("\\D", "")).append("';\n")
                    .append("window.initializeExercisesView = function(token, user, profile) {\n")
                    .append("  window.received = {token: token, user: user, profile: profile, book: window.bookId};\n};\n");
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>\n<script>\n" + script
                + "</script></head><body><h1>" + title + "</h1>\n" + body
                + "<button id=\"done\" onclick=\"window.appNativeBridge_Done()\">Done</button>\n"
                + "<button id=\"cancel\" onclick=\"window.appNativeBridge_Cancel()\">Cancel</button>\n</body></html>";
    }

    // Manage users, the reading competition and feedback: opened by the menu in the device's browser.
    static String plainPage(String name) {
        String title = name.equals("manage-users") ? "Manage users" : name.equals("competition") ? "Reading competition" : "Feedback";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1></body></html>";
    }

    // "Show" and "Read" for a book, in the book's audio languages: "showbook:<uid>:sv,en"
    private static String bookButtons(JsonObject book) {
        String uid = book.get("uid").getAsString();
        StringBuilder languages = new StringBuilder();
        JsonElement l = book.get("languages");
        for (JsonElement language : l.isJsonObject() ? l.getAsJsonObject().getAsJsonArray("audio") : l.getAsJsonArray()) {
            languages.append(languages.length() == 0 ? "" : ",").append(language.getAsString());
        }
        String title = book.get("title").getAsString().replace("&", "&amp;").replace("<", "&lt;");
        return "<p>" + title + " <button id=\"show-" + uid + "\" onclick=\"window.appNativeBridge_Message('showbook:" + uid + ":"
                + languages + "')\">Show</button> <button id=\"open-" + uid + "\" onclick=\"window.appNativeBridge_Message('openbook:"
                + uid + ":" + languages + "')\">Read</button></p>\n";
    }
}
