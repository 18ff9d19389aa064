/*
 * Stores one payslip line of two strings, two ints and an amount, fixed at construction and read
 * through get-prefixed accessors.
 */
package com.quatavio.models;

public class PayslipDetailsList {
    String fpiCode, fpiTitle;
    /**
     * Primitive ints cannot be null, so a missing value has to be mapped to some number before
     * construction.
     */
    int fpiType, fpiStatementOrder;
    double feAmount;

    public PayslipDetailsList(String fpiCode, String fpiTitle, int fpiType, int fpiStatementOrder,
                              double feAmount

    ) {

        this.fpiCode = fpiCode;
        this.fpiTitle = fpiTitle;
        this.fpiType = fpiType;
        this.fpiStatementOrder = fpiStatementOrder;
        this.feAmount = feAmount;

    }



    public String getfpiCode() { return this.fpiCode; }
    public String getfpiTitle() { return this.fpiTitle; }
    public int getfpiType() { return this.fpiType; }
    public int getfpiStatementOrder() { return this.fpiStatementOrder; }
    public double getfeAmount() { return this.feAmount; }
}
