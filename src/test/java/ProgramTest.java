import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.io.TempDir;

import matrix.db.Context;

/**
 * Runs a program as the server does: builds NAME_mxJPO with its (Context, String[]) constructor
 * on a database written from data lines and calls mxMain. Returns what it printed.
 */
abstract class ProgramTest {
	static final String TYPES = String.join("\n",
			"type|PLMEntity",
			"type|LPAbstractReference|PLMEntity",
			"type|VPMReference|LPAbstractReference",
			"type|LPPrivateRepReference|PLMEntity",
			"type|LPAbstractInstance",
			"type|VPMInstance|LPAbstractInstance",
			"type|LPPrivateRepInstance",
			"type|SemanticRelation", "");

	@TempDir
	Path dir;

	Path writeDatabase(String... records) throws Exception {
		Path file = dir.resolve("db.txt");
		Files.writeString(file, TYPES + String.join("\n", records) + "\n");
		return file;
	}

	static String run(Path database, String program, String... args) throws Exception {
		Context context = new Context(database.toString());
		Class<?> programClass = Class.forName(program + "_mxJPO");
		Object instance = programClass.getConstructor(Context.class, String[].class).newInstance(context, args);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			programClass.getMethod("mxMain", Context.class, String[].class).invoke(instance, context, args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/** Runs the program through ExecuteProgram in a new JVM with these environment variables. */
	static String runWithEnvironment(Map<String, String> environment, Path database, String program, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "ExecuteProgram", database.toString(), program));
		command.addAll(List.of(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().putAll(environment);
		Process process = builder.start();
		String printed = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), printed);
		return printed;
	}

	/** A VPMReference named NAME with id B-NAME, physicalid P-NAME, logicalid and majorid L-/M-NAME. */
	static String ref(String name, String hasPGP, String hasPMR, String... fields) {
		return "bus|type=VPMReference|name=" + name + "|revision=A|id=B-" + name + "|physicalid=P-" + name
				+ "|logicalid=L-" + name + "|majorid=M-" + name + "|majorrevision=A|minororder=0"
				+ "|attribute[LPAbstractReference.V_hasPGPRep]=" + hasPGP
				+ "|attribute[LPAbstractReference.V_hasInstanciationDefinition]=" + hasPMR + extra(fields);
	}

	/** A VPMInstance with physicalid I-NAME from the reference P-FROM to P-TO. */
	static String inst(String name, String from, String to, String hasPGP, String hasPMR, String... fields) {
		return "rel|type=VPMInstance|id=R-" + name + "|physicalid=I-" + name + "|logicalid=LI-" + name + "|majorid=MI-" + name
				+ "|from=P-" + from + "|to=P-" + to
				+ "|attribute[LPAbstractInstance.V_hasPGPRep]=" + hasPGP
				+ "|attribute[LPAbstractInstance.V_hasInstanciationValue]=" + hasPMR + extra(fields);
	}

	/** A private rep named NAME (physicalid P-NAME) of this discipline, with its PLM_ExternalID. */
	static String rep(String name, String discipline, String externalId, String... fields) {
		return "bus|type=LPPrivateRepReference|name=" + name + "|revision=A|id=B-" + name + "|physicalid=P-" + name
				+ "|logicalid=L-" + name + "|majorid=M-" + name + "|majorrevision=A|minororder=0"
				+ "|attribute[PLMEntity.V_discipline]=" + discipline
				+ "|attribute[PLMEntity.PLM_ExternalID]=" + externalId + extra(fields);
	}

	/** The LPPrivateRepInstance aggregating the rep P-REP under the reference P-OWNER. */
	static String aggregation(String owner, String rep) {
		return "rel|type=LPPrivateRepInstance|id=R-" + owner + "-" + rep + "|physicalid=I-" + owner + "-" + rep
				+ "|from=P-" + owner + "|to=P-" + rep;
	}

	/** The SemanticRelation path by which the rep P-REP points at the scoping object PID. */
	static String pointer(String rep, String scopingPid, String role) {
		return "path|type=SemanticRelation|id=S-" + rep + "|physicalid=PS-" + rep + "|owner=P-" + rep
				+ "|element=" + scopingPid + "|attribute[Role]=" + role;
	}

	private static String extra(String... fields) {
		return fields.length == 0 ? "" : "|" + String.join("|", fields);
	}
}
