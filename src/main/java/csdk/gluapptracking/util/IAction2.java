package csdk.gluapptracking.util;

/**
 * An action on two arguments.
 */
public interface IAction2<A, B> {
    void apply(A a, B b);
}
