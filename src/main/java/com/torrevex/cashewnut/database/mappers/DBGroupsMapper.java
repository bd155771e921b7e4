/*
 * Keeps GroupModel records in the groups table, storing the member, admin and feature arrays as
 * JSON text. The read methods rebuild models by column position and skip position 4. A single
 * lazily built instance holds long-lived writable and readable handles. getActiveGroupsList finds
 * a user's groups by matching the quoted server id inside the members text, not by a join. When
 * the incoming group name is missing or contains "?", updateGroup keeps the existing name by
 * looking it up through Helper.getGroupDetails.
 */
package com.torrevex.cashewnut.database.mappers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.database.helper.DatabaseHandler;
import com.torrevex.cashewnut.database.helper.SQLiteAssetHelper;
import com.torrevex.cashewnut.model.GroupModel;
import com.torrevex.cashewnut.util.Helper;

import java.util.ArrayList;

import org.json.JSONArray;

public class DBGroupsMapper extends SQLiteAssetHelper {

    /**
     * Shared instance; it stays null if construction fails.
     */
    private static DBGroupsMapper dbInstance;
    /**
     * Private handles opened in the constructor and used by every method except updateGroup.
     */
    private SQLiteDatabase wdb = null, rdb = null;


    private DBGroupsMapper(Context context) {
        super(context, DatabaseHandler.DATABASE_NAME, null, 1);
        wdb = this.getWritableDatabase();
        rdb = this.getReadableDatabase();
    }

    /**
     * Builds the instance from the application context on first call; on failure it prints the
     * trace and returns null, and a later call retries.
     */
    public static DBGroupsMapper getInstance() {
        if (dbInstance == null) {
            try {
                dbInstance = new DBGroupsMapper(CashewnutApplication.context);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dbInstance;
    }

    /**
     * Inserts one group row and returns its row id, or -1 if anything in the block throws.
     */
    public long insert(GroupModel groupModel) {
        try {
            JSONArray jsonArray = new JSONArray();

            // Null members, admins or features are replaced with empty arrays, so this method
            // always stores "[]" rather than the text "null".
            JSONArray members = (groupModel.getMembers() != null) ? groupModel.getMembers() : jsonArray;
            JSONArray admins = (groupModel.getAdmins() != null) ? groupModel.getAdmins() : new JSONArray();
            JSONArray features = (groupModel.getFeature() != null) ? groupModel.getFeature() : new JSONArray();

            ContentValues values = new ContentValues();
            values.put("server_group_id", groupModel.getServerGroupId());
            values.put("group_name", groupModel.getGroupName());
            values.put("group_created_by", groupModel.getOwner());
            // Concatenating with "" stores the array's JSON text, e.g. ["u1","u2"].
            values.put("group_members", "" + members);
            values.put("group_admins", "" + admins);
            values.put("group_features", "" + features);
            values.put("creation_time", groupModel.getCreationTime());
            values.put("last_update_time", groupModel.getLastUpdateTime());

            return wdb.insert("groups", null, values);

        } catch (Exception e) {
            Log.e("DBGroupsMapper", "Error while saving data");
        }

        return -1;
    }

    /**
     * Reads one group by server_group_id when isForServerId is true, otherwise by group_id. It
     * always returns a model, never null. If no row matches, the model is left with its defaults.
     * If several rows match, the loop leaves the fields of the last one.
     */
    public GroupModel getGroup(String id,boolean isForServerId) {
        GroupModel groupModel = new GroupModel();

        String selectQuery = "";
        if(isForServerId){
            selectQuery = "SELECT  * FROM  groups where server_group_id = ?";
        }else{
            selectQuery = "SELECT  * FROM  groups where group_id = ?";
        }
        Cursor cursor = null;
        try {
            cursor = rdb.rawQuery(selectQuery, new String[]{id});
            if (cursor.moveToFirst()) {
                do {
                    // Values are read by position and depend on the table's column order; position
                    // 4 is never read.
                    groupModel.setGroupId(cursor.getInt(0));
                    groupModel.setServerGroupId(cursor.getString(1));
                    groupModel.setGroupName(cursor.getString(2));
                    groupModel.setOwner(cursor.getString(3));
                    // A NULL members column becomes the text "null", which JSONArray rejects. The
                    // catch below then stops filling the model, so the later fields keep their
                    // defaults.
                    groupModel.setMembers(new JSONArray("" + cursor.getString(5)));
                    String admins="" + cursor.getString(6);
                    String featues="" + cursor.getString(7);
                    // The "" prefix turns SQL NULL into the text "null", so the check against
                    // "null" is the one that skips absent arrays and leaves the model's admins or
                    // features unset.
                    if (admins != null && !admins.equals("") && !admins.equalsIgnoreCase("null")){
                        groupModel.setAdmins(new JSONArray(admins));
                    }
                    if (featues != null && !featues.equals("") && !featues.equalsIgnoreCase("null")){
                        groupModel.setFeature(new JSONArray(featues));
                    }
                    groupModel.setCreationTime(cursor.getInt(8));
                    groupModel.setLastUpdateTime(cursor.getInt(9));
                    groupModel.setStatus(cursor.getString(10));
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return groupModel;
    }

    /**
     * Returns groups that have a server id and whose members text contains the given id in double
     * quotes. The list is sorted by name, ignoring case.
     */
    public ArrayList<GroupModel> getActiveGroupsList(String serverId) {

        String selectQuery = "SELECT  * FROM  groups WHERE server_group_id IS NOT NULL AND group_members LIKE ? ORDER BY lower(group_name)";

        // For serverId 42 the pattern is %"42"%, which matches ["41","42"] but not ["142"]. Any %
        // or _ inside serverId still act as LIKE wildcards. The query runs outside the try, so a
        // query failure reaches the caller.
        Cursor cursor = rdb.rawQuery(selectQuery, new String[]{"%\"" + serverId + "\"%"});
        ArrayList<GroupModel> groupModelList = new ArrayList<GroupModel>();
        // If a row fails to parse, the loop stops and the groups read before it are still
        // returned.
        try {

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    GroupModel groupModel = new GroupModel();

                    groupModel.setGroupId(cursor.getInt(0));
                    groupModel.setServerGroupId(cursor.getString(1));
                    groupModel.setGroupName(cursor.getString(2));
                    groupModel.setOwner(cursor.getString(3));
                    groupModel.setMembers(new JSONArray("" + cursor.getString(5)));
                    String admins="" + cursor.getString(6);
                    String featues="" + cursor.getString(7);
                    if (admins != null && !admins.equals("") && !admins.equalsIgnoreCase("null")){
                        groupModel.setAdmins(new JSONArray(admins));
                    }
                    if (featues != null && !featues.equals("") && !featues.equalsIgnoreCase("null")){
                        groupModel.setFeature(new JSONArray(featues));
                    }
                    groupModel.setCreationTime(cursor.getInt(8));
                    groupModel.setLastUpdateTime(cursor.getInt(9));
                    groupModel.setStatus(cursor.getString(10));

                    groupModelList.add(groupModel);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return groupModelList;
    }


    /**
     * Returns every group that has a server id, ordered by group_name as stored. Unlike the
     * lower() ordering above, this ordering is case-sensitive under SQLite's default collation.
     */
    public ArrayList<GroupModel> getGroupsList() {

        String selectQuery = "SELECT  * FROM  groups WHERE server_group_id IS NOT NULL ORDER BY group_name ASC";

        Cursor cursor = rdb.rawQuery(selectQuery, null);
        ArrayList<GroupModel> groupModelList = new ArrayList<GroupModel>();
        try {

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    GroupModel groupModel = new GroupModel();

                    groupModel.setGroupId(cursor.getInt(0));
                    groupModel.setServerGroupId(cursor.getString(1));
                    groupModel.setGroupName(cursor.getString(2));
                    groupModel.setOwner(cursor.getString(3));
                    groupModel.setMembers(new JSONArray("" + cursor.getString(5)));
                    String admins="" + cursor.getString(6);
                    String featues="" + cursor.getString(7);
                    if (admins != null && !admins.equals("") && !admins.equalsIgnoreCase("null")){
                        groupModel.setAdmins(new JSONArray(admins));
                    }
                    if (featues != null && !featues.equals("") && !featues.equalsIgnoreCase("null")){
                        groupModel.setFeature(new JSONArray(featues));
                    }
                    groupModel.setCreationTime(cursor.getInt(8));
                    groupModel.setLastUpdateTime(cursor.getInt(9));
                    groupModel.setStatus(cursor.getString(10));

                    groupModelList.add(groupModel);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return groupModelList;
    }

    /**
     * Updates the group matched either by server_group_id or by group_id, depending on
     * isForServerId. Returns the number of rows changed, or 0 on no match or failure.
     */
    public int updateGroup(GroupModel group, boolean isForServerId) {

        SQLiteDatabase database = this.getReadableDatabase();
        int id = 0;

        ContentValues values = new ContentValues();
        values.put("server_group_id", group.getServerGroupId());
        // A null name, or one containing "?", is replaced by the name returned from
        // Helper.getGroupDetails for the same local group id.
        if (group != null && group.getGroupName() != null && !group.getGroupName().contains("?"))
            values.put("group_name", group.getGroupName());
        else
            values.put("group_name", Helper.getGroupDetails(String.valueOf(group.getGroupId())).getGroupName());
        values.put("group_created_by", group.getOwner());
        // A null members array is written as "[]". Null admin and feature arrays are written as
        // the text "null", which the readers treat as absent.
        values.put("group_members", "" + ((group.getMembers() != null) ? group.getMembers() : new JSONArray()));
        values.put("group_admins", "" + group.getAdmins());
        values.put("group_features", "" + group.getFeature());
        values.put("creation_time", group.getCreationTime());
        values.put("last_update_time", group.getLastUpdateTime());
        // The model's status is written to the group_extras column.
        values.put("group_extras", group.getStatus());

        try {
            if(isForServerId){
                // String.valueOf turns a null server id into the text "null", which then becomes
                // the value matched.
                id = database.update("groups", values, "server_group_id = ?", new String[]{String.valueOf(group.getServerGroupId())});
            }else{
                id = database.update("groups", values, "group_id = ?", new String[]{String.valueOf(group.getGroupId())});
            }
        } catch (Exception e) {
            Log.e("groups", "Error while updating data");
        }

        return id;
    }

    /**
     * Removes every group row and returns the count removed.
     */
    public int deleteAll(){
        return wdb.delete("groups",null,null);
    }


    /**
     * The argument is matched against server_group_id; returns the number of rows deleted.
     */
    public int deleteGroup(String id) {
        return wdb.delete("groups", "server_group_id = ?", new String[]{id});
    }

}
