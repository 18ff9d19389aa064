/*
 * Holds one agreement row of six strings, set in the constructor and returned unchanged by
 * get-prefixed accessors. The package-private fields allow edits only from within this package.
 */
package com.quatavio.models;

public class PAgreementList {
    String RecordIndex, PartnerId, FactoryId, LoanType, LnRef, Description;

    /**
     * All parameters are String and positional, so the compiler cannot catch swapped PartnerId and
     * FactoryId arguments.
     */
    public PAgreementList(String RecordIndex, String PartnerId, String FactoryId, String LoanType,
                          String LnRef, String Description

    ) {

        this.RecordIndex = RecordIndex;
        this.PartnerId = PartnerId;
        this.FactoryId = FactoryId;
        this.LoanType = LoanType;
        this.LnRef = LnRef;
        this.Description = Description;
    }



    public String getRecordIndex() { return this.RecordIndex; }
    public String getPartnerId() { return this.PartnerId; }
    public String getFactoryId() { return this.FactoryId; }
    public String getLoanType() { return this.LoanType; }
    public String getLnRef() { return this.LnRef; }
    public String getDescription() { return this.Description; }
}
