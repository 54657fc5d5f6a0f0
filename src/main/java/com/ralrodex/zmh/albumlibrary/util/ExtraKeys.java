/*
 * Prefixes a key with the class's canonical name, e.g. "com.x.Foo.key".
 */
package com.ralrodex.zmh.albumlibrary.util;

public class ExtraKeys {

    public static String keyFor(Class<?> clazz, String key) {
        return clazz.getCanonicalName() + "." + key;
    }

}
