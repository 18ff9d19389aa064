/*
 * Holds one partner record of six strings, set once through the constructor and read back through
 * get-prefixed accessors. The fields are package-private, so only this package can alter them.
 */
package com.quatavio.models;

public class CompanyList {
    String RecordIndex, ptnCode, ptnName, ptnCoID, ptnHostUrl, ptnPublicKey;

    /**
     * All six parameters are String, so argument order is checked only by position, and null
     * values are kept as passed.
     */
    public CompanyList(String RecordIndex, String ptnCode, String ptnName, String ptnCoID,
                       String ptnHostUrl, String ptnPublicKey

    ) {

        this.RecordIndex = RecordIndex;
        this.ptnCode = ptnCode;
        this.ptnName = ptnName;
        this.ptnCoID = ptnCoID;
        this.ptnHostUrl = ptnHostUrl;
        this.ptnPublicKey = ptnPublicKey;
    }



    public String getRecordIndex() { return this.RecordIndex; }
    public String getptnCode() { return this.ptnCode; }
    public String getptnName() { return this.ptnName; }
    public String getptnCoID() { return this.ptnCoID; }
    public String getptnHostUrl() { return this.ptnHostUrl; }
    public String getptnPublicKey() { return this.ptnPublicKey; }

}
