/*
 * Abstract ContentProvider base with a private per-thread Boolean flag, unset by default.
 */
package com.mivorio.dev241078.app227891;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
