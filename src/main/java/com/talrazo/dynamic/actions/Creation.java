/*
 * Contract for generated class source text and the class name it declares.
 */
package com.talrazo.dynamic.actions;

public interface Creation {
    public String getSourceCode();
    public String getClassName();
}
