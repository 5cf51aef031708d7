// Stand-in for the platform's main entity metadata: the entity name and its named properties.
package kd.bos.entity;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
	public MainEntityType(String name) {
		super(name);
	}

	public ISimpleProperty getProperty(String name) {
		return () -> name;
	}
}
