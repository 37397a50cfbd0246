import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VPLMPrdPrivateRepCheckerTest {
	@TempDir
	Path dir;

	@Test
	void helpPrintsTheSyntaxAndChecksNothing() throws Exception {
		Path db = ProgramRunner.writeDatabase(dir, ProgramRunner.ref("bike", "TRUE", "FALSE"));

		String out = ProgramRunner.run(db, "VPLMPrdPrivateRepChecker", "-h");

		assertTrue(out.contains("Syntax: VPLMPrdPrivateRepChecker"), out);
		assertFalse(out.contains("Checker Report") || out.contains("COR_"), out);
	}

	@Test
	void allRefRunsToItsReport() throws Exception {
		Path db = ProgramRunner.writeDatabase(dir, ProgramRunner.ref("bike", "TRUE", "FALSE"));

		String out = ProgramRunner.run(db, "VPLMPrdPrivateRepChecker", "-allRef");

		assertTrue(out.contains("1 Reference checked\n"), out);
		assertTrue(out.contains("1 corruptions detected (warnings excluded)"), out);
	}
}
