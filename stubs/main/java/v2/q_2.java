package v2;

import q2.v0_2;

/**
 * Stand-in for kotlinx.coroutines' ScopeCoroutine under its short name: a job that a scope
 * builder runs under its parent.
 */
public class q_2 extends v0_2 {
    public q_2(v0_2 parent) {
        super(parent);
    }
}
