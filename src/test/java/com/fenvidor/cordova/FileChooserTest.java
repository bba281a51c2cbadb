/*
 * Runs the FileChooser plugin under Robolectric through CordovaApp and checks what each call
 * answers. Two content providers serve the calls: Docs answers every query with one row named
 * report.pdf and opens the static doc file for any URI, while Media keeps its images in an
 * in-memory table. Permission requests are answered by hand through the activity result. The last
 * test uses a named pipe to keep one read waiting while a later call finishes.
 */
package com.fenvidor.cordova;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.samsung.plus.mobile.CordovaApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    /**
     * The two storage permissions that the tests grant and list in their permission answers.
     */
    static final String[] PERMS = { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE" };
    /**
     * Static so that the provider, which Robolectric creates, can reach the file a test writes.
     */
    static File doc;

    /** A document provider: one PDF named report.pdf. */
    public static class Docs extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Ignores the URI and the selection, so every URI under this authority reports the same
         * name.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
            c.addRow(new Object[] { "report.pdf" });
            return c;
        }
        public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(doc, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** MediaStore's images on a table; queries go through ContentProvider's own query-args handling. */
    public static class Media extends Docs {
        static SQLiteDatabase db;
        public boolean onCreate() {
            // create(null) makes an in-memory database, so each provider creation starts with an
            // empty table.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table images (_id integer primary key, _data text)");
            return true;
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Passes the projection, selection and sort order through, so the ordering the plugin
            // asks for decides which row comes first.
            return db.query("images", p, s, a, null, null, o);
        }
    }

    static void grant() {
        // Granting through the application's shadow makes later permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
    }

    /** Answers the pending permission request the way the system does, through the activity result. */
    static void answer(CordovaApp app, int... grants) {
        // The pending request is the next activity started for a result. The reply lists PERMS
        // with the given grant codes in the same order, where 0 means granted and -1 means denied.
        IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants));
    }

    /** A call answered from a background thread: the answer comes with exec or later. */
    static String call(CordovaApp app, String action, String callbackId, String args) throws Exception {
        String answer = app.exec("FileChooser", action, callbackId, args);
        // A null answer means the plugin replies asynchronously, so the helper waits for the
        // queued messages.
        return answer != null ? answer : app.awaitMessages();
    }

    @Test
    public void openCopiesTheChosenDocument() throws Exception {
        doc = File.createTempFile("doc", ".bin");
        Files.write(doc.toPath(), "%PDF-1.4".getBytes());
        Robolectric.buildContentProvider(Docs.class).create("docs");
        grant();
        CordovaApp app = new CordovaApp();
        app.exec("FileChooser", "open", "cb1", "[{\"mime_type\":\"application/pdf\"}]");
        IntentForResult chooser = shadowOf(app.activity).getNextStartedActivityForResult();
        // The chooser wraps the actual pick intent in EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " application/pdf", pick.getAction() + " " + pick.getType());

        shadowOf(app.activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/7")));
        String result = app.awaitMessages();
        // The message starts with a header, so the JSON is read from the first brace onward.
        JSONObject file = new JSONObject(result.substring(result.indexOf('{')));
        // The size 8 is the length of the eight bytes written into doc.
        assertEquals("report.pdf application/pdf 8", file.getString("name") + " " + file.getString("type") + " " + file.getLong("size"));
        // The returned path must hold a byte-for-byte copy of the chosen document.
        assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(new File(file.getString("path")).toPath()));
    }

    @Test
    public void getArrayBufferRejectsMissingFileAndPath() throws Exception {
        grant();
        CordovaApp app = new CordovaApp();
        // A path that does not exist, and an argument object without file_path, each fail directly
        // in exec's answer.
        assertTrue(app.exec("FileChooser", "getArrayBuffer", "cb1", "[{\"file_path\":\"/no/such.pdf\"}]").endsWith("F09 cb1 sFile not available"));
        assertTrue(app.exec("FileChooser", "getArrayBuffer", "cb2", "[{}]").endsWith("F09 cb2 snot valid file path"));
    }

    @Test
    public void getLatestPicAnswersTheNewestImage() throws Exception {
        Robolectric.buildContentProvider(Media.class).create("media");
        grant();
        CordovaApp app = new CordovaApp();
        // With an empty table the call fails with No records available.
        assertEquals("29 F09 cb1 sNo records available", call(app, "getLatestPic", "cb1", "[]"));

        // Id 5 is inserted before id 2; the expected answer names new.png and takes its name and
        // type from its path.
        Media.db.execSQL("insert into images values (5, '/pics/new.png'), (2, '/pics/old.jpg')");
        assertTrue(call(app, "getLatestPic", "cb2", "[]").contains("\"path\":\"\\/pics\\/new.png\",\"name\":\"new.png\",\"type\":\"image\\/png\""));
    }

    @Test
    public void deniedPermissionFailsAndGrantedOneReplays() throws Exception {
        File file = File.createTempFile("buf", ".dat");
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        CordovaApp app = new CordovaApp();
        app.exec("FileChooser", "getArrayBuffer", "cb1", "[{\"file_path\":\"" + file + "\"}]");
        // Denying the second permission (-1) makes the first call fail.
        answer(app, 0, -1);
        assertEquals("11 F09 cb1 n20", app.messages());

        app.exec("FileChooser", "getArrayBuffer", "cb2", "[{\"file_path\":\"" + file + "\"}]");
        // Without permission the second call is held and answers nothing yet.
        assertEquals("", app.messages());
        grant();
        // Once both permissions are granted, the held call replays and answers with the file's
        // three bytes.
        answer(app, 0, 0);
        assertEquals("13 S01 cb2 AAQID", app.awaitMessages());
    }

    @Test
    public void aSlowReadAnswersItsOwnCallAfterALaterCall() throws Exception {
        grant();
        CordovaApp app = new CordovaApp();
        File file = File.createTempFile("buf", ".dat");
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        // A pipe: the first read waits until the writer sends its bytes.
        File pipe = new File(Files.createTempDirectory("pipe").toFile(), "slow");
        // mkfifo must exit with 0, so this test needs a system that has that command.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        CountDownLatch send = new CountDownLatch(1);
        Thread writer = new Thread(() -> {
            // Opening the pipe for writing blocks until the plugin opens it for reading, and the
            // bytes are written only after the latch is released.
            try (OutputStream out = new FileOutputStream(pipe)) {
                send.await();
                out.write(new byte[] { 4, 5 });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        writer.start();
        app.exec("FileChooser", "getArrayBuffer", "cb1", "[{\"file_path\":\"" + pipe + "\"}]");
        // cb2 gets its answer while cb1 is still blocked on the pipe, so the second read does not
        // wait for the first.
        assertEquals("13 S01 cb2 AAQID", call(app, "getArrayBuffer", "cb2", "[{\"file_path\":\"" + file + "\"}]"));
        send.countDown();
        writer.join();
        // After the writer sends its two bytes, cb1 gets its own answer.
        assertEquals("13 S01 cb1 ABAU=", app.awaitMessages());
    }
}
