/*
 * Holds one message download as four lists: changed messages, plus the ids of messages deleted,
 * marked read and marked unread. The two CSV helpers walk the message list and collect the
 * distinct user ids or group ids it refers to, so those users and groups can be looked up
 * together.
 */
package com.sollaren.customappbuilder.models;

import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Response of GET /api/v1/messages: the new or changed messages and the ids of messages deleted,
 * read or unread since the last download.
 */
public class MessageData extends BaseModel {
    private List<Message> Messages;
    private List<Long> DeletedMessages;
    private List<Long> ReadMessages;
    private List<Long> UnreadMessages;

    public List<Message> getMessages() {
        return Messages;
    }

    public List<Long> getDeletedMessages() {
        return DeletedMessages;
    }

    public List<Long> getReadMessages() {
        return ReadMessages;
    }

    public List<Long> getUnreadMessages() {
        return UnreadMessages;
    }

    /**
     * The distinct ids of the senders and user recipients of the messages.
     */
    public UniqueUserIdsInfo getUniqueUserIdsCsv() {
        // A LinkedHashSet drops repeats and keeps first-seen order. For example, sender 5 with
        // recipients 5 and 7 yields count 2 and "5,7".
        Set<Integer> ids = new LinkedHashSet<>();
        // Messages must be non-null here; an empty list gives a count of 0.
        for (Message message : Messages) {
            if (message.getSender() != null) {
                ids.add(message.getSender().getId());
            }
            // Recipients and their user list are dereferenced with no null check, so every message
            // needs both set. Only the sender is optional.
            for (User user : message.getRecipients().getUsers()) {
                ids.add(user.getId());
            }
        }
        // The count is the set size, so it always equals the number of ids joined into the CSV.
        return new UniqueUserIdsInfo(ids.size(), TextUtils.join(",", ids));
    }

    /**
     * The distinct ids of the group recipients of the messages.
     */
    public UniqueGroupIdsInfo getUniqueGroupsIdsCsv() {
        // Same approach as the user ids, over group recipients only; senders are not included
        // here.
        Set<Long> ids = new LinkedHashSet<>();
        for (Message message : Messages) {
            for (Group group : message.getRecipients().getGroups()) {
                ids.add(group.getGroupId());
            }
        }
        return new UniqueGroupIdsInfo(ids.size(), TextUtils.join(",", ids));
    }

    public static class UniqueUserIdsInfo {
        private final int count;
        private final String userIdsCsv;

        UniqueUserIdsInfo(int count, String userIdsCsv) {
            this.count = count;
            this.userIdsCsv = userIdsCsv;
        }

        public int getCount() {
            return count;
        }

        public String getUserIdsCsv() {
            return userIdsCsv;
        }
    }

    public static class UniqueGroupIdsInfo {
        private final int count;
        private final String groupIdsCsv;

        UniqueGroupIdsInfo(int count, String groupIdsCsv) {
            this.count = count;
            this.groupIdsCsv = groupIdsCsv;
        }

        public int getCount() {
            return count;
        }

        public String getGroupIdsCsv() {
            return groupIdsCsv;
        }
    }
}
