// Stand-in for the reactive library's observable under its renamed name: an RxJava 2 Observable,
// so callers subscribe with RxJava's own methods.
package a.a;

import a.a.f.h;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.functions.Function;

public abstract class x<T> extends Observable<T> {

    /** Creates an observable that runs the source for each subscriber. */
    public static <T> x<T> a(final z<T> source) {
        return of(Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(final ObservableEmitter<T> emitter) throws Exception {
                source.a(new y<T>() {
                    @Override
                    public void a(T value) {
                        emitter.onNext(value);
                    }

                    @Override
                    public void q_() {
                        emitter.onComplete();
                    }
                });
            }
        }));
    }

    /** Maps each value with the mapper. */
    public final <R> x<R> o(final h<? super T, ? extends R> mapper) {
        return of(map(new Function<T, R>() {
            @Override
            public R apply(T value) throws Exception {
                return mapper.a(value);
            }
        }));
    }

    private static <T> x<T> of(final Observable<T> observable) {
        return new x<T>() {
            @Override
            protected void subscribeActual(Observer<? super T> observer) {
                observable.subscribe(observer);
            }
        };
    }
}
