// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.snpSift;

/**
 * A SnpSift command: the constructor parses the arguments, run() does the work.
 */
public class SnpSift {
	protected String[] args;
	protected String command;

	public SnpSift(String[] args, String command) {
		this.args = args;
		this.command = command;
		parse(args);
	}

	/**
	 * Parse the command line arguments
	 */
	public void parse(String[] args) {
	}

	public void run() {
	}

	/**
	 * Show a usage message and stop
	 */
	public void usage(String message) {
		if (message != null) System.err.println("Error: " + message);
		System.err.println("Usage: " + command + " [options]");
		System.exit(1);
	}
}
