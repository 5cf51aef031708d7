// Stand-in for the platform's prepare-properties event: the fields plug-ins want loaded (the in-memory store loads whole records anyway).
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
	private final List<String> fieldKeys = new ArrayList<>();

	public List<String> getFieldKeys() {
		return fieldKeys;
	}
}
