/*
 * Holds one factory row of seven strings, assigned in the constructor and exposed through
 * get-prefixed accessors. It carries ptnCode and ptnName fields under the same names as
 * CompanyList's.
 */
package com.quatavio.models;

public class FactoryList{
    String RecordIndex, FryPrefix, FryTitle, FryCompany, FryID, ptnCode, ptnName;

    /**
     * The parameters are all String and matched purely by position, so reordering the arguments
     * compiles but mislabels the fields.
     */
    public FactoryList(String RecordIndex, String FryPrefix, String FryTitle, String FryCompany,
                       String FryID, String ptnCode, String ptnName

    ) {

        this.RecordIndex = RecordIndex;
        this.FryPrefix = FryPrefix;
        this.FryTitle = FryTitle;
        this.FryCompany = FryCompany;
        this.FryID = FryID;
        this.ptnCode = ptnCode;
        this.ptnName = ptnName;
    }



    public String getRecordIndex() { return this.RecordIndex; }
    public String getFryPrefix() { return this.FryPrefix; }
    public String getFryTitle() { return this.FryTitle; }
    public String getFryCompany() { return this.FryCompany; }
    public String getFryID() { return this.FryID; }
    public String getptnCode() { return this.ptnCode; }
    public String getptnName() { return this.ptnName; }
}
