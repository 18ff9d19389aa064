/*
 * A value object for one payment row. The constructor copies fourteen positional arguments into
 * fields, and each accessor (no "get" prefix) returns one field unchanged. Text values such as the
 * quantity and account number stay as strings and amounts are doubles, so nothing here parses,
 * rounds or checks any value.
 */
package com.quatavio.models;

/**
 * Holds one payment line. Fields are package-private and non-final, so only code in
 * com.quatavio.models can change them after construction.
 */
public class BonusPaymentList {
    String RecordIndex, prCloseDate, fppYear, fppMonth, fpProduceQuantity,
        ddiShortName, ddiName, FeppAccountNo;
    /**
     * Amounts are binary floating point, so a value like 0.1 is held only approximately, and sums
     * built from these fields can differ from the exact decimal in the last places.
     */
    double fpProducePay, fpProducePayRate,
            fpTotalIncome, fpDeductions, pdRemittanceCharges,
            fpNetPay;

    /**
     * The parameters are eight Strings followed by six doubles, bound by position only. Swapping
     * two arguments of the same type still compiles and silently stores the values in the wrong
     * fields. Null strings are stored as given.
     */
    public BonusPaymentList(String RecordIndex, String prCloseDate, String fppYear, String fppMonth,
                            String fpProduceQuantity, String ddiShortName, String ddiName, String FeppAccountNo,
                         double fpProducePay, double fpProducePayRate, double fpTotalIncome,
                         double fpDeductions, double pdRemittanceCharges, double fpNetPay

    ) {

        this.RecordIndex = RecordIndex;
        this.prCloseDate = prCloseDate;
        this.fppYear = fppYear;
        this.fppMonth = fppMonth;
        this.fpProduceQuantity = fpProduceQuantity;
        this.ddiShortName = ddiShortName;
        this.ddiName = ddiName;
        this.FeppAccountNo = FeppAccountNo;
        this.fpProducePay = fpProducePay;
        this.fpProducePayRate = fpProducePayRate;
        this.fpTotalIncome = fpTotalIncome;
        this.fpDeductions = fpDeductions;
        this.pdRemittanceCharges = pdRemittanceCharges;
        this.fpNetPay = fpNetPay;
    }



    public String RecordIndex() { return this.RecordIndex; }
    public String prCloseDate() { return this.prCloseDate; }
    public String fppYear() { return this.fppYear; }
    public String fppMonth() { return this.fppMonth; }
    public String fpProduceQuantity() { return this.fpProduceQuantity; }
    public String ddiShortName() { return this.ddiShortName; }
    public String ddiName() { return this.ddiName; }
    public String FeppAccountNo() { return this.FeppAccountNo; }
    public double fpProducePay() { return this.fpProducePay; }
    public double fpProducePayRate() { return this.fpProducePayRate; }
    public double fpTotalIncome() { return this.fpTotalIncome; }
    public double fpDeductions() { return this.fpDeductions; }
    public double pdRemittanceCharges() { return this.pdRemittanceCharges; }
    public double fpNetPay() { return this.fpNetPay; }
}
