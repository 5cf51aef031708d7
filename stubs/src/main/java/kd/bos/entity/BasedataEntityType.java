// Stand-in for the platform's base data entity metadata (entities whose records carry no billno).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
	public BasedataEntityType(String name) {
		super(name);
	}
}
