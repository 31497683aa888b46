package a.a.f;

/** Stand-in for the reactive library's mapping function under its renamed name. */
public interface h<T, R> {
    R a(T value) throws Exception;
}
