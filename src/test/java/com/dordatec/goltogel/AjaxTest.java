/*
 * Tests Ajax against a local HttpServer on a free port. The server records the body and "upload"
 * header of the latest request and answers according to the path. Each test posts through post(),
 * which idles the main looper so the callback can store its JSONArray in result. The checks cover
 * the multipart layout, how object and array replies reach the callback, error_request entries for
 * a 404 or a refused connection, and the loading view's visibility.
 */
package com.dordatec.goltogel;

import static com.dordatec.goltogel.StandIn.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AjaxTest {
    HttpServer server;
    String url;
    String body, fileHeader;
    JSONArray result;

    // records what Ajax sends; /missing answers 404, /array a JSON array, /empty an empty one, anything else a JSON object
    @Before
    public void setUp() throws Exception {
        // With a direct executor, the AsyncTask's background work runs inside execute() itself, so
        // only the main-looper delivery is left for idle() to run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the OS pick a free port, which is read back from getAddress() when url is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // body and fileHeader are overwritten on every request, so assertions always see the
            // latest call only.
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            fileHeader = exchange.getRequestHeaders().getFirst("upload");
            String path = exchange.getRequestURI().getPath();
            // "/missing" still gets the JSON object body, so any failure it causes comes from the
            // 404 status rather than from the content.
            byte[] reply = (path.equals("/array") ? "[{\"id\":1},{\"id\":2}]" : path.equals("/empty") ? "[]" : "{\"result\":1,\"msg\":\"\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * result keeps the previous response if the callback never fires, so each assertion relies on
     * the idle(100) delivering the new one.
     */
    void post(String target, JSONArray params) {
        new Ajax(target, "POST", params, response -> result = response).execute();
        idle(100);
    }

    @Test
    public void postsFieldsAndFilesAsMultipartAndWrapsAnObjectReply() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        Files.writeString(file.toPath(), "isi file");
        // A key ending in "___FILE___" is expected to become a file part named "upload" that
        // carries the file's contents, with the path also sent as an "upload" header.
        post(url + "getData.php", new JSONArray().put(new JSONObject().put("callback", "draw").put("upload___FILE___", file.getPath())));

        // Plain fields are expected with CRLF-separated headers and a text/plain UTF-8 type, and
        // the closing boundary of asterisks is checked on the next lines.
        assertTrue(body, body.contains("Content-Disposition: form-data; name=\"callback\";\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\ndraw\r\n"));
        assertTrue(body, body.contains("Content-Disposition: form-data; name=\"upload\"; filename=\"" + file.getPath() + "\"\r\n\r\nisi file\r\n"));
        assertTrue(body, body.endsWith("*****--\r\n"));
        assertEquals(file.getPath(), fileHeader);
        // An object reply such as {"result":1,"msg":""} is expected to arrive wrapped as a
        // one-element array.
        assertEquals(1, result.length());
        assertEquals(1, result.getJSONObject(0).getInt("result"));
    }

    @Test
    public void arrayReplyComesAsItIsAndFailuresAsError() throws Exception {
        post(url + "array", new JSONArray());
        assertEquals(2, result.getJSONObject(1).getInt("id"));

        post(url + "missing", new JSONArray());
        assertTrue(result.getJSONObject(0).has("error_request"));

        // freePort() closes its socket before returning, so nothing listens there and the
        // connection fails, yet the same error_request shape is expected as for the 404.
        post("http://127.0.0.1:" + StandIn.freePort() + "/getData.php", new JSONArray());
        assertTrue(result.getJSONObject(0).has("error_request"));
    }

    @Test
    public void loadingViewShowsWhileLoadingThenHidesOrSaysNoData() {
        LinearLayout view = new LinearLayout(RuntimeEnvironment.getApplication());
        ProgressBar progressBar = new ProgressBar(view.getContext());
        progressBar.setId(R.id.progressBar);
        TextView statusBar = new TextView(view.getContext());
        statusBar.setId(R.id.statusBar);
        view.addView(progressBar);
        view.addView(statusBar);
        view.setVisibility(View.GONE);

        // The extra view argument is expected to be made visible right in execute(), with its
        // status text hidden, before any reply arrives.
        new Ajax(url + "getData.php", "POST", new JSONArray(), response -> result = response, view).execute();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, statusBar.getVisibility());
        idle(100);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(1, result.length());

        // An empty array reply keeps the view visible but swaps the progress bar for the status
        // text.
        new Ajax(url + "empty", "POST", new JSONArray(), response -> result = response, view).execute();
        idle(100);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, progressBar.getVisibility());
        assertEquals("Tidak ada data", statusBar.getText().toString());
    }
}
