// Stand-in for the option library's function type (com.gu:option, not served): see Option.
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}
