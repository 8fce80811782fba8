/*
 * Checks that the upload repository keeps one stored session per sequence id. The test stores two
 * sessions under the same id, reads back the second, deletes it, and then expects a read to fail
 * because no row is left.
 */
package com.brisaria.sdk.internal.upload.v2.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.room.EmptyResultSetException;

import com.brisaria.sdk.internal.upload.v2.pojo.Fields;
import com.brisaria.sdk.internal.upload.v2.pojo.Session;

import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadRepositoryTest {

    /**
     * Every value is derived from the key. For "b" this gives prefix "prefix/b/", policy
     * "policy-b" and signature "sig-b"; no ACL is set, so it reads back as null.
     */
    private static Session session(String key, String url) {
        Session session = new Session();
        session.setKey(key);
        session.setKeyPrefix("prefix/" + key + "/");
        session.setUrl(url);
        Fields fields = new Fields();
        fields.setPolicy("policy-" + key);
        fields.setXAmzSignature("sig-" + key);
        session.setFields(fields);
        return session;
    }

    /** A stored session comes back whole, a second store replaces it, and a deleted one is gone
     * (on Schedulers.io() as in the app: Room refuses the main thread). */
    @Test
    public void storesReplacesAndDeletesTheSessionOfASequence() {
        UploadRepository repository = new UploadRepository(
                UploadRoomDatabase.Companion.getDatabase(RuntimeEnvironment.getApplication()).UploadDao());

        repository.storeSequenceSession(new SequenceSession("seq-1", session("a", "http://127.0.0.1/a"))).subscribeOn(Schedulers.io()).blockingAwait();
        // This uses the same id, "seq-1", as the store above, so the read below sees session "b"
        // rather than "a".
        repository.storeSequenceSession(new SequenceSession("seq-1", session("b", "http://127.0.0.1/b"))).subscribeOn(Schedulers.io()).blockingAwait();
        Session read = repository.getSession("seq-1").subscribeOn(Schedulers.io()).blockingGet().getSession();
        assertEquals("b", read.getKey());
        assertEquals("prefix/b/", read.getKeyPrefix());
        assertEquals("http://127.0.0.1/b", read.getUrl());
        assertEquals("policy-b", read.getFields().getPolicy());
        assertEquals("sig-b", read.getFields().getXAmzSignature());
        assertNull(read.getFields().getAcl());

        repository.deleteSequenceSession(new SequenceSession("seq-1", read)).subscribeOn(Schedulers.io()).blockingAwait();
        // ignoreElement turns the lookup into a Completable whose blockingGet returns the error
        // instead of throwing it, or null if a row was still found.
        Throwable error = repository.getSession("seq-1").subscribeOn(Schedulers.io()).ignoreElement().blockingGet();
        assertTrue(String.valueOf(error), error instanceof EmptyResultSetException);
    }
}
