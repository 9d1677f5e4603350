/*
 * Restricts Java deserialization to a fixed allow list of class names. The check runs in
 * resolveClass, which the stream calls for each class descriptor before it builds an object of
 * that class. Anything not on the list stops the read with an InvalidClassException.
 */
package com.sl.surveyor.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class LookAheadObjectInputStream extends ObjectInputStream {

    public LookAheadObjectInputStream(InputStream inputStream) throws IOException {
        super(inputStream);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // Entries are matched by prefix, not by exact name. A listed name therefore also admits
        // any class whose name begins with it, such as nested classes of a listed type. "[B" is
        // the JVM name for byte[], and "[L...;" names are object arrays.
        String className = desc.getName();
        // Only classes on this allow list may be deserialized
        if ( className.startsWith("javax.crypto.spec.SecretKeySpec") ||
                className.startsWith("[B") ||
                className.startsWith("com.sl.surveyor.data.source.DatasourceState") ||
                className.startsWith("java.util.concurrent.ConcurrentHashMap") ||
                className.startsWith("[Ljava.util.concurrent.ConcurrentHashMap$Segment") ||
                className.startsWith("java.util.concurrent.locks.ReentrantLock") ||
                className.startsWith("java.util.concurrent.locks.AbstractQueuedSynchronizer") ||
                className.startsWith("java.util.concurrent.locks.AbstractOwnableSynchronizer") ||
                className.startsWith("com.sl.surveyor.data.ObjectType$SerializedForm") ||
                className.startsWith("java.util.HashMap") ||
                className.startsWith("com.sl.surveyor.data.AnObject") ||
                className.startsWith("java.util.concurrent.ConcurrentSkipListSet") ||
                className.startsWith("java.util.concurrent.ConcurrentSkipListMap") ||
                className.startsWith("com.sl.surveyor.data.Platform$SerializedForm") ||
                className.startsWith("java.lang.Long")  ||
                className.startsWith("java.lang.Double") ||
                className.startsWith("java.lang.Boolean") ||
                className.startsWith("java.lang.Integer") ||
                className.startsWith("java.lang.Number") ||
                className.startsWith("java.math.BigDecimal")  ||
                className.startsWith("java.math.BigInteger") ||
                className.startsWith("java.util.Date") ||
                className.startsWith("com.sl.surveyor.data.Interval") ||
                className.startsWith("org.json.simple.JSONArray") ||
                className.startsWith("java.util.HashSet") ||
                className.startsWith("java.util.ArrayList") ||
                className.startsWith("java.util.LinkedHashMap") ||
                className.startsWith("java.util.concurrent.CopyOnWriteArraySet") ||
                className.startsWith("java.util.concurrent.CopyOnWriteArrayList") ){
            // Only allowed names reach the normal class loading done by the superclass.
            return super.resolveClass(desc);
        }

        // Stops the whole readObject call. The rejected class name is kept in the exception.
        throw new InvalidClassException("Unauthorized deserialization attempt", className);
    }
}
