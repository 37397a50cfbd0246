/*
 * Replacement of the server (stubs/): does its part of "execute program NAME args". It loads the
 * data file into a Context, builds NAME_mxJPO with its (Context, String[]) constructor, calls
 * mxMain(context, args) and exits with its result.
 *
 * Usage: java -cp target/classes ExecuteProgram DATAFILE PROGRAM [ARGS...]
 */
import java.util.Arrays;

import matrix.db.Context;

public class ExecuteProgram {
	public static void main(String[] argv) throws Exception {
		if (argv.length < 2) {
			System.err.println("Usage: ExecuteProgram DATAFILE PROGRAM [ARGS...]");
			System.exit(2);
		}
		Context context = new Context(argv[0]);
		String[] args = Arrays.copyOfRange(argv, 2, argv.length);
		Class<?> program = Class.forName(argv[1] + "_mxJPO");
		Object instance = program.getConstructor(Context.class, String[].class).newInstance(context, args);
		int result = (Integer) program.getMethod("mxMain", Context.class, String[].class).invoke(instance, context, (Object) args);
		System.exit(result);
	}
}
