// Stand-in for the platform's logger: writes to stderr (a Throwable with its stack trace).
package kd.bos.logging;

public class Log {
	private final String name;

	Log(String name) {
		this.name = name;
	}

	public void error(Object message) {
		write("ERROR", message);
	}

	public void info(Object message) {
		write("INFO", message);
	}

	private void write(String level, Object message) {
		System.err.println(level + " " + name + ": " + message);
		if (message instanceof Throwable) {
			((Throwable) message).printStackTrace();
		}
	}
}
