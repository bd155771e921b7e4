/*
 * Applies group events pushed by the server to the local group store, records a header entry for
 * each event, and notifies listeners through NotificationCenter. The constructor registers the
 * instance with the Receiver singleton, which then calls listenForResponse with a token and a JSON
 * payload. Group messages go through insertGroup, which finds the stored group by server id and
 * either merges the change selected by the operation code or inserts the group as new. Config
 * payloads overwrite or insert the stored group directly. insertNewGroupMessageType6 then upserts
 * a header keyed by the server message id.
 */
package com.torrevex.cashewnut.receiver;

import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.database.mappers.DBGroupsMapper;
import com.torrevex.cashewnut.database.mappers.DBHeaderMapper;
import com.torrevex.cashewnut.jsonReceiverModel.GroupModelJson;
import com.torrevex.cashewnut.model.AccountsModel;
import com.torrevex.cashewnut.model.GroupModel;
import com.torrevex.cashewnut.model.HeaderModel;
import com.torrevex.cashewnut.model.MessageModel;
import com.torrevex.cashewnut.sender.SenderHandler;
import com.torrevex.cashewnut.util.NotificationCenter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupReceiver implements ReceiveServerRespListener{
    public static String GROUP_CONFIG_TOKEN_AMQP_TYPE4 = "group_config_type4";
    public static String GROUP_CONFIG_TOKEN_AMQP_TYPE6 = "group_config_type6";
    public static String RECEIVED_GROUP_TOKEN_AMQP_TYPE6 = "cashew_group_message_type6";

    /**
     * These field initializers run before the constructor body, so the account id is read once,
     * when the receiver is created; operation 11 re-reads it if it was null then.
     */
    DBAccountsMapper accountsMapper = DBAccountsMapper.getInstance();
    AccountsModel accountsModel = accountsMapper.getAccount();
    String cashewnutId = accountsModel.getCashewnutId();

    public GroupReceiver() {
        try {
            // If registration throws, the error is only printed and this instance never receives
            // responses.
            Receiver.getInstance().addReceiverListener(this);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void listenForResponse(String serverRespToken, String serverResp) {

        try {
            // Nothing is handled unless the type-6 flag is on, and the type-4 token is not matched
            // here. Any exception from parsing, the database or insertGroup is printed and the
            // event is dropped.
            if(AppConfiguration.GROUP_TYPE6) {

                    if (serverRespToken.equals(RECEIVED_GROUP_TOKEN_AMQP_TYPE6)) {
                        insertGroup(GroupModelJson.getGroupDataType6(serverResp));
                    }
                    else if (serverRespToken.equals(GROUP_CONFIG_TOKEN_AMQP_TYPE6)) {
                        GroupModel groupModel = GroupModelJson.getGroupConfig(serverResp);
                        GroupModel resGroupModel = DBGroupsMapper.getInstance().getGroup(groupModel.getServerGroupId(), true);
                        // A found group with a non-negative id counts as existing. Its config is
                        // overwritten and an updateGroup notification is posted, while a newly
                        // inserted config posts nothing.
                        if (resGroupModel != null && resGroupModel.getGroupId() >= 0) {
                            DBGroupsMapper.getInstance().updateGroup(groupModel, true);
                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateGroup, groupModel);
                        } else {
                            DBGroupsMapper.getInstance().insert(groupModel);
                        }
                    }
                }
        }catch (Exception e) {
        e.printStackTrace();
    }
    }

    protected void insertGroup(GroupModel groupModel) throws JSONException {
        GroupModel resGroupModel =  DBGroupsMapper.getInstance().getGroup(groupModel.getServerGroupId(), true);
        // The same existence test as the config path. When it holds, the incoming operation is
        // merged into the stored model; otherwise the incoming model is stored whole.
        if(resGroupModel != null && resGroupModel.getGroupId()>=0) {

            if (groupModel.getOperation() == 2) {
                // Operation 2 (add members) also sends a config request for the group before the
                // new ids are merged locally.
                getGroupConfigFromServer(groupModel);
                JSONObject membersObj;
                JSONArray memberArray = groupModel.getMembers();
                JSONArray respArray = resGroupModel.getMembers();
                // Each incoming id is appended to the stored array as an object with status 1,
                // with no check for an existing entry.
                for (int i = 0; i < memberArray.length(); i++) {
                    membersObj = new JSONObject();
                    membersObj.put("cashew_id", memberArray.get(i));
                    membersObj.put("status", 1);
                    respArray.put(membersObj);
                }
                resGroupModel.setMembers(respArray);
            } else if (groupModel.getOperation() == 3) {
                JSONArray removedArray = new JSONArray();
                JSONArray leaveMemberArray = groupModel.getMembers();
                JSONArray existingMemberArray = resGroupModel.getMembers();
                // Builds a new array holding the stored members that are not in the leave list. A
                // plain string entry is matched directly. An object entry is looked up only when
                // it has a cashew_id and a status above 0, so other objects are always kept.
                // Example: stored ["a", {b, "1"}, {c, "0"}] with leave ["a","c"] gives [{b}, {c}].
                for (int i = 0; i < existingMemberArray.length(); i++) {
                    int position = -1;
                    if (existingMemberArray.get(i) instanceof String) {
                        position = getStringIndexOfJSONArray(leaveMemberArray, "" + existingMemberArray.get(i));
                    } else {
                        if (((JSONObject) existingMemberArray.get(i)).has("cashew_id")) {
                            String existingMemId = ((JSONObject) existingMemberArray.get(i)).getString("cashew_id");
                            // Status must be a numeric string; a NumberFormatException here aborts
                            // the whole event and is caught in listenForResponse.
                            int status = Integer.parseInt(((JSONObject) existingMemberArray.get(i)).getString("status"));
                            if (status > 0) {
                                position = getStringIndexOfJSONArray(leaveMemberArray, existingMemId);
                            }
                        }
                    }
                    if (position < 0) {
                        removedArray.put(existingMemberArray.get(i));
                    }
                }
                resGroupModel.setMembers(removedArray);
            } else if (groupModel.getOperation() == 6) {
                JSONArray adminArray = groupModel.getAdmins();
                JSONArray respArray = resGroupModel.getAdmins();
                // Admins are appended as given, without a duplicate check.
                for (int i = 0; i < adminArray.length(); i++) {
                    respArray.put(adminArray.get(i));
                }
                resGroupModel.setAdmins(respArray);
            } else if (groupModel.getOperation() == 7) {
                // remove admin
                JSONArray removedArray = new JSONArray();
                JSONArray removeAdminArray = groupModel.getAdmins();
                JSONArray existingAdminArray = resGroupModel.getAdmins();
                // Keeps each stored admin whose string form is not found in the removal list.
                for (int i = 0; i < existingAdminArray.length(); i++) {
                    int position = getStringIndexOfJSONArray(removeAdminArray, "" + existingAdminArray.get(i));
                    if (position == -1) {
                        removedArray.put(existingAdminArray.get(i));
                    }
                }
                resGroupModel.setAdmins(removedArray);
            } else if (groupModel.getOperation() == 5) {  // rename
                resGroupModel.setGroupName(groupModel.getGroupName());
            } else if (groupModel.getOperation() == 4) {
                resGroupModel.setOwner(groupModel.getOwner());
            } else if (groupModel.getOperation() == 8) {
                resGroupModel.setFeature(groupModel.getFeature());
            } else if (groupModel.getOperation() == 9) {
                resGroupModel.setFeature(groupModel.getFeature());
            } else if (groupModel.getOperation() == 11) {
                // Re-reads the account when the id captured at construction is missing.
                if (this.cashewnutId == null || this.cashewnutId.equalsIgnoreCase(null)) {
                    this.cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
                }
                // A status event from another user updates that member's status inside the group.
                // When the sender is this account, or the id is still null, the group's own status
                // is set instead. Both cases save and notify immediately.
                if (this.cashewnutId != null && !this.cashewnutId.equalsIgnoreCase(null)
                        && !groupModel.getFrom().equalsIgnoreCase(this.cashewnutId)) {
                    // update group member status in existing group member model;
                    JSONArray memberArray = resGroupModel.getMembers();
                    JSONArray newArray = new JSONArray();
                    JSONObject memberJson = new JSONObject();
                    // Plain string entries are kept as they are; only JSONObject members carry a
                    // status. The original array is kept when it is empty.
                    if (memberArray.length() > 0) {
                        for (int i = 0; i < memberArray.length(); i++) {
                            if (!(memberArray.get(i) instanceof String)) {
                                // The member object is changed in place, so the stored array and
                                // newArray share the same objects.
                                memberJson = (JSONObject) memberArray.get(i);
                                if (memberJson.has("cashew_id")) {
                                    if (memberJson.getString("cashew_id").equalsIgnoreCase(groupModel.getFrom())) {
                                        if (memberJson.has("status")) {
                                            memberJson.put("status", getStatus(groupModel.getStatus()));
                                        }
                                    }
                                }
                            }
                            newArray.put(memberArray.get(i));
                        }
                    }
                    if (newArray.length() > 0) {
                        resGroupModel.setMembers(newArray);
                    } else {
                        resGroupModel.setMembers(memberArray);
                    }
                    DBGroupsMapper.getInstance().updateGroup(resGroupModel, true);
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateGroup, resGroupModel);
                } else {
                    // update the group's own status
                    resGroupModel.setStatus(groupModel.getStatus());
                    DBGroupsMapper.getInstance().updateGroup(resGroupModel, true);
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateGroup, resGroupModel);
                }
            }

            // For operations other than 11, this is the only place the merged model is written
            // back. Their changes are therefore saved only when the incoming update time is newer
            // than the stored one.
            if (resGroupModel.getLastUpdateTime() < groupModel.getLastUpdateTime()) {
                resGroupModel.setLastUpdateTime(groupModel.getLastUpdateTime());
                DBGroupsMapper.getInstance().updateGroup(resGroupModel, true);
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateGroup, resGroupModel);
            }
            // Status events (operation 11) leave no header entry. Every other operation, including
            // ones with no merge branch above, still records one.
            if(groupModel.getOperation() != 11) {
                insertNewGroupMessageType6(groupModel);
            }
        }
        else {

            // An unknown group is stored from the incoming model whatever its operation, and a
            // header is recorded for it.
            DBGroupsMapper.getInstance().insert(groupModel);
            insertNewGroupMessageType6(groupModel);
        }

    }

    protected void getGroupConfigFromServer(GroupModel groupModel) {
        // Sends a request with operation 1 and only the server group id set.
        GroupModel model = new GroupModel();
        model.setOperation(1);
        model.setServerGroupId(groupModel.getServerGroupId());
        SenderHandler.getInstance().sendGroup(model);
    }
    public void insertNewGroupMessageType6(GroupModel groupModelJson) {
        try {
            DBHeaderMapper dbHeaderMapper = DBHeaderMapper.getInstance();
            HeaderModel headerModel = new HeaderModel();
            // Group id and thread id both take the server group id, so group events share one
            // thread per group. Priority carries the operation code.
            headerModel.setGroupId(groupModelJson.getServerGroupId());
            headerModel.setThreadId(groupModelJson.getServerGroupId());
            headerModel.setMessageFrom(groupModelJson.getFrom());
            headerModel.setMessageType(MessageModel.MESSAGE_TYPE_NEW_GROUPSMESSAGE);
            headerModel.setCreationTime(groupModelJson.getCreationTime());
            headerModel.setLastUpdateTime(groupModelJson.getLastUpdateTime());
            headerModel.setPriority(groupModelJson.getOperation());
            headerModel.setCreationTime(groupModelJson.getCreationTime());
            headerModel.setLastUpdateTime(groupModelJson.getLastUpdateTime());
            headerModel.setServerMessageId(groupModelJson.getMsgID());
            headerModel.setMessageFrom(groupModelJson.getFrom());
            // The subject shows the part of the event that changed. Operations without a branch
            // here, such as 1 and 11, leave it unset.
            if(groupModelJson.getOperation() == 0) {
                headerModel.setSubject(groupModelJson.getGroupName());
            }else if(groupModelJson.getOperation() == 2) {
                headerModel.setSubject(groupModelJson.getMembers().toString());
            }else if(groupModelJson.getOperation() == 3) {
                headerModel.setSubject(groupModelJson.getMembers().toString());
            }else if(groupModelJson.getOperation() == 5) {
                headerModel.setSubject(groupModelJson.getGroupName());
            }else if(groupModelJson.getOperation() == 4) {
                headerModel.setSubject(groupModelJson.getOwner());
            }else if(groupModelJson.getOperation() == 6) {
                headerModel.setSubject(groupModelJson.getAdmins().toString());
            }else if(groupModelJson.getOperation() == 7) {
                headerModel.setSubject(groupModelJson.getAdmins().toString());
            }else if(groupModelJson.getOperation() == 8) {
                headerModel.setSubject(groupModelJson.getFeature().toString());
            }else if(groupModelJson.getOperation() == 9) {
                headerModel.setSubject(groupModelJson.getFeature().toString());
            }else if(groupModelJson.getOperation() == 10) {
                headerModel.setSubject(groupModelJson.getMembers().toString());
            }

            // The server message id decides the result: an existing header is updated with an
            // updateGroupMessage notification, otherwise a new one is inserted with
            // addGroupMessage.
            HeaderModel headerById = dbHeaderMapper.getMessageHeaderById(headerModel.getServerMessageId(), false);
            if (headerById != null && headerById.getServerMessageId() >= 0) {
                dbHeaderMapper.update(headerModel);
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateGroupMessage, headerModel);
            } else {
                dbHeaderMapper.insert(headerModel);
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.addGroupMessage, headerModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // maps a presence string to the member status code, "1" by default
    public String getStatus(String status) {
        // Codes are numeric strings so the removal pass in insertGroup can parse them. For example
        // "busy" gives "2", and any code from "1" to "3" is above 0, which keeps such members
        // eligible for removal.
        String status_ = "";
        switch (status) {
            case "available":
                status_ = "1";
                break;
            case "busy":
                status_ = "2";
                break;
            case "unavailable":
                status_ = "3";
                break;
            default:
                status_ = "1";
        }
        return status_;
    }
    /**
     * Returns the first index whose string entry, or whose object's cashew_id, equals id, and -1
     * when none matches or the array is empty. For example, id "b" in ["a", {"cashew_id":"b"}]
     * gives 1.
     */
    int getStringIndexOfJSONArray(JSONArray jsonArray, String id) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                if (jsonArray.get(i) instanceof String) {
                    String value = (String) jsonArray.get(i);
                    if (id.equals(value)) return i;
                } else {
                    // An entry that is neither a string nor an object makes getJSONObject throw.
                    // The exception is printed and that entry is skipped.
                    JSONObject json = jsonArray.getJSONObject(i);
                    if (json.has("cashew_id") &&
                            id.equals(json.getString("cashew_id"))) {
                        return i;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }
}
