package csdk.gluapptracking.util;

/**
 * An action on one argument.
 */
public interface IAction1<A> {
    void apply(A a);
}
