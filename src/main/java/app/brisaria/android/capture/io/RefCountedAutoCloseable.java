package app.brisaria.android.capture.io;

/**
 * Wraps an AutoCloseable shared by several users: each getAndRetain() takes a reference, each
 * close() gives one back, and the object itself is closed when the owner's reference and all
 * retained ones are given back.
 */
public class RefCountedAutoCloseable<T extends AutoCloseable> implements AutoCloseable {

    private T object;
    private long refCount = 0;

    public RefCountedAutoCloseable(T object) {
        if (object == null) {
            throw new NullPointerException();
        }
        this.object = object;
    }

    /**
     * Takes a reference; null once the object has been closed.
     */
    public synchronized T getAndRetain() {
        if (refCount < 0) {
            return null;
        }
        refCount++;
        return object;
    }

    /**
     * The object without taking a reference; null once it has been closed.
     */
    public synchronized T get() {
        return object;
    }

    @Override
    public synchronized void close() {
        if (refCount >= 0) {
            refCount--;
            if (refCount < 0) {
                try {
                    object.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    object = null;
                }
            }
        }
    }
}
