import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VPLMJPrdOdtPMRTest {
	@TempDir
	Path dir;

	@Test
	void signsInAndListsTheReferencesFlaggedWithAPGPRep() throws Exception {
		Path db = ProgramRunner.writeDatabase(dir, ProgramRunner.ref("flagged", "TRUE", "FALSE"), ProgramRunner.ref("plain", "FALSE", "TRUE"));

		String out = ProgramRunner.run(db, "VPLMJPrdOdtPMR");

		assertTrue(out.contains("[INFO] Context user: svc_user. Role: ctx::VPLMProjectLeader.MyCompany.3DS Collab Space\n"), out);
		assertTrue(out.contains("OBJECT FOUND: PHYSICAL ID: P-flagged REPREFS: "), out);
		assertFalse(out.contains("P-plain"), out);
	}

	@Test
	void helpPrintsTheSyntaxAndListsNothing() throws Exception {
		Path db = ProgramRunner.writeDatabase(dir, ProgramRunner.ref("flagged", "TRUE", "FALSE"));

		String out = ProgramRunner.run(db, "VPLMJPrdOdtPMR", "-h");

		assertTrue(out.contains("Syntax: execute program VPLMJPrdOdtPMR"), out);
		assertFalse(out.contains("OBJECT FOUND"), out);
	}
}
