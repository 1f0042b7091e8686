package uk.co.cydenex.mobile;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.cydenex.StandIn;

/** The command-line tools, each run as its user runs it: its own JVM, beside the stand-in. */
public class ToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void standIn() throws Exception {
		StandIn.start();
	}

	/** Runs a tool's main with the README's settings; returns what it printed, stderr last. */
	String run(String input, String mainClass, String... args) throws Exception {
		String cp = Stream.of(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
				.split(File.pathSeparator)).filter(e -> !e.contains("android-all")).collect(Collectors.joining(File.pathSeparator));
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Djdk.net.hosts.file=stubs/hosts", "-Djavax.net.ssl.trustStore=stubs/truststore.p12",
				"-Djavax.net.ssl.trustStorePassword=changeit", "-cp", cp, mainClass));
		Collections.addAll(cmd, args);
		File out = tmp.newFile(), err = tmp.newFile();
		Process p = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start();
		p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		p.waitFor();
		return Files.readString(out.toPath()) + Files.readString(err.toPath());
	}

	/** CmdLineTest: a script of commands, ending in a whole purchase that the billing stand-in declines, as a 4.20 price is expected to be. */
	@Test
	public void cmdLineTestRunsAScript() throws Exception {
		File script = tmp.newFile();
		Files.writeString(script.toPath(), "4\n6\n12\n\n19\ntester@sample.example\n1\n2099/01/01-00:00:00\n18\n22\n0\n");
		String out = run("", "uk.co.cydenex.mobile.util.jsonwebserviceclient.CmdLineTest", script.getPath());
		assertTrue(out, out.contains("110 - Sport\n\t111 - Football\n\t112 - Cycling\n100 - Cars & Motoring"));
		assertTrue(out, out.contains("user: tester@sample.example pw:**** - Mr Terry Tester"));
		assertTrue(out, out.contains("Password reminder sent: true"));
		assertTrue(out, out.contains("Total Magazines in Update/Snapshot: 0"));
		assertTrue(out, out.contains("| Magazine      : 22 \n| Starting Issue: Next Available \n| Quantity      : 1 \n| Total Price  : 4.20"));
		assertTrue(out, out.contains("| Expected Response : false \n| Actual Response   : false"));
		assertTrue(out, out.contains("| Purchase Test Passed: true"));
		assertTrue(out, out.contains("Payment not Authorised"));
	}

	/** CmdLineTest from the keyboard: the menu is prompted for and a command runs. */
	@Test
	public void cmdLineTestTakesKeyboardCommands() throws Exception {
		String out = run("3\n29\n", "uk.co.cydenex.mobile.util.jsonwebserviceclient.CmdLineTest");
		assertTrue(out, out.contains("19. RequestPassword"));
		assertTrue(out, out.contains("Single Issue Price: 4.2"));
	}

	/** DatabaseSnapshotExporter: a new SQLite catalogue from the stand-in; an existing file and no argument are refused. */
	@Test
	public void exporterWritesANewCatalogue() throws Exception {
		File db = new File(tmp.getRoot(), "catalog.db");
		String exporter = "uk.co.cydenex.mobile.dataexport.DatabaseSnapshotExporter";
		run("", exporter, db.getPath());
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
			ResultSet r = c.createStatement().executeQuery("SELECT _id, parent_id FROM CATEGORY ORDER BY feed_order");
			StringBuilder tree = new StringBuilder();
			while (r.next()) tree.append(r.getInt(1)).append(r.getObject(2) == null ? " " : "<" + r.getInt(2) + " ");
			assertEquals("110 111<110 112<110 100 101<100 102<100 118 119<118 120<118 ", tree.toString());
			r = c.createStatement().executeQuery("SELECT COUNT(*) FROM MAGAZINE");
			assertEquals(13, r.getInt(1));
			r = c.createStatement().executeQuery("SELECT cat_id FROM MAGCATS WHERE mag_id = 30 ORDER BY cat_id");
			assertTrue(r.next());
			assertEquals(100, r.getInt(1));
			r = c.createStatement().executeQuery("SELECT value FROM METADATA WHERE key = 'last_update_local'");
			assertEquals("0", r.getString(1));
		}
		long size = db.length();
		assertTrue(run("", exporter, db.getPath()).contains("Will not overwrite!"));
		assertEquals(size, db.length());
		assertEquals("Usage: DatabaseSnapshotExporter <New Filename>\n", run("", exporter));
	}

	/** DatasetExportTest: the magazines changed since a typed date, and their total, none for a later date. */
	@Test
	public void datasetExportTestListsChanges() throws Exception {
		String out = run("2009/01/01-00:00:00\n", "uk.co.cydenex.mobile.dataexport.DatasetExportTest");
		assertTrue(out, out.contains("Railway Modeller\t12\t[119,]\tLayouts, locomotives and scenery for model railways."));
		assertTrue(out, out.contains("Total magazines: 13"));
		out = run("2099/01/01-00:00:00\n", "uk.co.cydenex.mobile.dataexport.DatasetExportTest");
		assertTrue(out, out.contains("Total magazines: 0"));
	}

	/** Example: six raw replies from the development host, then the category tree. */
	@Test
	public void examplePrintsRepliesAndTree() throws Exception {
		String out = run("", "uk.co.cydenex.mobile.util.jsonwebserviceclient.Example");
		assertEquals(out, 6, out.split("Rest: <jsonobject>", -1).length - 1);
		assertTrue(out, out.contains("\"MagID\":29"));
		assertTrue(out, out.contains("118 - Hobbies & Home\n\t119 - Model Making\n\t120 - Gardening"));
	}

	/** Util: a service date gives its milliseconds; anything else throws JSONDataException. */
	@Test
	public void utilReadsServiceDates() throws Exception {
		assertEquals("1334187030133\n", run("/Date(1334187030133)/\n", "uk.co.cydenex.mobile.util.Util"));
		assertTrue(run("/Date(-5)/\n", "uk.co.cydenex.mobile.util.Util")
				.contains("JSONDataException: Date could not be parsed: /Date(-5)/"));
	}

	/** NonLinearListSequencer: every index of a random list, once each, walking outward. */
	@Test
	public void sequencerPrintsItsOrder() throws Exception {
		String out = run("", "uk.co.cydenex.mobile.util.NonLinearListSequencer");
		List<Integer> seen = Stream.of(out.trim().split("\n")).map(l -> Integer.parseInt(l.substring(4))).collect(Collectors.toList());
		List<Integer> sorted = new ArrayList<Integer>(seen);
		Collections.sort(sorted);
		for (int i = 0; i < sorted.size(); i++) assertEquals(i, (int) sorted.get(i));
	}
}
