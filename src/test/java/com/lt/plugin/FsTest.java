/*
 * Tests the fs plug-in through Host against the app's files directory, under which relative paths
 * resolve, as read() and toAbsolute show. Each fs call answers, so every run returns at its reply.
 * A local HTTP server answers downloads: paths ending in .txt get the body "downloaded" and every
 * other path gets a 404. reply() runs a line and returns the last fs line printed, and read()
 * checks file contents outside the plug-in.
 */
package com.lt.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import example.Host;

@RunWith(RobolectricTestRunner.class)
public class FsTest {
    private Host host;
    private File files;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host("http://localhost/index.html");
        host.waitMillis = 10000; // every fs call replies, so settle ends at the reply
        files = RuntimeEnvironment.getApplication().getFilesDir();
        server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "downloaded".getBytes(StandardCharsets.UTF_8);
            // Anything not ending in .txt gets a 404 with no body (-1), which makes a download
            // fail.
            boolean found = exchange.getRequestURI().getPath().endsWith(".txt");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String reply(String line) throws Exception {
        host.run(line);
        // Returns the newest fs reply; it throws NoSuchElementException if none has been printed
        // yet.
        return host.printed.stream().filter(l -> l.startsWith("fs.")).reduce((a, b) -> b).get();
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(files, path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void writeAppendAndReadTextAndBinary() throws Exception {
        assertEquals("fs.writeText -> 0 ", reply("fs writeText {\"s\": \"d/e/t.txt\", \"a\": \"a\\r\\nb\"}"));
        assertEquals("fs.appendText -> 0 ", reply("fs appendText {\"s\": \"d/e/t.txt\", \"a\": \"c\"}"));
        // readText ends each line with "\n": the written CRLF comes back as one newline, "c" joins
        // the second line, and a final newline is added.
        assertEquals("fs.readText -> 0 a\nbc\n", reply("fs readText {\"s\": \"d/e/t.txt\"}"));
        assertEquals("fs.writeBinary -> 0 ", reply("fs writeBinary {\"s\": \"b/x.bin\", \"a\": \"AAEC\"}"));
        assertEquals("fs.appendBinary -> 0 ", reply("fs appendBinary {\"s\": \"b/x.bin\", \"a\": \"/w==\"}"));
        // "AAEC" has no padding, so it stands for whole 3-byte groups, and the appended bytes
        // follow them. Reading the whole file therefore gives the two base-64 texts joined, plus a
        // newline.
        assertEquals("fs.readBinary -> 0 AAEC/w==\n", reply("fs readBinary {\"s\": \"b/x.bin\"}"));
    }

    @Test
    public void readsAppAssets() throws Exception {
        // A path starting with /android_asset/ reads the packaged assets, not the files directory.
        String text = reply("fs readText {\"s\": \"/android_asset/agreement.html\"}");
        assertTrue(text, text.startsWith("fs.readText -> 0 <!DOCTYPE html>\n"));
        assertTrue(reply("fs readBinary {\"s\": \"/android_asset/privacy.html\"}").startsWith("fs.readBinary -> 0 PCFET0NUWVBFIGh0bWw+"));
    }

    @Test
    public void fileActions() throws Exception {
        reply("fs writeText {\"s\": \"src.txt\", \"a\": \"hello\"}");
        assertEquals("fs.copy -> 0 ", reply("fs copy {\"s\": \"src.txt\", \"d\": \"dir/copy.txt\"}"));
        assertEquals("hello", read("dir/copy.txt"));
        // exist answers only through its code, 0 when found and 1 when not; its data is the text
        // "null".
        assertEquals("fs.exist -> 0 null", reply("fs exist {\"s\": \"dir/copy.txt\"}"));
        assertEquals("fs.size -> 0 5", reply("fs size {\"s\": \"dir/copy.txt\"}"));
        // A missing file reports size 0, not an error.
        assertEquals("fs.size -> 0 0", reply("fs size {\"s\": \"nothing.txt\"}"));
        assertEquals("fs.mkdir -> 0 null", reply("fs mkdir {\"s\": \"dir/sub\"}"));
        // Making a folder that already exists answers code 1.
        assertEquals("fs.mkdir -> 1 null", reply("fs mkdir {\"s\": \"dir/sub\"}"));
        // list gives paths from the files root, prefix included. On a file it lists just that
        // file, and on a missing path it gives an empty array.
        assertEquals("fs.list -> 0 [\"dir/copy.txt\",\"dir/sub\"]", reply("fs list {\"s\": \"dir\"}"));
        assertEquals("fs.list -> 0 [\"src.txt\"]", reply("fs list {\"s\": \"src.txt\"}"));
        assertEquals("fs.list -> 0 []", reply("fs list {\"s\": \"none\"}"));
        assertEquals("fs.toAbsolute -> 0 " + new File(files, "src.txt"), reply("fs toAbsolute {\"s\": \"src.txt\"}"));
        assertEquals("fs.toUri -> 0 " + Uri.fromFile(new File(files, "src.txt")), reply("fs toUri {\"s\": \"src.txt\"}"));
        // Delete removes the folder with its contents; deleting it again still answers 0.
        assertEquals("fs.delete -> 0 ", reply("fs delete {\"s\": \"dir\"}"));
        assertFalse(new File(files, "dir").exists());
        assertEquals("fs.exist -> 1 null", reply("fs exist {\"s\": \"dir\"}"));
        assertEquals("fs.delete -> 0 ", reply("fs delete {\"s\": \"dir\"}"));
    }

    @Test
    public void hashes() throws Exception {
        reply("fs writeText {\"s\": \"h.txt\", \"a\": \"abc\"}");
        // The expected values are the lowercase hex digests of "abc" written above.
        assertEquals("fs.md5 -> 0 900150983cd24fb0d6963f7d28e17f72", reply("fs md5 {\"s\": \"h.txt\"}"));
        assertEquals("fs.sha1 -> 0 a9993e364706816aba3e25717850c26c9cd0d89d", reply("fs sha1 {\"s\": \"h.txt\"}"));
        assertEquals("fs.sha256 -> 0 ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", reply("fs sha256 {\"s\": \"h.txt\"}"));
    }

    @Test
    public void errorsAreAnsweredWithTheirMessages() throws Exception {
        reply("fs writeText {\"s\": \"e.txt\", \"a\": \"\"}");
        reply("fs writeText {\"s\": \"f.txt\", \"a\": \"f\"}");
        // An empty path and one climbing out with ".." both give "invalid path". list wraps that
        // message in a JSON object under msg.
        assertEquals("fs.readText -> 1 invalid path", reply("fs readText {\"s\": \"\"}"));
        assertEquals("fs.exist -> 1 invalid path", reply("fs exist {\"s\": \"../outside\"}"));
        assertEquals("fs.list -> 1 {\"msg\":\"invalid path\"}", reply("fs list {\"s\": \"\"}"));
        assertEquals("fs.readText -> 1 file not exist", reply("fs readText {\"s\": \"no.txt\"}"));
        assertEquals("fs.readBinary -> 1 file not exist", reply("fs readBinary {\"s\": \"/android_asset/no.txt\"}"));
        assertEquals("fs.md5 -> 1 file not exist", reply("fs md5 {\"s\": \"no.txt\"}"));
        // An empty file is refused for hashing with its own message.
        assertEquals("fs.sha1 -> 1 file is empty", reply("fs sha1 {\"s\": \"e.txt\"}"));
        assertEquals("fs.copy -> 1 source file not exist", reply("fs copy {\"s\": \"no.txt\", \"d\": \"x.txt\"}"));
        // copy never overwrites: f.txt keeps its "f".
        assertEquals("fs.copy -> 1 destination file is exist", reply("fs copy {\"s\": \"e.txt\", \"d\": \"f.txt\"}"));
        assertEquals("f", read("f.txt"));
        assertEquals("fs.open -> 1 file not exist", reply("fs open {\"s\": \"no.txt\"}"));
        // A single base-64 character cannot encode a byte, so the data is rejected.
        assertEquals("fs.writeBinary -> 1 bad base-64", reply("fs writeBinary {\"s\": \"x.bin\", \"a\": \"A\"}"));
        assertEquals("fs.download -> 1 missing url", reply("fs download {\"path\": \"x.txt\"}"));
        assertEquals("fs.download -> 1 must be a http or https url", reply("fs download {\"url\": \"ftp://127.0.0.1/x\", \"path\": \"x.txt\"}"));
        reply("fs mkdir {\"s\": \"folder\"}");
        // A download whose path names an existing folder is refused before anything is fetched.
        assertEquals("fs.download -> 1 path is a directory and exist", reply("fs download {\"url\": \"http://127.0.0.1/x\", \"path\": \"folder\"}"));
    }

    @Test
    public void openAndShareStartActivitiesWithAContentUri() throws Exception {
        reply("fs writeText {\"s\": \"doc.pdf\", \"a\": \"%PDF\"}");
        reply("fs writeText {\"s\": \"notes.qqq\", \"a\": \"n\"}");
        assertEquals("fs.open -> 0 ", reply("fs open {\"s\": \"doc.pdf\"}"));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Files are shared as content URIs from the FileProvider, with the files directory under
        // the "files" root.
        assertEquals("content://com.lt.plugin.fileprovider/files/doc.pdf", view.getData().toString());
        assertEquals("application/pdf", view.getType());
        // The flags are exactly these two: a new task, plus read access to the URI for the app
        // that opens it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
        host.run("fs open {\"s\": \"notes.qqq\"}");
        // An unknown extension falls back to text/plain.
        assertEquals("text/plain", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getType());

        assertEquals("fs.share -> 0 ", reply("fs share {\"s\": \"doc.pdf\"}"));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share to", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals("content://com.lt.plugin.fileprovider/files/doc.pdf", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void unzipExtractsAndChecksPasswordsAndEntries() throws Exception {
        // The zip holds a folder entry and a file two folders deep, so extraction must create the
        // parent folders.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(files, "plain.zip")))) {
            zip.putNextEntry(new ZipEntry("folder/"));
            zip.putNextEntry(new ZipEntry("folder/deep/a.txt"));
            zip.write("A".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("fs.unzip -> 0 ", reply("fs unzip {\"s\": \"plain.zip\", \"d\": \"out\"}"));
        assertEquals("A", read("out/folder/deep/a.txt"));
        int before = host.printed.size();
        assertEquals("fs.unzip -> 1 missing destination directory", reply("fs unzip {\"s\": \"plain.zip\", \"d\": \"../x\"}"));
        // The failed unzip printed just its reply and nothing else.
        assertEquals(before + 1, host.printed.size());
        // A destination that is an existing file is refused.
        assertEquals("fs.unzip -> 1 destination file is exist", reply("fs unzip {\"s\": \"plain.zip\", \"d\": \"out/folder/deep/a.txt\"}"));

        // The entry is AES-encrypted with zip4j: no pwd gives "missing password", a wrong one
        // gives code 1, and "pw" extracts it.
        ZipParameters secret = new ZipParameters();
        secret.setEncryptFiles(true);
        secret.setEncryptionMethod(EncryptionMethod.AES);
        secret.setFileNameInZip("s.txt");
        try (ZipFile zip = new ZipFile(new File(files, "secret.zip"), "pw".toCharArray())) {
            zip.addStream(new java.io.ByteArrayInputStream("S".getBytes(StandardCharsets.UTF_8)), secret);
        }
        assertEquals("fs.unzip -> 1 missing password", reply("fs unzip {\"s\": \"secret.zip\", \"d\": \"sec\"}"));
        assertTrue(reply("fs unzip {\"s\": \"secret.zip\", \"d\": \"sec\", \"pwd\": \"bad\"}").startsWith("fs.unzip -> 1 "));
        assertEquals("fs.unzip -> 0 ", reply("fs unzip {\"s\": \"secret.zip\", \"d\": \"sec\", \"pwd\": \"pw\"}"));
        assertEquals("S", read("sec/s.txt"));

        // An entry named "../evil.txt" would land outside the destination. It is refused, and
        // nothing is written next to the files folder.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(files, "evil.zip")))) {
            zip.putNextEntry(new ZipEntry("../evil.txt"));
            zip.write("E".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("fs.unzip -> 1 invalid zip entry: ../evil.txt", reply("fs unzip {\"s\": \"evil.zip\", \"d\": \"ev\"}"));
        assertFalse(new File(files, "evil.txt").exists());
    }

    @Test
    public void downloadFetchesTheFileAndOpensIt() throws Exception {
        // Registers StatFs figures for the files directory, 1000 blocks in each count, so space
        // queries on it return these numbers.
        ShadowStatFs.registerStats(files, 1000, 1000, 1000);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The reply comes only once the file is complete, after the notification permission was
        // asked and granted.
        assertEquals("fs.download -> 0 ", reply("fs download {\"url\": \"" + base + "a.txt\", \"path\": \"dl/a.txt\", \"autoOpen\": true}"));
        assertTrue(host.printed.contains("permission android.permission.POST_NOTIFICATIONS granted"));
        assertEquals("downloaded", read("dl/a.txt"));
        // The autoOpen view starts in a later main-looper task, so the looper is idled before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("content://com.lt.plugin.fileprovider/files/dl/a.txt", open.getData().toString());
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The finish notification shows the file name as its title.
        Notification done = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("a.txt", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Download finished", done.extras.getString(Notification.EXTRA_TEXT));
        String missing = reply("fs download {\"url\": \"" + base + "missing.bin\", \"path\": \"dl/missing.bin\"}");
        // The 404 from the server ends the task with ERROR, which starts the failure reply.
        assertTrue(missing, missing.startsWith("fs.download -> 1 ERROR"));
    }
}
