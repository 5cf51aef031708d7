// Stand-in for the platform's simple property metadata: a named property.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty {
	String getName();
}
