/*
 * Runs FixAppHFMQLInfoRul_3DSpace_mxJPO on a scratch setup. The setup is a JSON database holding a
 * version property, the AppHFMQLInfo.rul code and downgrade programs, beside an install folder
 * with MQL family XML files and an output folder. install() builds both, run() captures everything
 * printed, and code() rereads the database file, so it sees what a commit saved. The tests cover
 * help and argument errors, simulation writing only AppHFMQLInfo.rul_toinsert, commit storing it,
 * prerequisite order, the refusals, and a missing families folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import matrix.db.Context;
import matrix.db.MQLCommand;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FixAppHFMQLInfoRul_3DSpaceTest {
	/**
	 * Under [421], this lists each 421 family upgrade file whose downgrade program exists, so a
	 * run on it is expected to report nothing to repair.
	 */
	private static final String COMPLETE = "[421]\n[421.HF1]\nBase_HF1-upgrade.mql\nCore_HF1-upgrade.mql\n[421.HF2]\nCore_HF2-upgrade.mql\n";
	/** Lacks Core_HF2; keeps another media's line, and one whose downgrade program is gone. */
	private static final String MISSING = "[421]\n[421.HF1]\nBase_HF1-upgrade.mql\nCore_HF1-upgrade.mql\n[420.HF3]\nOther_HF3-upgrade.mql\nGone_HF1-upgrade.mql\n";
	/** MISSING repaired: prerequisite family first under fix 1, Core_HF2b (no downgrade) and the 420 family left out, Other last. */
	private static final String REPAIRED = "[421]\n[421.HF1]\nBase_HF1-upgrade.mql\nCore_HF1-upgrade.mql\n[421.HF2]\nCore_HF2-upgrade.mql\n[421.HF3]\nOther_HF3-upgrade.mql\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * These fields are reset by every install() call; the helpers and assertions always use the
	 * most recent setup.
	 */
	private File install, families, output, db;

	/**
	 * A new folder with a database (this version property, this AppHFMQLInfo.rul code or none, and the
	 * downgrade programs of Core_HF1, Core_HF2, Base_HF1, Old_HF1, Other_HF3) and its install folder: the
	 * MQL families (VPLMCentralCore, whose prerequisite is VPLMBase, and OldApp of version 420) and the
	 * output folder.
	 */
	private Context install(String version, String rul) throws Exception {
		// Each call uses a fresh folder, so tests that loop over cases never see each other's
		// files.
		File root = tmp.newFolder();
		install = new File(root, "install");
		families = new File(install, "linux/reffiles/MQLFamilies");
		output = new File(install, "Apps/VPMMultiDiscipline/V6R2019x");
		// Fails the test if either folder already exists or cannot be made.
		assertTrue(families.mkdirs() && output.mkdirs());
		// By default VPLMCentralCore has VPLMBase as its prerequisite;
		// prerequisiteFamiliesComeFirstUnderTheirFixNumber rewrites the families the other way
		// round.
		families("VPLMBase", "");
		StringBuilder programs = new StringBuilder("'eServiceSystemInformation.tcl':{'properties':{'appVersionENOVIA VPM Multi-discipline Collaboration Platform':'" + version + "'}}");
		if (rul != null)
			programs.append(",'AppHFMQLInfo.rul':{'code':'" + rul.replace("\n", "\\n") + "'}");
		for (String name : new String[] {"Core_HF1", "Core_HF2", "Base_HF1", "Old_HF1", "Other_HF3"})
			programs.append(",'" + name + "-downgrade.mql':{}");
		db = new File(root, "db.json");
		// MATRIXINSTALL is relative, and the Context stub resolves it against the database file's
		// folder, which gives the install folder made above.
		write(db, "{'settings':{'MX_ARCH':'linux','MATRIXINSTALL':'install'},'programs':{" + programs + "}}");
		return new Context(db.getPath());
	}

	private void families(String corePrereq, String basePrereq) throws Exception {
		family("VPLMCentralCore", corePrereq, 421, "<Fix num='1'><Mql name='Core_HF1'/></Fix><Fix num='2'><Mql name='Core_HF2'/><Mql name='Core_HF2b'/></Fix>");
		family("VPLMBase", basePrereq, 421, "<Fix num='1'><Mql name='Base_HF1'/></Fix>");
		family("OldApp", "", 420, "<Fix num='1'><Mql name='Old_HF1'/></Fix>");
	}

	private void family(String name, String prereq, int version, String fixes) throws Exception {
		// An empty prerequisite name writes an empty FamilyPrereqs element, meaning the family has
		// no prerequisite.
		write(new File(families, name + ".xml"), "<MQLFamilyGA><Version><FamilyPrereqs>"
				+ (prereq.isEmpty() ? "" : "<FamilyPrereq name='" + prereq + "'/>") + "</FamilyPrereqs></Version></MQLFamilyGA>");
		// The version attribute decides which release the family's numbered fixes belong to: 421
		// for two families, 420 for OldApp.
		write(new File(families, name + "_HF.xml"), "<MQLFamilyHF version='" + version + "'>" + fixes + "</MQLFamilyHF>");
	}

	private static void write(File file, String text) throws Exception {
		// Every ' becomes ", so the texts written here cannot contain a single quote.
		Files.writeString(file.toPath(), text.replace('\'', '"'));
	}

	private static String read(File file) throws Exception {
		return Files.readString(file.toPath());
	}

	/** Runs the program and returns what it printed, on standard output and error. */
	private static String run(Context context, String... args) throws Exception {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		// Errors go to the same buffer, so messages printed on standard error are checked too.
		// finally restores both streams even when mxMain throws, letting the exception fail the
		// test.
		System.setErr(System.out);
		try {
			new FixAppHFMQLInfoRul_3DSpace_mxJPO().mxMain(context, args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString();
	}

	private String code() throws Exception {
		// A new Context reads the file again, so the result is what was saved rather than what the
		// program's own Context held.
		return MQLCommand.exec(new Context(db.getPath()), "print program $1 select $2 dump", new String[] {"AppHFMQLInfo.rul", "code"});
	}

	private boolean wroteNothing() {
		// list() gives null when the output folder was moved away, which also counts as nothing
		// written.
		String[] files = output.list();
		return files == null || files.length == 0;
	}

	@Test
	public void helpPrintsUsageAndChangesNothing() throws Exception {
		for (String option : new String[] {"-h", "-help"}) {
			// Each option gets a fresh setup; the checks show that the repair never started, no
			// file was written, and the stored code is unchanged.
			String printed = run(install("R421.HF2", MISSING), option);
			assertTrue(printed.contains("FixAppHFMQLInfoRul_3DSpace [-h|-help] [-commit] [-verbose]"));
			assertFalse(printed.contains("Starting repair3DSpace"));
			assertTrue(wroteNothing());
			assertEquals(MISSING, code());
		}
	}

	@Test
	public void checkSaysNothingToRepairOrWritesTheRepairedFile() throws Exception {
		assertTrue(run(install("R421.HF2", COMPLETE)).contains("INFO: nothing to repair"));
		assertFalse(new File(output, "AppHFMQLInfo.rul_toinsert").exists());

		Context context = install("R421.HF2", MISSING);
		String database = read(db);
		String printed = run(context);
		// Only Core_HF2 is expected to be flagged: it has a downgrade program but is absent from
		// MISSING.
		assertTrue(printed.contains("WARN mql file: Core_HF2-upgrade.mql detected in database but *not* in AppHFMQLInfo.rul [TO REPAIR]"));
		assertTrue(printed.contains("SIMULATION MODE"));
		assertEquals(REPAIRED, read(new File(output, "AppHFMQLInfo.rul_toinsert")));
		// Without -commit, the database file is expected to be identical to the text read before
		// the run.
		assertEquals(database, read(db));
	}

	@Test
	public void commitLoadsTheRepairedFile() throws Exception {
		assertTrue(run(install("R421.HF2", MISSING), "-commit").contains("COMMIT MODE"));
		assertEquals(REPAIRED, code());
		// A second run on the saved database finds nothing to repair, so the committed code counts
		// as complete.
		assertTrue(run(new Context(db.getPath())).contains("INFO: nothing to repair"));
	}

	@Test
	public void badArgumentsPrintErrorAndUsageAndRunNothing() throws Exception {
		// -x is an unknown option and -commit appears twice; both are expected to be rejected
		// before the repair starts.
		for (String[] args : new String[][] {{"-x"}, {"-commit", "-verbose", "-commit"}}) {
			String printed = run(install("R421.HF2", MISSING), args);
			assertTrue(printed.contains("ERROR invalid arguments") && printed.contains("Usage:"));
			assertFalse(printed.contains("Starting repair3DSpace"));
		}
	}

	@Test
	public void prerequisiteFamiliesComeFirstUnderTheirFixNumber() throws Exception {
		// The other tests have VPLMBase as prerequisite of VPLMCentralCore; here it is the other way round,
		// so that whatever order the folder lists the two in, one of the tests has a prerequisite listed last.
		Context context = install("R421.HF2", MISSING);
		// Rewrites the family files after install(), making VPLMBase depend on VPLMCentralCore, so
		// Core_HF1 must now come before Base_HF1.
		families("", "VPLMCentralCore");
		run(context);
		assertTrue(read(new File(output, "AppHFMQLInfo.rul_toinsert")).startsWith("[421]\n[421.HF1]\nCore_HF1-upgrade.mql\nBase_HF1-upgrade.mql\n"));
	}

	@Test
	public void refusalsPrintTheirErrorAndWriteNothing() throws Exception {
		// The cases are, in order: no rul program, a version without .HFn, an unsupported release,
		// a moved hot fix family file, and a moved output folder.
		String[][] cases = { // version, AppHFMQLInfo.rul, path moved away from the install folder, error
				{"R421.HF2", null, "", "ERROR AppHFMQLInfo.rul program not found in database"},
				{"R421", MISSING, "", "ERROR no Hot Fix version detected (but R421)"},
				{"R416.HF1", MISSING, "", "Invalid or unsupported version R416"},
				{"R421.HF2", MISSING, "linux/reffiles/MQLFamilies/VPLMCentralCore_HF.xml", "ERROR no MQL Family VPLMCentralCore_HF.xml found"},
				{"R421.HF2", MISSING, "Apps/VPMMultiDiscipline/V6R2019x", "ERROR output dir doesn't exist"}};
		for (String[] c : cases) {
			Context context = install(c[0], c[1]);
			// Moves the given path to install/moved so that it is missing; an empty path leaves
			// the setup whole.
			assertTrue(c[2].isEmpty() || new File(install, c[2]).renameTo(new File(install, "moved")));
			String printed = run(context);
			// The printed text is the assertion message, so a failure shows what the program
			// printed.
			assertTrue(printed, printed.contains("RepairInfoRulException: " + c[3]));
			assertTrue(wroteNothing());
		}
	}

	@Test
	public void missingMQLFamiliesFolderOnlyWarns() throws Exception {
		Context context = install("R421.HF2", MISSING);
		// Moving the whole MQLFamilies folder is expected only to warn, with no exception and
		// nothing written, unlike one missing family file among the refusals.
		assertTrue(families.renameTo(new File(install, "moved")));
		String printed = run(context);
		assertTrue(printed.contains("WARNING " + families.getAbsolutePath() + " is not a MQLFamilies folder"));
		assertFalse(printed.contains("Exception"));
		assertTrue(wroteNothing());
	}
}
