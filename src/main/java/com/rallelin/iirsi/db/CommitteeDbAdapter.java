package com.rallelin.iirsi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.rallelin.iirsi.model.MemberListItem;

import java.util.ArrayList;

/**
 * Reads and writes the committee table.
 */
public class CommitteeDbAdapter extends BaseDatabaseAdapter {

    /**
     * Listed in table column order; loadMembers reads values back by these indexes.
     */
    static final String[] columnNames = new String[]{"Committeename",
            "Committeecontact", "Committeeemail",
            "Committeeimage", "Committeeeducation",
            "Committeecontact1", "CommitteeId",
            "CommitteeRank"};

    public CommitteeDbAdapter(Context context) {
        super(context);
    }

    /**
     * Needs an open database. Returns the row count of committee, or 0 when it is empty.
     */
    public int countMembers() {
        Cursor cursor = database.query("committee", columnNames, null, null,
                null, null, null);
        return cursor.getCount();
    }

    /**
     * Replaces the whole committee table with the given list. It opens and closes the database
     * itself, so other methods need open() again afterwards.
     */
    public void saveMembers(ArrayList<MemberListItem> members) {
        try {
            // A failed open is only printed, and work goes on with whatever database was set
            // before.
            open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String insertQuery = "INSERT INTO committee VALUES (?,?,?,?,?,?,?,?)";
        // One transaction for the clear and the whole batch, so the inserts are committed together
        // rather than one at a time, and a failed insert rolls the clear back.
        database.beginTransaction();
        try {
            // Clears all existing rows before the new list is inserted.
            clearMembers();
            SQLiteStatement statement = database.compileStatement(insertQuery);
            for (int i = 0; i < members.size(); i++) {
                statement.clearBindings();
                // Values go to columns by position: name into Committeename, and so on up to
                // rank into CommitteeRank. loadMembers reads the same positions back, so both
                // must change together. bindString throws IllegalArgumentException on a null value.
                statement.bindString(1, members.get(i).getName());
                statement.bindString(2, members.get(i).getCell());
                statement.bindString(3, members.get(i).getEmail());
                statement.bindString(4, members.get(i).getImage());
                statement.bindString(5, members.get(i).getPhone());
                statement.bindString(6, members.get(i).getCell2());
                statement.bindString(7, members.get(i).getId());
                statement.bindLong(8, members.get(i).getRank());
                statement.execute();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            close();
        }
    }

    /**
     * Needs an open database. An empty table gives an empty list. Rows are ordered by
     * CommitteeRank, which saveMembers fills from the rank.
     */
    public ArrayList<MemberListItem> loadMembers() {
        ArrayList<MemberListItem> memberList = new ArrayList<>();
        Cursor cursor = database.query("committee", columnNames, null, null,
                null, null, "CommitteeRank ASC ");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            MemberListItem member = new MemberListItem();
            member.setName(cursor.getString(0));
            member.setCell(cursor.getString(1));
            member.setEmail(cursor.getString(2));
            member.setImage(cursor.getString(3));
            member.setPhone(cursor.getString(4));
            member.setCell2(cursor.getString(5));
            member.setId(cursor.getString(6));
            member.setRank(cursor.getInt(7));
            memberList.add(member);
            cursor.moveToNext();
        }
        cursor.close();
        return memberList;
    }

    /**
     * Upserts one row keyed on CommitteeId: it updates every row with that id, or inserts a row
     * when none exists.
     */
    public void saveMember(String name, String contact, String contact1, String email, String education,
                           String image, String id, int rank) {
        ContentValues values = new ContentValues();
        values.put("Committeename", name);
        values.put("Committeecontact", contact);
        values.put("Committeeemail", email);
        values.put("Committeeimage", image);
        values.put("Committeeeducation", education);
        values.put("Committeecontact1", contact1);
        values.put("CommitteeId", id);
        values.put("CommitteeRank", rank);
        Log.d("CommitteeDbAdapter", "rank:"+ rank);
        Cursor cursor = queryMemberById(id);

        if (cursor.moveToFirst()) {
            // record exists, update it
            database.update("committee", values, "CommitteeId = ?",
                    new String[]{String.valueOf(id)});
        } else {
            // record doesn't exist, insert it
            database.insert("committee", null, values);
        }
        cursor.close();

    }

    /**
     * String.valueOf turns a null id into the text "null", so it matches only rows that store that
     * literal text.
     */
    public Cursor queryMemberById(String memberId) {
        return database.rawQuery("SELECT CommitteeId FROM committee WHERE CommitteeId=?",
                new String[]{String.valueOf(memberId)});
    }

    /**
     * Deletes only when at least one row with this id exists; all matching rows are removed.
     */
    public void deleteMember(String memberId) {
        if (queryMemberById(memberId).moveToFirst()) {
            // record exists, delete it
            database.delete("committee", "CommitteeId=?",
                    new String[]{memberId});
        }
    }

    public void clearMembers() {
        database.execSQL("DELETE FROM committee");
    }
}
