/*
 * Checks the search over the old data model: it lists the references and instances whose PGP flag
 * is TRUE, under an Objects 1 to N header, ends with counts of objects analyzed, references and
 * instances, and narrows references by an optional search term.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class VPLMJPrdPGPOldDataModelTest extends ProgramTest {
	@Test
	void listsFlaggedReferencesAndTheFlaggedInstancesLeavingThemWithCounts() throws Exception {
		// Only flagged and the instance child are flagged; parent's outgoing instance is, but
		// parent is not, so two objects are expected: one reference, one instance.
		Path db = writeDatabase(
				ref("flagged", "TRUE", "FALSE"),
				ref("parent", "FALSE", "FALSE"),
				ref("plain", "FALSE", "FALSE"),
				inst("child", "parent", "plain", "TRUE", "FALSE"),
				inst("other", "flagged", "plain", "FALSE", "FALSE"));

		String out = run(db, "VPLMJPrdPGPOldDataModel");

		assertTrue(out.contains("Objects 1 to 2\n"
				+ "VPMReference FOUND: PID=P-flagged HASPGP=TRUE\n"
				+ "VPMInstance FOUND: PID=I-child HASPGP=TRUE\n"), out);
		assertTrue(out.contains("OBJECTS ANALYZED: 2\nREFERENCES: 1\nINSTANCES: 1\n"), out);
		assertFalse(out.contains("P-plain") || out.contains("I-other") || out.contains("P-parent"), out);
	}

	@Test
	void aSearchTermKeepsTheReferencesWhoseNameVNameOrExternalIdHoldsItInAnyCase() throws Exception {
		// The term gamma sits in beta's V_Name, delta's external id and gamma-ray's name, each in
		// a different case; alpha holds it nowhere.
		Path db = writeDatabase(
				ref("alpha", "TRUE", "FALSE"),
				ref("beta", "TRUE", "FALSE", "attribute[PLMEntity.V_Name]=Big Gamma"),
				ref("delta", "TRUE", "FALSE", "attribute[PLMEntity.PLM_ExternalID]=GAMMA-2"),
				ref("gamma-ray", "TRUE", "FALSE"));

		String out = run(db, "VPLMJPrdPGPOldDataModel", "gamma");

		assertTrue(out.contains("PID=P-beta ") && out.contains("PID=P-delta ") && out.contains("PID=P-gamma-ray "), out);
		assertFalse(out.contains("P-alpha"), out);
		assertTrue(out.contains("REFERENCES: 3\n"), out);
	}

	@Test
	void aSearchTermWithAQuoteStillRuns() throws Exception {
		// The quote in the term must not stop the run, and oneil, which lacks it, must not match.
		Path db = writeDatabase(ref("o'neil", "TRUE", "FALSE"), ref("oneil", "TRUE", "FALSE"));

		String out = run(db, "VPLMJPrdPGPOldDataModel", "O'Neil");

		assertTrue(out.contains("VPMReference FOUND: PID=P-o'neil HASPGP=TRUE"), out);
		assertTrue(out.contains("REFERENCES: 1\n"), out);
	}
}
