package a.a;

/** Stand-in for the reactive library's source under its renamed name: it feeds an emitter. */
public interface z<T> {
    void a(y<T> emitter) throws Exception;
}
