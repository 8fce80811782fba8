// Stand-in for the option library (com.gu:option), which the dirchooser library calls and no Maven
// registry serves: written from the dirchooser's calls (none, some, option, get, foreach).
package com.gu.option;

import java.util.NoSuchElementException;

public class Option<T> {

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> none() {
        return new Option<>(null);
    }

    public static <T> Option<T> some(T value) {
        return new Option<>(value);
    }

    public static <T> Option<T> option(T value) {
        return new Option<>(value);
    }

    public T get() {
        if (value == null) throw new NoSuchElementException("none");
        return value;
    }

    public void foreach(UnitFunction<T> function) {
        if (value != null) function.apply(value);
    }
}
