/*
 * Tests MainActivity's download handling against a local HttpServer reached under the site's host
 * name, and FileBrowser's navigation. The server answers each path with the bytes in files,
 * records each request's Cookie header and, when disposition is set, sends a Content-Disposition
 * with a chunked body. AsyncTasks run on the calling thread, so a download has finished when
 * idle(0) returns and its dialog can be read. The cases cover cookies, module folders, not
 * fetching twice, unquoted file names, exe refusal, Kindle files, zip extraction and FileBrowser.
 */
package com.mb.unofficialopenuniversity;

import static com.mb.unofficialopenuniversity.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Downloads served from this machine under the site's host name
 * (src/test/resources/hosts), the dialogs that open them, and FileBrowser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DownloadsTest {

	/**
	 * Response bodies by request path; each test puts the paths it expects to be fetched.
	 */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/**
	 * One entry a request in arrival order, null when no Cookie header came.
	 */
	private final List<String> cookies = new ArrayList<String>();
	private HttpServer server;
	private String site;
	private File downloads;
	/**
	 * Null means no Content-Disposition and a reply of declared length.
	 */
	private String disposition;

	@Before
	public void serve() throws IOException {
		// Port 0 lets the system pick a free port, read back when site is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			if (disposition != null) {
				exchange.getResponseHeaders().set("Content-Disposition", disposition);
			}
			// a named file is sent chunked, with no length
			exchange.sendResponseHeaders(200, disposition != null ? 0 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The site's host name is mapped to this machine by the test hosts file, so URLs look like
		// the site's but reach the local port.
		site = "http://msds.open.ac.uk:" + server.getAddress().getPort() + "/";
		downloads = new File(Environment.getExternalStorageDirectory(),
				"Download/Open University");
		// Runs each AsyncTask on the calling thread, so a download completes within the call that
		// starts it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Registers an empty ResolveInfo for ACTION_VIEW of that type, so a viewer lookup finds one.
	 */
	private static void installViewer(String mimeType) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType(mimeType),
						new ResolveInfo());
	}

	/**
	 * Takes the latest alert dialog and fails unless its title matches.
	 */
	private static AlertDialog dialog(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	/**
	 * Clicks the positive button, then runs the looper so work the click posts is done.
	 */
	private static void press(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void moduleFileIsFetchedWithCookiesOnceAndOpened() throws IOException {
		MainActivity main = start("Student", m250());
		CookieManager.getInstance().setCookie(site, "session=abc");
		files.put("/M250/notes.pdf", "first".getBytes());
		// A path under M250 saves into the module's folder "M250 - Object-oriented Java", and the
		// request carries the session cookie set in CookieManager.
		client(main).shouldOverrideUrlLoading(main.webview, site + "M250/notes.pdf");
		idle(0);
		File saved = new File(downloads, "M250 - Object-oriented Java/notes.pdf");
		assertEquals("first", read(saved));
		assertEquals("session=abc", cookies.get(0));

		installViewer("application/pdf");
		press(dialog("File Downloaded"));
		Intent view = next();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(saved), view.getData());
		assertEquals("application/pdf", view.getType());

		// A changed body on the server still leaves "first" in the file: an existing file is not
		// fetched again, though the Downloaded dialog shows anyway.
		files.put("/M250/notes.pdf", "second".getBytes());
		client(main).shouldOverrideUrlLoading(main.webview, site + "M250/notes.pdf");
		idle(0);
		assertEquals("first", read(saved));
		dialog("File Downloaded");
	}

	@Test
	public void fileNamedWithoutQuotesAndSentWithoutLengthIsSavedWhole() throws IOException {
		MainActivity main = start("Student");
		// The unquoted name report.pdf is taken from the header; a length of -1 and a chunked
		// reply still give the whole body.
		disposition = "attachment; filename=report.pdf";
		files.put("/files/get", "whole report".getBytes());
		web(main).getDownloadListener().onDownloadStart(site + "files/get", "",
				disposition, "application/pdf", -1);
		idle(0);
		assertEquals("whole report", read(new File(downloads, "report.pdf")));
		dialog("File Downloaded");
	}

	@Test
	public void exeIsRefused() {
		MainActivity main = start("Student");
		files.put("/files/setup.exe", "MZ".getBytes());
		web(main).getDownloadListener().onDownloadStart(site + "files/setup.exe", "",
				null, "application/octet-stream", 2);
		idle(0);
		// An .exe is refused with a toast and nothing is written to downloads.
		assertEquals("Error: This file has an 'exe' extension.Download from a Windows PC to open",
				toast());
		assertFalse(new File(downloads, "setup.exe").exists());
	}

	@Test
	public void kindleFileGoesToKindleAndOpensTheStoreWithoutTheApp() throws IOException {
		MainActivity main = start("Student", m250());
		files.put("/files/book.mobi", "mobi".getBytes());
		web(main).getDownloadListener().onDownloadStart(site + "files/book.mobi", "",
				null, "application/x-mobipocket-ebook", 4);
		idle(0);
		// A mobi file goes to Kindle/ at the storage root, not to downloads; opening it without
		// the Kindle app shows a toast and opens the store's page for the app.
		assertEquals("mobi", read(new File(Environment.getExternalStorageDirectory(),
				"Kindle/book.mobi")));
		press(dialog("Kindle file downloaded"));
		assertEquals("Kindle not installed", toast());
		assertEquals(Uri.parse("market://details?id=com.amazon.kindle"), next().getData());
	}

	@Test
	public void zipIsExtractedBesideItself() throws IOException {
		MainActivity main = start("Student");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		// A folder entry "sub/" and a file holding its own name, so pack.zip should extract to
		// pack/sub/b.txt.
		for (String entry : new String[] { "sub/", "sub/b.txt" }) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(entry.endsWith("/") ? new byte[0] : entry.getBytes());
		}
		out.close();
		files.put("/files/pack.zip", zip.toByteArray());
		client(main).shouldOverrideUrlLoading(main.webview, site + "files/pack.zip");
		idle(0);
		press(dialog("Zip File Downloaded"));
		assertEquals("sub/b.txt", read(new File(downloads, "pack/sub/b.txt")));

		// After extraction, the second dialog's positive button opens FileBrowser.
		press(dialog("Zip File Extracted"));
		assertEquals(FileBrowser.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void fileBrowserOpensFoldersAndFiles() throws IOException {
		File folder = new File(downloads, "M250 - Object-oriented Java");
		folder.mkdirs();
		OutputStream out = new FileOutputStream(new File(folder, "notes.pdf"));
		out.write("pdf".getBytes());
		out.close();
		// The folder already exists on disk, so the root lists one row, the folder with its
		// trailing slash.
		FileBrowser browser = start(FileBrowser.class, null);
		ListView list = browser.getListView();
		assertEquals("M250 - Object-oriented Java/", list.getAdapter().getItem(0));

		list.performItemClick(null, 0, 0);
		assertEquals("notes.pdf", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		// With no pdf viewer a toast names the extension; after installViewer the same click sends
		// ACTION_VIEW with the file's Uri.
		assertEquals("No application available to handle 'pdf' file type.\n"
				+ "A suitable application may be available from Google Play.", toast());
		installViewer("application/pdf");
		list.performItemClick(null, 0, 0);
		assertEquals(Uri.fromFile(new File(folder, "notes.pdf")), next().getData());

		// The first Back climbs from the module folder to the root; the second, at the root,
		// finishes the activity.
		browser.onBackPressed();
		assertEquals("M250 - Object-oriented Java/", list.getAdapter().getItem(0));
		browser.onBackPressed();
		assertTrue(browser.isFinishing());
	}
}
