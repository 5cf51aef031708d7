// Stand-in for a row of the platform's data set: its values in select-field order.
package kd.bos.algo;

import java.util.List;

public class Row {
	private final List<Object> values;

	public Row(List<Object> values) {
		this.values = values;
	}

	public Object get(int index) {
		return values.get(index);
	}
}
