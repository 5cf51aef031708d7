// Stand-in for the platform's dynamic object type: only the entity (or entry) name.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
	private final String name;

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
