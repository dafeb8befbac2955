/*
 * Keeps member records in a delegates table keyed by id. saveMembers upserts each item, with
 * hasMember choosing between update and insert. updateMemberStatus rewrites only the request and
 * status columns. getMembers reads every row back in the order status, then updatedAt, then name.
 * deleteMembers removes the ids listed in a JSON array, and clearDelegates empties the table.
 */
package com.rallelin.iirsi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.rallelin.iirsi.model.MemberListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MembersDbAdapter extends BaseDatabaseAdapter {
    /**
     * Selecting a single column is enough for countDelegates, which uses only the row count.
     */
    static final String[] nameColumns = new String[] { "name" };

    public MembersDbAdapter(Context context) {
		super(context);
	}

	public int countDelegates() {
    	Cursor cursor = database.query( "delegates", nameColumns,  null, null, null, null, null);
    	return cursor.getCount();
    }

    /**
     * Each name's position here is the index that getMembers passes to the cursor getters.
     */
    static final String[] delegateColumns = new String[] {
            "name",
            "contact", "email",
            "image", "education",
            "contact1", "registration_id",
            "city", "countryCode",
            "countryIsoCode", "reqFrom",
            "reqTo", "id", "shareId", "status", "updatedAt"
    };

    public ArrayList<MemberListItem> getMembers() {
        ArrayList<MemberListItem> delegatesList = new ArrayList<MemberListItem>();
        // For example, a status 0 row sorts before a status 1 row. Rows with the same status come
        // oldest updatedAt first, and ties fall back to name.
        Cursor cursor = database.query( "delegates", delegateColumns,  null, null, null, null, "status ASC, updatedAt ASC, name ASC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            MemberListItem delegate = new MemberListItem();

            // indices follow delegateColumns
            delegate.setName(cursor.getString(0));
            // This mapping must stay in step with saveMembers.
            delegate.setCell(cursor.getString(1));
            delegate.setEmail(cursor.getString(2));
            delegate.setImage(cursor.getString(3));
            delegate.setPhone(cursor.getString(4));
            delegate.setCell2(cursor.getString(5));
            // The reads jump out of column order here (12 is id, 14 is status), so each index must
            // be rechecked against delegateColumns whenever that array changes.
            delegate.setId(cursor.getString(12));
            delegate.setStatus(cursor.getInt(14));
            delegate.setRegId(cursor.getString(6));
            delegate.setCity(cursor.getString(7));
            delegate.setRequestFrom(cursor.getString(10));
            delegate.setRequestTo(cursor.getString(11));
            delegate.setCountryCode(cursor.getString(8));
            delegate.setCountryIsoCode(cursor.getString(9));
            delegate.setShareId(cursor.getString(13));

            delegatesList.add(delegate);
            cursor.moveToNext();
        }

        cursor.close();
        return delegatesList;
    }

    /**
     * The id is the key. Each item is written on its own, with no
     * transaction around the loop.
     */
    public void saveMembers(ArrayList<MemberListItem> memberList) {
        for(int i=0; i<memberList.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("name", memberList.get(i).getName());
            values.put("contact", memberList.get(i).getCell());
            values.put("email", memberList.get(i).getEmail());
            values.put("image", memberList.get(i).getImage());
            values.put("education", memberList.get(i).getPhone());
            values.put("contact1", memberList.get(i).getCell2());
            values.put("registration_id", memberList.get(i).getRegId());
            values.put("city", memberList.get(i).getCity());
            values.put("countryCode", memberList.get(i).getCountryCode());
            values.put("countryIsoCode", memberList.get(i).getCountryIsoCode());

            values.put("shareId", memberList.get(i).getShareId());
            values.put("status", memberList.get(i).getStatus());
            // updatedAt is the second sort key in getMembers.
            values.put("updatedAt", memberList.get(i).getUpdatedMillis());

            values.put("reqFrom", memberList.get(i).getRequestFrom());
            values.put("reqTo", memberList.get(i).getRequestTo());

            if (hasMember(memberList.get(i).getId())) {
                database.update("delegates", values, "id = ?",
                        new String[]{memberList.get(i).getId()});
            } else {
                // id is put only on insert. On update it serves as the WHERE key, so an existing
                // row's id is never rewritten.
                values.put("id", memberList.get(i).getId());
                database.insert("delegates", null, values);
            }
        }
    }

    /**
     * Rewrites only the status-related columns. If no row has this id, nothing changes
     * and no row is inserted.
     */
    public void updateMemberStatus(MemberListItem member) {
        // Name, contact and the other profile columns are left as they are.
        ContentValues values = new ContentValues();

        values.put("shareId", member.getShareId());
        values.put("status", member.getStatus());
        values.put("updatedAt", member.getUpdatedMillis());
        values.put("reqFrom", member.getRequestFrom());
        values.put("reqTo", member.getRequestTo());

        Log.d("MembersDbAdapter", values.toString());
        database.update("delegates", values, "id = ?",
                new String[]{member.getId()});
    }

    private boolean hasMember(String id) {
        // A null id becomes the text "null" through String.valueOf, so it matches only a row whose
        // id is that text.
        Cursor cursor = database.rawQuery("SELECT id FROM delegates WHERE id=?", new String[]{String.valueOf(id)});
        boolean ret = cursor.getCount() > 0;
        cursor.close();
        return ret;
    }

    public void deleteMembers(JSONArray members) {
    	for(int i=0; i<members.length(); i++) {
    		try {
				// An element that cannot be read as a string throws JSONException. The trace is
				// printed and the loop goes on with the next id.
				database.delete("delegates", "id=?", new String[] { members.getString(i)});
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    }

    public void clearDelegates() {
        // Removes every row but keeps the table, so countDelegates then returns 0.
        database.execSQL("DELETE FROM delegates");
    }

}
