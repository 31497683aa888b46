package a.a;

/** Stand-in for the reactive library's emitter under its renamed name, handed to a source. */
public interface y<T> {
    /** Emits a value. */
    void a(T value);

    /** Completes the stream. */
    void q_();
}
