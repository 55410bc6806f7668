/*
 * Tests mTools' static file helpers directly: getXMLVersion, isLoaded, DownloadFromURL, unzip and
 * DeleteRecursive. Files go in a fresh TemporaryFolder, and downloads come from a local
 * HttpServer. isLoaded reads under Global.LocalPath, so that test points it at the temporary
 * folder first.
 */
package com.sytario.net.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The file rules the screens rest on: version reading, the loaded check, downloads and unzipping.
 */
@RunWith(RobolectricTestRunner.class)
public class mToolsTest {

	/**
	 * JUnit gives each test a new empty folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(File f, String text) throws Exception {
		// Parent folders are made first so nested paths such as app01/lesson01/icon.png can be
		// written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void versionIsMinusOneWhenFileOrElementIsMissing() throws Exception {
		File dir = tmp.getRoot();
		// -1 covers both a file that cannot be read and a document without a version element.
		assertEquals(-1, mTools.getXMLVersion("file:" + dir + "/missing.xml"));
		File noVersion = write(new File(dir, "a.xml"), "<data><app id=\"1\"/></data>");
		assertEquals(-1, mTools.getXMLVersion("file:" + noVersion));
		File withVersion = write(new File(dir, "b.xml"), "<data>\n\t<version>3</version>\n</data>");
		assertEquals(3, mTools.getXMLVersion("file:" + withVersion));
		// The stream overload gives the same version, with whitespace around the element.
		assertEquals(3, mTools.getXMLVersion(Files.newInputStream(withVersion.toPath())));
	}

	@Test
	public void seriesIsLoadedOnlyWhenEveryListedLessonHasItsIcon() throws Exception {
		Global.LocalPath = tmp.getRoot().getAbsolutePath();
		// With no app01/listdata.xml the series is not loaded.
		assertFalse(mTools.isLoaded(1));
		File app = new File(Global.LocalPath, "app01");
		write(new File(app, "listdata.xml"), "<data><version>1</version>"
				+ "<lesson id=\"1\"><name>Cat</name></lesson><lesson id=\"2\"><name>Dog</name></lesson></data>");
		write(new File(app, "lesson01/icon.png"), "png");
		// Listing lessons 1 and 2 means both lesson01 and lesson02 need icon.png. One icon is not
		// enough.
		assertFalse(mTools.isLoaded(1));
		write(new File(app, "lesson02/icon.png"), "png");
		assertTrue(mTools.isLoaded(1));
	}

	@Test
	public void failedDownloadLeavesNoFileAndGoodOneIsSaved() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
			// Every answer carries the body "hello", even with a 404, so a saved file could only
			// come from a wrongly kept error body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok.png") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			File folder = new File(tmp.getRoot(), "app01/sub");
			mTools.DownloadFromURL(url + "/bg.png", folder.getPath(), "bg.png");
			// The target folder is made even when the download fails, but it stays empty.
			assertTrue(folder.isDirectory());
			assertEquals(0, folder.list().length);
			// Port 1 on loopback refuses the connection, and that failure also writes no file.
			mTools.DownloadFromURL("http://127.0.0.1:1/none.png", folder.getPath(), "none.png");
			assertEquals(0, folder.list().length);
			mTools.DownloadFromURL(url + "/ok.png", folder.getPath(), "ok.png");
			assertEquals("hello", new String(Files.readAllBytes(new File(folder, "ok.png").toPath()), StandardCharsets.UTF_8));
			assertEquals(1, folder.list().length);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void unzipUnpacksNestedFolders() throws Exception {
		File zip = new File(tmp.getRoot(), "lesson01.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			// The nested entry has no directory entries of its own, so unzip must create
			// inner/deeper itself.
			for (String name : new String[] { "icon.png", "step_00.png", "inner/deeper/step_01.png" }) {
				zos.putNextEntry(new ZipEntry(name));
				zos.write(name.getBytes(StandardCharsets.UTF_8));
				zos.closeEntry();
			}
		}
		File out = new File(tmp.getRoot(), "app01/lesson01");
		// The target path ends in "/" because entry names are appended to it.
		mTools.unzip(zip.getPath(), out.getPath() + "/");
		assertEquals("icon.png", new String(Files.readAllBytes(new File(out, "icon.png").toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(out, "step_00.png").isFile());
		assertEquals("inner/deeper/step_01.png",
				new String(Files.readAllBytes(new File(out, "inner/deeper/step_01.png").toPath()), StandardCharsets.UTF_8));

		// DeleteRecursive removes the folder together with its nested subfolders.
		mTools.DeleteRecursive(out);
		assertFalse(out.exists());
	}
}
