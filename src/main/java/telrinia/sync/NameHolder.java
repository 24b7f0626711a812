/*
 * Holds one name string that can be replaced in place.
 */
package telrinia.sync;

final class NameHolder {
	public String name;

	public NameHolder(String name) {
		this.name = name;
	}
}
