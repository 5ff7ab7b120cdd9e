/*
 * Stand-in for Android's telephony carriers provider (content://telephony/carriers and
 * .../preferapn), which Robolectric does not have. It holds the carrier rows (_id, name, apn,
 * user); an update of preferapn records apn_id, and a query of preferapn answers that row.
 * Register it with Robolectric.setupContentProvider(CarriersProvider.class, "telephony").
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class CarriersProvider extends ContentProvider {
	private static final String[] COLUMNS = { "_id", "name", "apn", "user" };
	private final Object[][] rows = {
			{ 1, "ctwap", "ctwap", "ctwap@mycdma.cn" },
			{ 2, "ctnet", "ctnet", "ctnet@mycdma.cn" } };
	private int preferredId = -1;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		boolean prefer = uri.getPath().endsWith("/preferapn");
		String[] columns = projection != null ? projection : COLUMNS;
		MatrixCursor cursor = new MatrixCursor(columns);
		for (Object[] row : rows) {
			if (prefer && (Integer) row[0] != preferredId)
				continue;
			Object[] out = new Object[columns.length];
			for (int i = 0; i < columns.length; i++)
				out[i] = row[java.util.Arrays.asList(COLUMNS).indexOf(columns[i])];
			cursor.addRow(out);
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (!uri.getPath().endsWith("/preferapn") || values.getAsInteger("apn_id") == null)
			return 0;
		preferredId = values.getAsInteger("apn_id");
		return 1;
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
}
