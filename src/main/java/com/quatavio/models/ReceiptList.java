/*
 * Holds one receipt summary of five strings set by the constructor. FarmerNo has no accessor,
 * unlike the other four fields.
 */
package com.quatavio.models;

public class ReceiptList {
    /**
     * Bags and TotalKgs are text, so any numeric use needs parsing by the caller.
     */
    String FarmerNo,
        ReceiptDate, ReceiptNo, Bags, TotalKgs;

    public ReceiptList(String FarmerNo, String ReceiptDate, String ReceiptNo,
                     String Bags, String TotalKgs

    ) {

        this.FarmerNo = FarmerNo;
        this.ReceiptDate = ReceiptDate;
        this.ReceiptNo = ReceiptNo;
        this.Bags = Bags;
        this.TotalKgs = TotalKgs;

    }



    public String getReceiptDate() { return this.ReceiptDate; }
    public String getReceiptNo() { return this.ReceiptNo; }
    public String getBags() { return this.Bags; }
    public String getTotalKgs() { return this.TotalKgs; }
}
