/*
 * Checks the program that signs in and lists the VPMReferences flagged for a PGP rep: a plain run
 * prints the sign-in line and one line per flagged reference, and -h prints only the syntax.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class VPLMJPrdOdtPMRTest extends ProgramTest {
	@Test
	void signsInAndListsTheReferencesFlaggedWithAPGPRep() throws Exception {
		// Only flagged has V_hasPGPRep TRUE; plain carries just the PMR flag, so it must stay out
		// of the listing.
		Path db = writeDatabase(ref("flagged", "TRUE", "FALSE"), ref("plain", "FALSE", "TRUE"));

		String out = run(db, "VPLMJPrdOdtPMR");

		assertTrue(out.contains("[INFO] Context user: svc_user. Role: ctx::VPLMProjectLeader.MyCompany.3DS Collab Space\n"), out);
		assertTrue(out.contains("OBJECT FOUND: PHYSICAL ID: P-flagged REPREFS: "), out);
		assertFalse(out.contains("P-plain"), out);
	}

	@Test
	void helpPrintsTheSyntaxAndListsNothing() throws Exception {
		Path db = writeDatabase(ref("flagged", "TRUE", "FALSE"));

		// -h must stop before the search, so no OBJECT FOUND line appears.
		String out = run(db, "VPLMJPrdOdtPMR", "-h");

		assertTrue(out.contains("Syntax: execute program VPLMJPrdOdtPMR"), out);
		assertFalse(out.contains("OBJECT FOUND"), out);
	}
}
