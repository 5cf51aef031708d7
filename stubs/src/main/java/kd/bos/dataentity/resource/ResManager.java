// Stand-in for the platform's resource manager: returns the given text (no translations), formatted only when arguments are given.
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String key, String project, Object... args) {
		return args.length > 0 ? String.format(text, args) : text;
	}
}
