/*
 * Tests the Webcrawler program against a local HTTP server that is started once for the class and
 * serves stubs/site plus an endless link chain. Most tests run the crawler as a separate JVM
 * inside a temporary folder, then read back its Words.txt and its combined console output once it
 * exits. Two tests call it in-process instead, with System.out swapped for a buffer that is
 * restored after each test.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class WebcrawlerTest {

	private static String site;
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private final PrintStream console = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@BeforeClass
	public static void serveSite() throws IOException {
		// Serves stubs/site, and under /chain/ an endless chain of pages with the same words.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A path under /chain/ gets a page linking to the same path plus "x", so /chain/0 leads to
		// /chain/0x, then /chain/0xx, without end; any other path is read from stubs/site, with
		// "/" mapped to index.html.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			Path file = Paths.get("stubs/site", path.equals("/") ? "index.html" : path);
			byte[] body = path.startsWith("/chain/") ? ("<a href=\"" + path + "x\">next page</a>").getBytes()
					: Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
			// An empty body, from a missing or an empty file, gets 404; length 0 selects chunked
			// mode, so the body can be written afterwards.
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, 0);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Port 0 above let the system pick a free port, read back here.
		site = "127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void restoreConsole() {
		System.setOut(console);
	}

	private Process start(String count, String startSite) throws IOException {
		// Runs the test's own java binary and classpath, passing the count and start site as the
		// crawler's two arguments.
		String[] command = {Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), "Webcrawler", count, startSite};
		return new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).redirectOutput(new File(folder.getRoot(), "output.txt")).start();
	}

	private String read(String file) throws IOException {
		return new String(Files.readAllBytes(new File(folder.getRoot(), file).toPath()), "UTF-8");
	}

	@Test
	public void oneArgumentPrintsUsage() throws IOException {
		// With one argument, the program must print usage and leave Words.txt in the working
		// directory untouched, checked here by its modification time.
		long written = new File("Words.txt").lastModified();
		System.setOut(new PrintStream(out));
		Webcrawler.main(new String[] {"1"});
		assertTrue(out.toString().contains("Enter two Args"));
		assertEquals(written, new File("Words.txt").lastModified());
	}

	@Test
	public void countModeCrawlsThatManyPages() throws Exception {
		Process crawler = start("2", site);
		assertEquals(0, crawler.waitFor());
		String output = read("output.txt");
		assertTrue(output, output.contains("Crawling 2 Websites:\n..\n3 Websites would have been in Queue\nFound 19 Words\n"
				+ "Sorting out Singletons\n4 Words left\nSorting Words\nPrinting Words\nFinished. Shuting down...\n"));
		assertEquals("APPLES\nDON\nPEARS\nÄPFEL\n", read("Words.txt"));
	}

	@Test
	public void crawlEndsWhenQueueRunsOut() throws Exception {
		Process crawler = start("10", site);
		assertEquals(0, crawler.waitFor());
		String output = read("output.txt");
		assertFalse(output, output.contains("Exception"));
		assertTrue(output, output.contains("0 Websites would have been in Queue"));
		assertEquals("APPLES\nDON\nEAT\nPEARS\nÄPFEL\n", read("Words.txt"));
	}

	@Test(timeout = 60000)
	public void infiniteModeReportsWhenStopped() throws Exception {
		Process crawler = start("i", site + "/chain/0");
		// Polls until the progress dots show the crawl has begun; the test timeout ends the wait
		// if they never appear.
		while (!read("output.txt").contains("..."))
			Thread.sleep(10);
		// Even when stopped, the process is expected to still report and write Words.txt, as the
		// asserts below require.
		crawler.destroy();
		crawler.waitFor();
		String output = read("output.txt");
		assertTrue(output, output.contains("Crawling infinite Websites:"));
		assertTrue(output, output.contains("Found 2 Words") && output.contains("2 Words left") && output.contains("Finished. Shuting down..."));
		assertEquals("NEXT\nPAGE\n", read("Words.txt"));
	}

	@Test
	public void wrongUrlIsReported() {
		System.setOut(new PrintStream(out));
		new Webcrawler("http://").nextWebsite();
		assertTrue(out.toString().contains("Wrong URL: http://"));
	}
}
