// Stand-in for the device's contacts provider: answers ContactsContract.PhoneLookup filter queries
// (content://com.android.contacts/phone_lookup/<number>) with one row for each number it was given.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ContactsProvider extends ContentProvider {

    /** The numbers saved in the address book. */
    public final Set<String> numbers = new CopyOnWriteArraySet<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection == null ? new String[]{ContactsContract.PhoneLookup._ID} : projection);
        String number = uri.getLastPathSegment();
        // Only an exact string match counts and the row holds only nulls; Android's lookup also
        // matches other formats of the number and fills the row.
        if (uri.getPath().startsWith("/phone_lookup/") && numbers.contains(number)) {
            cursor.addRow(new Object[cursor.getColumnCount()]);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
