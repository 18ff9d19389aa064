/*
 * Holds one subscriber row that combines member details with partner fields (ptnCode, ptnName,
 * ptnCoID, ptnHostUrl) and factory fields (FryPrefix, FryTitle, FryID), named like those in
 * CompanyList and FactoryList. The constructor copies eighteen String arguments in field order,
 * and each accessor (no "get" prefix) returns one field unchanged.
 */
package com.quatavio.models;

public class SubscriptionList {
    /**
     * FullName is stored separately from FirstName, MiddleName and LastName. Nothing here builds
     * one from the others, so they can disagree.
     */
    String RecordIndex, SubscriberID, MemberIndex, SubID, MemberNo, FirstName, MiddleName, LastName,
            FullName, NationalID, PhoneNumber, ptnCode, ptnName, ptnCoID, ptnHostUrl,
            FryPrefix, FryTitle, FryID;

    // Subscriber Constructor
    public SubscriptionList(String RecordIndex, String SubscriberID, String MemberIndex, String SubID,
                                  String MemberNo, String FirstName, String MiddleName, String LastName,
                                  String FullName, String NationalID, String PhoneNumber,
                                  String ptnCode, String ptnName, String ptnCoID, String ptnHostUrl,
                            String FryPrefix, String FryTitle, String FryID

    ) {

        // Every parameter is a String and binding is by position alone, so swapping, say,
        // FirstName and LastName compiles and stores the names in the wrong fields. Nulls are kept
        // as passed.
        this.RecordIndex = RecordIndex;
        this.SubscriberID = SubscriberID;
        this.MemberIndex = MemberIndex;
        this.SubID = SubID;
        this.MemberNo = MemberNo;
        this.FirstName = FirstName;
        this.MiddleName = MiddleName;
        this.LastName = LastName;
        this.FullName = FullName;
        this.NationalID = NationalID;
        this.PhoneNumber = PhoneNumber;
        this.ptnCode = ptnCode;
        this.ptnName = ptnName;
        this.ptnCoID = ptnCoID;
        this.ptnHostUrl = ptnHostUrl;
        this.FryPrefix = FryPrefix;
        this.FryTitle = FryTitle;
        this.FryID = FryID;
    }



    public String RecordIndex() { return this.RecordIndex; }
    public String SubscriberID() { return this.SubscriberID; }
    public String MemberIndex() { return this.MemberIndex; }
    public String SubID() { return this.SubID; }
    public String MemberNo() { return this.MemberNo; }
    public String FirstName() { return this.FirstName; }
    public String MiddleName() { return this.MiddleName; }
    public String LastName() { return this.LastName; }
    public String FullName() { return this.FullName; }
    public String NationalID() { return this.NationalID; }
    public String PhoneNumber() { return this.PhoneNumber; }
    /**
     * The accessors list ptnCoID before ptnCode, unlike the field and constructor order; this
     * order has no effect on behavior.
     */
    public String ptnCoID() { return this.ptnCoID; }
    public String ptnCode() { return this.ptnCode; }
    public String ptnName() { return this.ptnName; }
    public String ptnHostUrl() { return this.ptnHostUrl; }
    public String FryPrefix() { return this.FryPrefix; }
    public String FryTitle() { return this.FryTitle; }
    public String FryID() { return this.FryID; }
}
