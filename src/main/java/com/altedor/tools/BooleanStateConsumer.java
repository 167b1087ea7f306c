/*
 * Callback shape for code that hands over one boolean state.
 */
package com.altedor.tools;

public interface BooleanStateConsumer {
    void accept(boolean state);
}
