/*
 * Generic interface with one method taking a T and one taking no arguments.
 */
package io.a;

public interface a_2<T> {
    void a(T result);

    void F_();
}
