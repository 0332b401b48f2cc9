package q2;

/**
 * Stand-in for kotlinx.coroutines' ChildHandle under its short name: the link from a child job to
 * its parent.
 */
public interface j_2 {
    v0_2 getParent();
}
