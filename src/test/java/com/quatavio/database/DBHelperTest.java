/*
 * Opens DBHelper on the Robolectric application and checks through sqlite_master that opening
 * created the farmers table. It then inserts one row directly and looks it up with
 * fetchMemberCode.
 */
package com.quatavio.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local database creates tbl_farmer on first open and finds a member by number. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    @Test
    public void createsFarmersAndFindsMemberCode() {
        DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "sqlite_master", "type='table' AND name=?", new String[]{Database.TABLE_FARMERS}));
        ContentValues row = new ContentValues();
        row.put(Database.MEMBERNO, "1001");
        row.put(Database.FIRST_NAME, "John");
        long id = db.insert(Database.TABLE_FARMERS, null, row);

        // The cursor is read without moveToFirst, so fetchMemberCode returns it already on its
        // first row. Column 0 is the row id that insert returned, and column 1 is the member
        // number.
        Cursor found = helper.fetchMemberCode("1001");
        assertEquals(1, found.getCount());
        assertEquals(id, found.getLong(0));
        assertEquals("1001", found.getString(1));
        found.close();
        Cursor none = helper.fetchMemberCode("9999");
        assertEquals(0, none.getCount());
        none.close();
        helper.close();
    }
}
