/*
 * Gives each thread its own stack of ActionRecord objects. The stack is created lazily on a
 * thread's first get, through initialValue, which hands off to the overridable createStack.
 */
package co.garlador.garlador;

import java.util.Stack;

class ActionStackHolder extends ThreadLocal<Stack<ActionRecord>> {

    final DebugLogger owner;

    ActionStackHolder(DebugLogger owner) {
        this.owner = owner;
    }

    protected Stack<ActionRecord> createStack() {
        return new Stack<ActionRecord>();
    }

    @Override protected Stack<ActionRecord> initialValue() {
        return this.createStack();
    }
}
