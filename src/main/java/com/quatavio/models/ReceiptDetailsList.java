/*
 * Holds one receipt detail row, built in a single constructor call and read through get-prefixed
 * accessors.
 */
package com.quatavio.models;

public class ReceiptDetailsList {
    /**
     * FarmerNo is stored but has no accessor, so only code in this package can read it. TotalKgs
     * is text, not a number.
     */
    String FarmerNo,
        ReceiptDate, CaptureTime, TotalKgs;
    int CollectionNumber;

    public ReceiptDetailsList(String FarmerNo, String ReceiptDate, int CollectionNumber,
                              String CaptureTime, String TotalKgs

    ) {

        this.FarmerNo = FarmerNo;
        this.ReceiptDate = ReceiptDate;
        this.CollectionNumber = CollectionNumber;
        this.CaptureTime = CaptureTime;
        this.TotalKgs = TotalKgs;

    }



    public String getReceiptDate() { return this.ReceiptDate; }
    public int getCollectionNumber() { return this.CollectionNumber; }
    public String getCaptureTime() { return this.CaptureTime; }
    public String getTotalKgs() { return this.TotalKgs; }
}
