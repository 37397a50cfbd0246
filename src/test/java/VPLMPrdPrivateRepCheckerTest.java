/*
 * Checks the private rep checker on small databases built by the shared helpers. Each test picks a
 * selection (-allRef, -allInst, -allPrivateRep, major id lists, a name filter or none), runs the
 * program and asserts the report lines, the final counts and the fix lines in the -mqlFile script.
 * A report line gives the code, then objects as type, name, revision and physicalid, logicalid,
 * majorid; some end with [NOT FIXABLE].
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class VPLMPrdPrivateRepCheckerTest extends ProgramTest {
	private static final String CHECKER = "VPLMPrdPrivateRepChecker";

	/** A private rep aggregated under the reference P-OWNER and pointing at the scoping object PID. */
	private static String pointingRep(String name, String discipline, String owner, String scopingPid) {
		// The three records land on separate lines; the rep's external id equals its name, and
		// role 210 is the pointing role (211 is shown not to point in the last test).
		return rep(name, discipline, name) + "\n" + aggregation(owner, name) + "\n" + pointer(name, scopingPid, "210");
	}

	/** One reference for each case of the reference check. */
	private Path references() throws Exception {
		// ok is clean; plain has neither flag; nopgp is flagged without a rep; pmronly holds a PGP
		// rep under the PMR flag only; twopgp and zeropgp hold two PGP reps; badagg's rep hangs
		// under ok; noagg's has no aggregation; baddis's rep has a Drawing discipline; versioned-2
		// shares versioned's major id.
		return writeDatabase(
				ref("ok", "TRUE", "FALSE"), pointingRep("rep-ok", "PGPRep", "ok", "P-ok"),
				ref("plain", "FALSE", "FALSE"), pointingRep("rep-plain", "PGPRep", "plain", "P-plain"),
				ref("nopgp", "TRUE", "FALSE"),
				ref("pmronly", "FALSE", "TRUE"), pointingRep("rep-pmronly", "PGPRep", "pmronly", "P-pmronly"),
				pointingRep("rep-pmronly-def", "InstanciationDefinition", "pmronly", "P-pmronly"),
				ref("twopgp", "TRUE", "FALSE"), pointingRep("rep-two1", "PGPRep", "twopgp", "P-twopgp"),
				pointingRep("rep-two2", "PGPRep", "twopgp", "P-twopgp"),
				ref("zeropgp", "FALSE", "TRUE"), pointingRep("rep-zero1", "PGPRep", "zeropgp", "P-zeropgp"),
				pointingRep("rep-zero2", "PGPRep", "zeropgp", "P-zeropgp"),
				pointingRep("rep-zero-def", "InstanciationValue", "zeropgp", "P-zeropgp"),
				ref("badagg", "TRUE", "FALSE"), pointingRep("rep-badagg", "PGPRep", "ok", "P-badagg"),
				ref("noagg", "TRUE", "FALSE"), rep("rep-noagg", "PGPRep", "rep-noagg"), pointer("rep-noagg", "P-noagg", "210"),
				ref("baddis", "TRUE", "FALSE"), pointingRep("rep-baddis", "Drawing", "baddis", "P-baddis"),
				ref("versioned", "TRUE", "FALSE"), ref("versioned-2", "TRUE", "FALSE", "majorid=M-versioned", "minororder=1"));
	}

	@Test
	void helpPrintsTheSyntaxAndChecksNothing() throws Exception {
		// -h must stop before any check, so neither the report header nor a corruption code
		// appears.
		String out = run(references(), CHECKER, "-h");

		assertTrue(out.contains("Syntax: VPLMPrdPrivateRepChecker"), out);
		assertFalse(out.contains("Checker Report") || out.contains("COR_"), out);
	}

	@Test
	void allRefPrintsEachCorruptionOfTheReferencesAndWritesItsFix() throws Exception {
		Path mqlFile = dir.resolve("fix.mql");

		String out = run(references(), CHECKER, "-allRef", "-mqlFile", mqlFile.toString());

		String mql = Files.readString(mqlFile);
		// A flag without a valid rep is fixed by setting the flag to FALSE on the physicalid; an
		// unexpected rep is fixed by disconnecting its aggregation.
		assertTrue(out.contains("\tCOR_UNI_10 ScopingObject[VPMReference nopgp A / P-nopgp,L-nopgp,M-nopgp] Activity[PGP] - No valid PrivateRep\n"), out);
		assertTrue(mql.contains("mod bus P-nopgp LPAbstractReference.V_hasPGPRep FALSE;\n"), mql);
		assertTrue(out.contains("\tCOR_UNI_01 ScopingObject[VPMReference pmronly A / P-pmronly,L-pmronly,M-pmronly] Activity[PGP] "
				+ "PrivateRep[PGPRep rep-pmronly A / P-rep-pmronly,L-rep-pmronly,M-rep-pmronly] - PrivateRep not expected\n"), out);
		assertTrue(mql.contains("disconnect bus P-pmronly relationship LPPrivateRepInstance to P-rep-pmronly preserve;\n"), mql);
		// The two rep ids may print in either order, so the regex lets the last character of each
		// vary.
		assertTrue(out.matches("(?s).*\tCOR_UNI_1N ScopingObject\\[VPMReference twopgp [^\n]*\\] Activity\\[PGP\\] PrivateReps\\[P-rep-two.;P-rep-two.\\] - Too many PrivateReps \\(2\\) \\[NOT FIXABLE\\]\n.*"), out);
		// Under the PMR flag only, every PGP rep is unexpected and both are disconnected, whereas
		// too many PGP reps under the PGP flag (twopgp) get no fix.
		assertTrue(out.matches("(?s).*\tCOR_UNI_0N ScopingObject\\[VPMReference zeropgp [^\n]*\\] Activity\\[PGP\\] PrivateReps\\[P-rep-zero.;P-rep-zero.\\] - Too many \\(2\\)\n.*"), out);
		assertTrue(mql.contains("disconnect bus P-zeropgp relationship LPPrivateRepInstance to P-rep-zero1 preserve;\n")
				&& mql.contains("disconnect bus P-zeropgp relationship LPPrivateRepInstance to P-rep-zero2 preserve;\n"), mql);
		assertTrue(out.contains("\tCOR_AGG_BAD PrivateRep[PGPRep rep-badagg A / P-rep-badagg,L-rep-badagg,M-rep-badagg] ScopingObject[VPMReference badagg A / P-badagg,L-badagg,M-badagg]"
				+ " - PrivateRep aggregated under [P-ok] Owner should be [P-badagg] [NOT FIXABLE]\n"), out);
		// A rep without aggregation is only a warning, which the final count leaves out.
		assertTrue(out.contains("\tCOR_AGG_NO (warning) PrivateRep[PGPRep rep-noagg A / P-rep-noagg,L-rep-noagg,M-rep-noagg] ScopingObject[VPMReference noagg A / P-noagg,L-noagg,M-noagg]"
				+ " - PrivateRep not aggregated\n"), out);
		assertTrue(out.contains("\tCOR_DIS PrivateRep[Drawing rep-baddis A / P-rep-baddis,L-rep-baddis,M-rep-baddis] ScopingObject[VPMReference baddis A / P-baddis,L-baddis,M-baddis]"
				+ " - Invalid discipline [NOT FIXABLE]\n"), out);
		assertFalse(out.contains("ScopingObject[VPMReference ok ") || out.contains("plain"), out);
		// Two versions sharing a major id are minor data, skipped as one family.
		assertFalse(out.contains("VPMReference versioned"), out);
		// Bad aggregation, bad discipline and no aggregation leave the flagged reference without a valid rep.
		assertTrue(out.contains("COR_UNI_10 ScopingObject[VPMReference badagg ") && out.contains("COR_UNI_10 ScopingObject[VPMReference baddis ")
				&& out.contains("COR_UNI_10 ScopingObject[VPMReference noagg "), out);
		// Nine corruptions: one each for nopgp, pmronly, twopgp and zeropgp, two each for badagg
		// and baddis (their own code plus COR_UNI_10) and one for noagg, whose warning is not
		// counted.
		assertTrue(out.contains("\n8 Reference checked\n9 corruptions detected (warnings excluded)\n"), out);
	}

	@Test
	void allInstChecksTheInstancesAgainstTheRepsAggregatedUnderTheirOwner() throws Exception {
		Path mqlFile = dir.resolve("fix.mql");
		// Every instance runs from bike to wheel; ok's rep is aggregated under bike, the from end,
		// and passes, while badagg's under wheel is reported.
		Path db = writeDatabase(ref("bike", "FALSE", "FALSE"), ref("wheel", "FALSE", "FALSE"),
				inst("pgp", "bike", "wheel", "TRUE", "FALSE"),
				inst("pmr", "bike", "wheel", "FALSE", "TRUE"),
				inst("ok", "bike", "wheel", "TRUE", "FALSE"), pointingRep("rep-ok", "PGPRep", "bike", "I-ok"),
				inst("badagg", "bike", "wheel", "TRUE", "FALSE"), pointingRep("rep-badagg", "PGPRep", "wheel", "I-badagg"));

		String out = run(db, CHECKER, "-allInst", "-mqlFile", mqlFile.toString());

		String mql = Files.readString(mqlFile);
		assertTrue(out.contains("\tCOR_UNI_10 ScopingObject[VPMInstance / I-pgp,LI-pgp,MI-pgp] Activity[PGP] - No valid PrivateRep\n"), out);
		// Instance fixes edit the connection; a PMR flag without a rep sets
		// V_hasInstanciationValue to FALSE.
		assertTrue(mql.contains("mod connection I-pgp LPAbstractInstance.V_hasPGPRep FALSE;\n"), mql);
		assertTrue(mql.contains("mod connection I-pmr LPAbstractInstance.V_hasInstanciationValue FALSE;\n"), mql);
		assertTrue(out.contains("COR_AGG_BAD PrivateRep[PGPRep rep-badagg A / P-rep-badagg,L-rep-badagg,M-rep-badagg] ScopingObject[VPMInstance / I-badagg,LI-badagg,MI-badagg]"
				+ " - PrivateRep aggregated under [P-wheel] Owner should be [P-bike] [NOT FIXABLE]"), out);
		assertFalse(out.contains("I-ok"), out);
		// Only instances are checked; the four corruptions include pgp's and pmr's missing reps
		// and badagg's aggregation.
		assertTrue(out.contains("\n4 Instances checked\n4 corruptions detected (warnings excluded)\n"), out);
	}

	@Test
	void allPrivateRepChecksEachRepAgainstTheObjectItPointsAt() throws Exception {
		Path mqlFile = dir.resolve("fix.mql");
		// rep-ok points at a clean reference, rep-pmronly at one whose PGP flag is FALSE, and
		// rep-ghost at P-gone, which no record holds.
		Path db = writeDatabase(ref("ok", "TRUE", "FALSE"), pointingRep("rep-ok", "PGPRep", "ok", "P-ok"),
				ref("pmronly", "FALSE", "TRUE"), pointingRep("rep-pmronly", "PGPRep", "pmronly", "P-pmronly"),
				pointingRep("rep-ghost", "PGPRep", "ok", "P-gone"));

		String out = run(db, CHECKER, "-allPrivateRep", "-mqlFile", mqlFile.toString());

		// The missing scoping object prints with an empty type and name, and the fix deletes the
		// rep.
		assertTrue(out.contains("\tCOR_NOSO PrivateRep[PGPRep rep-ghost A / P-rep-ghost,L-rep-ghost,M-rep-ghost] ScopingObject[ / P-gone] - Scoping object not found\n"), out);
		assertTrue(Files.readString(mqlFile).contains("delete bus P-rep-ghost;\n"));
		// Seen from the rep, an unexpected rep gets no fix, unlike the disconnect written when the
		// reference is checked; the scoping object must be checked again.
		assertTrue(out.contains("\tCOR_UNI_01 ScopingObject[VPMReference pmronly A / P-pmronly,L-pmronly,M-pmronly] Activity[PGP] PrivateRep[PGPRep rep-pmronly A / P-rep-pmronly,L-rep-pmronly,M-rep-pmronly]"
				+ " - At least one valid PrivateRep but none expected -> ScopingObject must be rechecked ! [NOT FIXABLE]\n"), out);
		assertFalse(out.contains("rep-ok"), out);
		assertTrue(out.contains("\n3 PrivateReps checked\n2 corruptions detected (warnings excluded)\n"), out);
	}

	@Test
	void withoutSelectionChecksAllThreeOnceEachThenReports() throws Exception {
		Path db = writeDatabase(ref("bike", "FALSE", "TRUE"), ref("wheel", "FALSE", "FALSE"),
				pointingRep("rep-bike", "PGPRep", "bike", "P-bike"), pointingRep("rep-bike-def", "InstanciationDefinition", "bike", "P-bike"),
				inst("wheel1", "bike", "wheel", "TRUE", "FALSE"));

		String out = run(db, CHECKER);

		assertTrue(out.contains("COR_UNI_01 ScopingObject[VPMReference bike ") && out.contains("PrivateRep not expected"), out);
		assertTrue(out.contains("COR_UNI_10 ScopingObject[VPMInstance / I-wheel1,"), out);
		// A rep checked through its scoping object is not checked again on its own.
		assertFalse(out.contains("must be rechecked"), out);
		// wheel has neither flag and is not counted; the two corruptions are bike's COR_UNI_01 and
		// wheel1's COR_UNI_10.
		assertTrue(out.contains("\n1 Reference checked\n1 Instances checked\n2 PrivateReps checked\n2 corruptions detected (warnings excluded)\n"), out);

		String clean = run(writeDatabase(ref("bike", "TRUE", "FALSE"), pointingRep("rep-bike", "PGPRep", "bike", "P-bike")), CHECKER);

		// With nothing wrong the last line changes wording, and no Instances line appears when the
		// database holds no instance.
		assertTrue(clean.contains("\n1 Reference checked\n1 PrivateReps checked\nNo corruption detected (warnings excluded)\n"), clean);
	}

	@Test
	void majorIdListsAndNameFilterKeepOnlyTheObjectsTheyName() throws Exception {
		// Only nopgp has a V_Name containing wheel; both ghost reps point at objects no record
		// holds, so each is reported when selected.
		Path db = writeDatabase(ref("nopgp", "TRUE", "FALSE", "attribute[PLMEntity.V_Name]=Front Wheel"), ref("other", "TRUE", "FALSE"), ref("third", "TRUE", "FALSE"),
				inst("i1", "nopgp", "other", "TRUE", "FALSE"), inst("i2", "nopgp", "other", "TRUE", "FALSE"),
				pointingRep("rep-ghost", "PGPRep", "other", "P-gone"), pointingRep("rep-ghost2", "PGPRep", "other", "P-gone2"));

		// -listMidRef takes comma-separated major ids and checks references only, so no Instances
		// line is printed.
		String refs = run(db, CHECKER, "-listMidRef", "M-nopgp,M-third");
		// The name filter ignores case: WHEEL selects Front Wheel.
		String named = run(db, CHECKER, "-allRef", "-nameFilter", "WHEEL");
		String insts = run(db, CHECKER, "-listMidInst", "MI-i2");
		String reps = run(db, CHECKER, "-listMidPrivateRep", "M-rep-ghost2");

		assertTrue(refs.contains("VPMReference nopgp ") && refs.contains("VPMReference third ") && !refs.contains("other") && !refs.contains("Instances checked"), refs);
		assertTrue(named.contains("VPMReference nopgp ") && named.contains("\n1 Reference checked\n"), named);
		assertTrue(insts.contains("I-i2,") && !insts.contains("I-i1") && insts.contains("\n1 Instances checked\n"), insts);
		assertTrue(reps.contains("rep-ghost2") && reps.contains("\n1 PrivateReps checked\n"), reps);
	}

	@Test
	void mqlFileHoldsOneTransactionAndTheTraceFileIsAppended() throws Exception {
		Path mqlFile = dir.resolve("fix.mql");
		Path traceFile = dir.resolve("trace.txt");
		Path db = writeDatabase(ref("a", "TRUE", "FALSE"), ref("b", "TRUE", "FALSE"));

		// Both runs share one script and one trace file; the second adds -verbose and a page size
		// of one.
		String first = run(db, CHECKER, "-allRef", "-mqlFile", mqlFile.toString(), "-outputFile", traceFile.toString());
		run(db, CHECKER, "-allRef", "-mqlFile", mqlFile.toString(), "-outputFile", traceFile.toString(), "-verbose", "-pagesize", "1");

		String mql = Files.readString(mqlFile);
		// One transaction holds, for each fix, a # line naming the corruption and then the fix,
		// with blank lines between.
		assertTrue(mql.matches("(?s)[^\n]*\n.*\nstart transaction\n\n# COR_UNI_10 [^\n]*\nmod bus P-a [^\n]*\n\n# COR_UNI_10 [^\n]*\nmod bus P-b [^\n]*\n\n\ncommit transaction\n.*"), mql);
		// A single start transaction after two runs shows the second run rewrote the script
		// instead of adding to it.
		assertEquals(1, mql.split("start transaction").length - 1, mql);
		// With -outputFile the report goes to that file, not to standard output.
		assertFalse(first.contains("COR_"), first);
		String trace = Files.readString(traceFile);
		assertEquals(2, trace.split("Checker Report").length - 1, trace);
		// The trace keeps both runs: two reports, each with COR_UNI_10 for a and b.
		assertEquals(4, trace.split("COR_UNI_10").length - 1, trace);
		assertTrue(trace.contains("Checking ScopingObject[VPMReference a A / P-a,L-a,M-a] PGP[true] PMR[false]"), trace);
		assertTrue(trace.contains("Checking objects retrieved from 1 to 1") && trace.contains("Checking objects retrieved from 2 to 2"), trace);
		// Only the verbose run traces the references it checks.
		assertEquals(2, trace.split("Checking ScopingObject").length - 1, trace);
	}

	@Test
	void aRepAggregatedUnderTwoReferencesIsReportedOnlyWhenAskedToClean() throws Exception {
		Path mqlFile = dir.resolve("fix.mql");
		// rep-bike is aggregated under bike and again under other.
		Path db = writeDatabase(ref("bike", "TRUE", "FALSE"), ref("other", "FALSE", "FALSE"),
				pointingRep("rep-bike", "PGPRep", "bike", "P-bike"), aggregation("other", "rep-bike"));

		// A new JVM lets PS_MULTIAGG_CORRUPTION be set; without it the second aggregation is not
		// reported at all.
		String ignored = runWithEnvironment(Map.of(), db, CHECKER, "-allRef");
		String cleaned = runWithEnvironment(Map.of("PS_MULTIAGG_CORRUPTION", "clean"), db, CHECKER, "-allRef", "-mqlFile", mqlFile.toString());

		assertFalse(ignored.contains("COR_"), ignored);
		assertTrue(ignored.contains("No corruption detected"), ignored);
		assertTrue(cleaned.contains("\tCOR_AGG_MU (warning) PrivateRep[PGPRep rep-bike A / P-rep-bike,L-rep-bike,M-rep-bike] ScopingObject[VPMReference bike A / P-bike,L-bike,M-bike]"
				+ " - PrivateRep multi aggregated under [P-bike;P-other], but owner should be [VPMReference bike A / P-bike,L-bike,M-bike] - Scoping unicity attribute is true\n"), cleaned);
		String mql = Files.readString(mqlFile);
		// The disconnect for the extra aggregation is written behind a #, and only for other,
		// never for bike, the reference the rep points at.
		assertTrue(mql.contains("# disconnect bus P-other relationship LPPrivateRepInstance to P-rep-bike preserve;"), mql);
		assertFalse(mql.contains("# disconnect bus P-bike "), mql);
	}

	@Test
	void pmrRepsOfBothDisciplinesCountForThePmrFlagAndOnlyRole210PathsPoint() throws Exception {
		// def has only the PMR flag and an InstanciationValue rep; nopmr has only the PGP flag but
		// also holds an InstanciationDefinition rep; rep-role's path has role 211.
		Path db = writeDatabase(
				ref("def", "FALSE", "TRUE"), pointingRep("rep-value", "InstanciationValue", "def", "P-def"),
				ref("nopmr", "TRUE", "FALSE"), pointingRep("rep-nopmr-pgp", "PGPRep", "nopmr", "P-nopmr"),
				pointingRep("rep-nopmr", "InstanciationDefinition", "nopmr", "P-nopmr"),
				ref("role", "TRUE", "FALSE"), rep("rep-role", "PGPRep", "rep-role"), aggregation("role", "rep-role"), pointer("rep-role", "P-role", "211"));

		String out = run(db, CHECKER, "-allRef");

		// An InstanciationValue rep satisfies the PMR flag just as an InstanciationDefinition rep
		// does.
		assertFalse(out.contains("VPMReference def "), out);
		assertTrue(out.contains("\tCOR_UNI_01 ScopingObject[VPMReference nopmr A / P-nopmr,L-nopmr,M-nopmr] Activity[PMR] PrivateRep[InstanciationDefinition rep-nopmr "), out);
		// Role 211 does not make rep-role point at role, so the flagged reference has no valid
		// rep.
		assertTrue(out.contains("\tCOR_UNI_10 ScopingObject[VPMReference role A / P-role,L-role,M-role] Activity[PGP] - No valid PrivateRep\n"), out);
		assertTrue(out.contains("\n3 Reference checked\n2 corruptions detected (warnings excluded)\n"), out);
	}
}
