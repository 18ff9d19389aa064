/*
 * Carries one payment row with the same fourteen fields, constructor order and accessor names as
 * BonusPaymentList, but as a separate type, so a change to one does not reach the other. The
 * fields are package-private and non-final, so code in this package can still change values after
 * construction.
 */
package com.quatavio.models;

public class FinalPaymentList {
    /**
     * The quantity is held as text, so any arithmetic on it needs a parse first.
     */
    String RecordIndex, prCloseDate, fppYear, fppMonth, fpProduceQuantity,
        ddiShortName, ddiName, FeppAccountNo;
    /**
     * Doubles hold amounts inexactly, so equality tests on these values may need a tolerance
     * rather than ==.
     */
    double fpProducePay, fpProducePayRate,
            fpTotalIncome, fpDeductions, pdRemittanceCharges,
            fpNetPay;

    /**
     * The parameters are eight Strings then six doubles, bound by position only, so swapping two
     * amounts or two text values compiles without warning.
     */
    public FinalPaymentList(String RecordIndex, String prCloseDate, String fppYear, String fppMonth,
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
