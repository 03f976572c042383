/*
 * Stand-in for the Meizu update SDK's display callback type (vendor library that no registry
 * serves). The tree only passes it along (always null), so it has no members.
 */
package callback;

/**
 * Callback a display of the update component may be given.
 */
public interface DisplayCallback {
}
