/*
 * Content provider that stores and serves no data: query, insert and type lookups return null,
 * update and delete report zero rows, and account changes are ignored.
 */
package com.mivalin.nemofive.sync;

import android.accounts.Account;
import android.accounts.OnAccountsUpdateListener;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class StubProvider extends ContentProvider implements OnAccountsUpdateListener {

    @Override
    public boolean onCreate() {
        // Returning true reports a successful start, so the provider stays available even though
        // it holds nothing.
        return true;
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {
    }

    @Override
    public String getType(Uri url) {
        return null;
    }

    @Override
    public Cursor query(Uri url, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Callers receive null here rather than an empty cursor and must handle that.
        return null;
    }

    @Override
    public Uri insert(Uri url, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri url, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri url, String selection, String[] selectionArgs) {
        return 0;
    }

}
