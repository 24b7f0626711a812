/*
 * Empty base class of the sync threads; it adds no members.
 */
package telrinia.sync;

public class Worker {
}
