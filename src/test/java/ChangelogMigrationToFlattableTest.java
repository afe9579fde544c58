/*
 * Runs ChangelogMigrationToFlattable_mxJPO against a JSON database built from short string
 * fragments, then reads back the CSV files it writes into a temporary folder. database() expands
 * the fragments into a database file and opens a Context on it. run() appends the -output prefix
 * and calls mxMain. lines() reads one numbered master or detail file. The tests cover the columns
 * of both files, the window set by -after and -before, the abort on an unusable output path,
 * escaping, and rotation to a new file after 20000 rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import matrix.db.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChangelogMigrationToFlattableTest {
	/**
	 * Members shared by every transaction history record object; each test adds its own dates and
	 * attributes after the trailing comma.
	 */
	private static final String TR = "'type':'VPLMtyp/TransactionHistoryRecord','owner':'creator','vault':'vplm',";
	/**
	 * User fact members with fixed origination and modification times, which the expected master
	 * rows echo back.
	 */
	private static final String UF = "'type':'VPLMtyp/UserFact','originated':'2026-03-01T08:00:00','modified':'2026-03-01T08:30:00',";
	/**
	 * Event relationship members; every event gets the same modification time, and it appears both
	 * in the fourth column and in the last column of its detail row.
	 */
	private static final String EV = "'type':'VPLMrel/ObjectHistoryRecord','modified':'2026-03-02T10:00:00',";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Opens a Context on a database of these objects and relationships: JSON members written with ' for ",
	 * and THR/, OHR/, UF/ for the attribute prefixes of transactions, events and user facts.
	 */
	private Context database(CharSequence objects, CharSequence relationships) throws Exception {
		File file = tmp.newFile();
		// Quotes are swapped only after the fragments are joined. A value that needs a real double
		// quote therefore carries a JSON-escaped \" instead, as in the mapped type
		// RelationClass/\"VPMInstance\", which is unaffected by the replacement.
		Files.writeString(file.toPath(), ("{'vaults':['vplm'],'relationshipMappedTypes':['RelationClass/\\\"VPMInstance\\\"','VPMInstance'],"
				+ "'objects':{" + objects + "},'relationships':{" + relationships + "}}").replace('\'', '"')
				.replace("THR/", "VPLMatt/TransactionHistoryRecord/").replace("OHR/", "VPLMatt/ObjectHistoryRecord/").replace("UF/", "VPLMatt/UserFact/"));
		return new Context(file.getPath());
	}

	/** Runs the program with -output PREFIX in the temporary folder and these arguments. */
	private void run(Context context, String... args) throws Exception {
		// Copies the caller's arguments and puts -output PREFIX last, so tests never pass it
		// themselves. lines() relies on the same prefix "out" in the temporary root.
		String[] all = Arrays.copyOf(args, args.length + 2);
		all[args.length] = "-output";
		all[args.length + 1] = new File(tmp.getRoot(), "out").getPath();
		new ChangelogMigrationToFlattable_mxJPO().mxMain(context, all);
	}

	/** The lines of PREFIX-KIND-N.csv. */
	private List<String> lines(String kind, int number) throws Exception {
		// Names follow PREFIX-KIND-N.csv with N from 1, for example out-master-1.csv. A file that
		// was never written makes readAllLines throw, failing the test.
		return Files.readAllLines(new File(tmp.getRoot(), "out-" + kind + "-" + number + ".csv").toPath());
	}

	@Test
	public void exportWritesMasterAndDetailFiles() throws Exception {
		// There is one user fact UF1 and one transaction T1 with tenant T7. E1 goes from UF1 to
		// T1, and E2 goes from T1 to itself with a target physical id.
		run(database("'T1':{" + TR + "'physicalid':'PT1','tenant':'T7','originated':'2026-03-02T09:00:00','modified':'2026-03-02T09:30:00',"
				+ "'attributes':{'THR/ACTIONPHYSICALID':'A1','THR/V_USER':'jdoe'}},"
				+ "'UF1':{" + UF + "'attributes':{'UF/UserFactName':'Create','UF/Order':'1','UF/Status':'2','UF/UserData':'part'}}",
				"'E1':{" + EV + "'from':'UF1','to':'T1','attributes':{'OHR/V_DataAsStream':'Operation=Create'}},"
				+ "'E2':{" + EV + "'from':'T1','to':'T1','attributes':{'OHR/TARGETPHYSICALID':'P1','OHR/V_DataAsStream':'Operation=Modify'}}"));

		// The user fact row carries its name, user data, order and status. The transaction, which
		// has an action id, gets a row under its physicalid PT1 named LogUnderAction with empty
		// data and zeros; compare LogWithoutAction in the window test, where no action id is set.
		assertEquals(Arrays.asList(
				"UF1,T7,2026-03-01T08:00:00,2026-03-01T08:30:00,Create,part,1,2",
				"PT1,T7,2026-03-02T09:00:00,2026-03-02T09:30:00,LogUnderAction,,0,0"), lines("master", 1));
		// Each detail row starts with the event id, its master id (UF1 for E1, PT1 for E2), the
		// tenant and the modification time. A1 and the user come from the transaction, P1 is E2's
		// target, and the operation comes from V_DataAsStream; {} holds the other stream keys,
		// here none.
		assertEquals(Arrays.asList(
				"E1,UF1,T7,2026-03-02T10:00:00,,A1,,,,1,,,,,1,,,,,1,,,,,,0,,,,1,Create,{},jdoe,,,,2026-03-02T10:00:00",
				"E2,PT1,T7,2026-03-02T10:00:00,,A1,,,,1,P1,,,,1,,,,,1,,,,,,0,,,,1,Modify,{},jdoe,,,,2026-03-02T10:00:00"), lines("detail", 1));
	}

	@Test
	public void windowKeepsTransactionsModifiedInItOldestOriginationFirst() throws Exception {
		StringBuilder objects = new StringBuilder(), events = new StringBuilder();
		// The window's lower bound equals T0's modification time and its upper bound equals T2's.
		// T1 falls inside, and T3 is modified after the window.
		String[][] transactions = { // id, originated, modified
				{"T0", "2026-03-01T00:00:00", "2026-03-02T00:00:00"}, {"T1", "2026-03-03T11:00:00", "2026-03-03T12:00:00"},
				{"T2", "2026-03-01T00:00:00", "2026-03-04T00:00:00"}, {"T3", "2026-03-01T00:00:00", "2026-03-05T00:00:00"}};
		for (String[] t : transactions) {
			objects.append(",'" + t[0] + "':{" + TR + "'originated':'" + t[1] + "','modified':'" + t[2] + "'}");
			events.append(",'E" + t[0] + "':{" + EV + "'from':'" + t[0] + "','to':'" + t[0] + "','attributes':{'OHR/V_DataAsStream':'Operation=Modify'}}");
		}
		// -after is passed quoted and -before with a space instead of T, so both date spellings
		// are checked. T0, exactly on the lower bound, is expected to be dropped, while T2, on the
		// upper bound, is kept.
		run(database(objects.substring(1), events.substring(1)), "-after", "\"2026-03-02T00:00:00\"", "-before", "2026-03-04 00:00:00");

		// Rows are ordered by origination, oldest first: T2 precedes T1 even though T1 was
		// modified later. With no tenant on these objects, the tenant column shows 1.
		assertEquals(Arrays.asList(
				"T2,1,2026-03-01T00:00:00,2026-03-04T00:00:00,LogWithoutAction,,0,0",
				"T1,1,2026-03-03T11:00:00,2026-03-03T12:00:00,LogWithoutAction,,0,0"), lines("master", 1));
		// Each kept transaction has exactly one event, so two detail rows are expected.
		assertEquals(2, lines("detail", 1).size());
	}

	@Test
	public void outputInMissingFolderAbortsWithFileNotFound() throws Exception {
		Context context = database("'T1':{" + TR + "'originated':'2026-03-02T09:00:00','modified':'2026-03-02T09:30:00'}",
				"'E1':{" + EV + "'from':'T1','to':'T1','attributes':{'OHR/V_DataAsStream':'Operation=Create'}}");
		PrintStream out = System.out;
		// Standard output is captured to check the printed message and is restored in finally, so
		// later tests print normally.
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// The prefix points into a folder that does not exist, so opening the first output
			// file fails.
			new ChangelogMigrationToFlattable_mxJPO().mxMain(context, new String[] {"-output", tmp.getRoot() + "/missing/out"});
			fail("no FileNotFoundException");
		} catch (FileNotFoundException e) {
			assertTrue(printed.toString().contains("Issue with output file (is a directory rather than a regular file"));
			// The Context stub throws if a transaction is still active, so this call passing shows
			// the program ended its transaction before the exception came out.
			context.start(false); // the program aborted its transaction
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void masterRowsOncePerUserFactAndNoneForTransactionsWithoutEvents() throws Exception {
		// T3 has no event, and T1 and T2 are reached only from UF1. No transaction is expected to
		// get a master row, the user fact linked twice is expected once, and both events still go
		// to detail.
		run(database("'T1':{" + TR + "'originated':'2026-03-02T09:00:00','modified':'2026-03-02T09:30:00'},"
				+ "'T2':{" + TR + "'originated':'2026-03-03T09:00:00','modified':'2026-03-03T09:30:00'},"
				+ "'T3':{" + TR + "'originated':'2026-03-04T09:00:00','modified':'2026-03-04T09:30:00'},"
				+ "'UF1':{" + UF + "'attributes':{'UF/UserFactName':'Edit'}}",
				"'E1':{" + EV + "'from':'UF1','to':'T1','attributes':{'OHR/V_DataAsStream':'Operation=Create'}},"
				+ "'E2':{" + EV + "'from':'UF1','to':'T2','attributes':{'OHR/V_DataAsStream':'Operation=Modify'}}"));

		// Order and status are unset on this user fact, which leaves their columns empty instead
		// of the 0,0 of transaction rows.
		assertEquals(Arrays.asList("UF1,1,2026-03-01T08:00:00,2026-03-01T08:30:00,Edit,,,"), lines("master", 1));
		assertEquals(Arrays.asList("E1", "E2"), lines("detail", 1).stream().map(line -> line.split(",")[0]).collect(Collectors.toList()));
	}

	@Test
	public void escapingTypeNamesKindsAndComposedOf() throws Exception {
		// The tenant is present but empty and still shows as 1. The comment and user data mix
		// commas, backslashes and line breaks: in the file a comma gets a backslash before it and
		// a backslash is doubled.
		run(database("'T1':{" + TR + "'tenant':'','originated':'2026-03-02T09:00:00','modified':'2026-03-02T09:30:00',"
				+ "'attributes':{'THR/ACTIONTYPE':'RelationClass/\\\"VPMInstance\\\"','THR/COMMENT':'a,b\\\\c\\nd'}},"
				+ "'UF1':{" + UF + "'attributes':{'UF/UserFactName':'Insert','UF/UserData':'x,y\\\\z\\nw'}}",
				"'E1':{" + EV + "'from':'UF1','to':'T1','attributes':{'OHR/TARGETTYPE':'Class/\\\"VPMReference\\\"',"
				+ "'OHR/OWNERTYPE':'VPLMtyp/PLMCoreInstance','OHR/DerivedFromTYPE':'Part',"
				+ "'OHR/V_DataAsStream':'Operation=Insert\\nCompInstanceOf=VPMInstance|I1|L1|M1\\nV_Name=Bolt, M6 \\\\\\\\ 1 \u00e9\u4e2d'}}"));

		// a line break in user data or comment is escaped too, so the file holds it after a backslash
		assertEquals(Arrays.asList("UF1,1,2026-03-01T08:00:00,2026-03-01T08:30:00,Insert,x\\,y\\\\z\\", "w,,"), lines("master", 1));
		// Types appear bare, without prefix or quotes, each followed by 2 where IPLMDicoServices
		// lists the type as mapped on a relationship (VPMInstance) and 1 otherwise. The
		// composed-of PLMID is split into I1, L1, M1 and then its type. V_Name goes into the JSON
		// column: its comma is escaped, the single backslash read from the stream shows as four,
		// and non-ASCII characters pass unchanged.
		assertEquals(Arrays.asList("E1,UF1,1,2026-03-02T10:00:00,,,,,VPMInstance,2,,,,VPMReference,1,,,,PLMCoreInstance,1,,I1,L1,M1,VPMInstance,2,"
				+ ",,Part,1,Insert,{\"V_Name\":\"Bolt\\, M6 \\\\\\\\ 1 \u00e9\u4e2d\"},,,,a\\,b\\\\c\\", "d,2026-03-02T10:00:00"), lines("detail", 1));
	}

	@Test
	public void filesRotateAfter20000Rows() throws Exception {
		StringBuilder objects = new StringBuilder("'T1':{" + TR + "'originated':'2026-03-02T09:00:00','modified':'2026-03-02T09:30:00'}");
		StringBuilder events = new StringBuilder();
		// Builds 20001 user facts U0 to U20000, each the source of one event to T1, which is one
		// row more than a file holds.
		for (int i = 0; i <= 20000; i++) {
			objects.append(",'U" + i + "':{" + UF + "'attributes':{}}");
			events.append(i == 0 ? "" : ",").append("'E" + i + "':{" + EV + "'from':'U" + i + "','to':'T1','attributes':{'OHR/V_DataAsStream':'Operation=Create'}}");
		}
		run(database(objects, events));

		// Rows 1 to 20000 fill file 1 and row 20001 opens file 2, for master and detail alike.
		// E20000 is the detail row that overflows.
		assertEquals(20000, lines("master", 1).size());
		assertEquals(1, lines("master", 2).size());
		assertEquals(20000, lines("detail", 1).size());
		assertEquals(Arrays.asList("E20000,U20000,1,2026-03-02T10:00:00,,,,,,1,,,,,1,,,,,1,,,,,,0,,,,1,Create,{},,,,,2026-03-02T10:00:00"), lines("detail", 2));
	}
}
