/*
 * Holds a message's header and body together with its read state. Status and Error are written
 * through setters but not read back here.
 */
package com.sollaren.customappbuilder.models;

import org.joda.time.DateTime;

/**
 * A message received or sent by the user. A message that has not been sent yet has id -1.
 */
public class Message extends BaseModel {

    /**
     * Stays -1 until setMessageId is called, so a freshly built Message reads as unsent.
     */
    private long MessageId = -1;
    private MessageType MessageType;
    private User Sender;
    /**
     * Created up front and has no setter, so getRecipients returns this same object instead of
     * null.
     */
    private Recipients Recipients = new Recipients();
    private DateTime SentTime;
    private String Subject;
    private String Body;
    /**
     * Exposed as isRead and setRead rather than through names that match the field.
     */
    private boolean IsRead;
    private String Status;
    private String Error;

    public long getMessageId() {
        return MessageId;
    }

    public void setMessageId(long messageId) {
        MessageId = messageId;
    }

    public MessageType getMessageType() {
        return MessageType;
    }

    public void setMessageType(MessageType messageType) {
        MessageType = messageType;
    }

    public User getSender() {
        return Sender;
    }

    public void setSender(User sender) {
        Sender = sender;
    }

    public Recipients getRecipients() {
        return Recipients;
    }

    public DateTime getSentTime() {
        return SentTime;
    }

    public void setSentTime(DateTime sentTime) {
        SentTime = sentTime;
    }

    public String getSubject() {
        return Subject;
    }

    public void setSubject(String subject) {
        Subject = subject;
    }

    public String getBody() {
        return Body;
    }

    public void setBody(String body) {
        Body = body;
    }

    public boolean isRead() {
        return IsRead;
    }

    public void setRead(boolean read) {
        IsRead = read;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public void setError(String error) {
        Error = error;
    }
}
