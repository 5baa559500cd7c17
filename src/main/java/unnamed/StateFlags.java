/*
 * Holds a single enabled flag and has no behaviour of its own.
 */
package unnamed;

public final class StateFlags {
   public boolean enabled;
}
