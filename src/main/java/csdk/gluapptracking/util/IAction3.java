package csdk.gluapptracking.util;

/**
 * An action on three arguments.
 */
public interface IAction3<A, B, C> {
    void apply(A a, B b, C c);
}
