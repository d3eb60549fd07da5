package com.fenvozo.messenger.model;

/**
 * A phone contact: the number as read, and the number in E.164 once it is parsed.
 */
public class ContactModel {
    private String displayName;
    private String orgPhoneNumber;
    private String standardPhoneNumber;
    private int contactId;

    public ContactModel(String displayName, String orgPhoneNumber, int contactId) {
        this.displayName = displayName;
        this.orgPhoneNumber = orgPhoneNumber;
        this.contactId = contactId;
    }
    public String getDisplayName() {
        return displayName;
    }
    public String getOrgPhoneNumber() {
        return orgPhoneNumber;
    }
    public String getStandardPhoneNumber() {
        return standardPhoneNumber;
    }
    public void setStandardPhoneNumber(String standardPhoneNumber) {
        this.standardPhoneNumber = standardPhoneNumber;
    }
    public int getContactId() {
        return contactId;
    }
}
