// Stand-in for the PLM server's "execute program NAME ARGS": opens the database file, creates NAME_mxJPO
// and calls its mxMain(context, ARGS). Usage: ExecuteProgram DATABASE.json NAME [ARGS...]
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import matrix.db.Context;

public class ExecuteProgram {
	public static void main(String[] args) throws Throwable {
		if (args.length < 2) {
			System.err.println("Usage: ExecuteProgram DATABASE.json NAME [ARGS...]");
			System.exit(2);
		}
		Context context = new Context(args[0]);
		Class<?> program = Class.forName(args[1] + "_mxJPO");
		try {
			program.getMethod("mxMain", Context.class, String[].class)
				.invoke(program.getDeclaredConstructor().newInstance(), context, Arrays.copyOfRange(args, 2, args.length));
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
