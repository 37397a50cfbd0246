/*
 * Checks the rename program, which writes a script giving private reps 32-hex-digit names: reps
 * named like their PLM_ExternalID are renamed, reps sharing a logical id receive one name,
 * repeated -privateRepPid options narrow the set, and a run without selection fails.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class VPLMPrdPrivateRepRenameTest extends ProgramTest {
	/**
	 * Captures the business id and the new name of each rename line.
	 */
	private static final Pattern RENAME = Pattern.compile("mod bus (\\S+) name ([0-9A-Fa-f]{32});");

	private Path database() throws Exception {
		// r2's name differs from its external id, so it is never renamed; r3b's extra logicalid
		// field overwrites its own, giving it r3a's logical id.
		return writeDatabase(
				rep("r1", "PGPRep", "r1"),
				rep("r2", "PGPRep", "another name"),
				rep("r3a", "PGPRep", "r3a"),
				rep("r3b", "InstanciationDefinition", "r3b", "logicalid=L-r3a"));
	}

	/** The new name of each renamed rep id, read between the transaction lines of the script. */
	private Map<String, String> renames(Path mqlFile) throws Exception {
		String script = Files.readString(mqlFile);
		int start = script.indexOf("start transaction\n");
		int end = script.indexOf("commit transaction\n");
		// Rename lines outside the transaction are ignored.
		assertTrue(start >= 0 && end > start, script);
		Map<String, String> names = new HashMap<>();
		Matcher matcher = RENAME.matcher(script.substring(start, end));
		while (matcher.find())
			names.put(matcher.group(1), matcher.group(2));
		return names;
	}

	@Test
	void allPrivateRepRenamesTheRepsNamedLikeTheirExternalIdSharingOneNameByLogicalId() throws Exception {
		Path mqlFile = dir.resolve("rename.mql");

		run(database(), "VPLMPrdPrivateRepRename", "-allPrivateRep", "-mqlFile", mqlFile.toString());

		Map<String, String> names = renames(mqlFile);
		// Three renames (r1, r3a, r3b), keyed by B- ids although selection uses physicalids.
		assertEquals(3, names.size(), names.toString());
		assertEquals(names.get("B-r3a"), names.get("B-r3b"));
		assertNotEquals(names.get("B-r1"), names.get("B-r3a"));
	}

	@Test
	void privateRepPidKeepsOnlyTheGivenReps() throws Exception {
		Path mqlFile = dir.resolve("rename.mql");

		run(database(), "VPLMPrdPrivateRepRename", "-privateRepPid", "P-r1", "-privateRepPid", "P-r3b", "-privateRepPid", "P-r2", "-mqlFile", mqlFile.toString());

		// P-r2 is selected yet not renamed, its name differing from its external id.
		assertEquals(java.util.Set.of("B-r1", "B-r3b"), renames(mqlFile).keySet());
	}

	@Test
	void withoutSelectionTheCommandFailsAndWritesNoFile() throws Exception {
		Path mqlFile = dir.resolve("rename.mql");

		String out = run(database(), "VPLMPrdPrivateRepRename", "-mqlFile", mqlFile.toString());

		assertTrue(out.contains("THE COMMAND FAILED"), out);
		// The failed run must not leave a script behind.
		assertFalse(Files.exists(mqlFile));
	}
}
