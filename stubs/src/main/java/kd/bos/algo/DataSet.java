// Stand-in for the platform's data set: the rows of a query, iterable and closable.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet implements Iterable<Row>, AutoCloseable {
	private final List<Row> rows = new ArrayList<>();

	public DataSet(DynamicObjectCollection flatRows) {
		for (DynamicObject row : flatRows) {
			rows.add(new Row(new ArrayList<>(row.getValues().values())));
		}
	}

	@Override
	public Iterator<Row> iterator() {
		return rows.iterator();
	}

	@Override
	public void close() {
	}
}
