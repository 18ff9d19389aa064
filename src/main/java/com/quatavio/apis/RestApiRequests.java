package com.quatavio.apis;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.quatavio.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The app's client for the cooperative's API. Every call POSTs a JSON body to R.string._URL_API
 * plus its name, with the stored token as a bearer token; the token itself is a password grant
 * posted to R.string._URL_TOKEN. Each call stores its HTTP status in the default preferences
 * under the key its callers read (0 when nothing answered) before it returns the body, error
 * bodies included, or "-8080" when the server can't be reached.
 */
public class RestApiRequests {
    private final Context context;
    private final SharedPreferences prefs;

    public RestApiRequests(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isOnline() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isJSONValid(String text) {
        try {
            new JSONObject(text);
        } catch (JSONException e) {
            try {
                new JSONArray(text);
            } catch (JSONException e1) {
                return false;
            }
        }
        return true;
    }

    /** Minutes since the stored ".issued" time, which the token endpoint sends in RFC 1123 form. */
    public long token_minutes() {
        try {
            return (System.currentTimeMillis() - new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                    .parse(prefs.getString(".issued", "")).getTime()) / 60000;
        } catch (ParseException e) {
            return 0;
        }
    }

    public String getTokenMain(String SubID, String Pin) {
        return body(null, context.getString(R.string._URL_TOKEN), "application/x-www-form-urlencoded",
                "grant_type=password&username=" + Uri.encode(SubID) + "&password=" + Uri.encode(Pin));
    }

    public String Login(int SubscriberID, String SubID, String Pin, String PhoneNumber, String SerialNumber) {
        return post("loginresponse", "Login", "SubscriberID", SubscriberID, "SubID", SubID, "Pin", Pin, "PhoneNumber", PhoneNumber, "SerialNumber", SerialNumber);
    }

    public String ResetPin(int SubscriberID, String SubID, String Pin, String PhoneNumber, String SerialNumber) {
        return post("resetresponse", "ResetPin", "SubscriberID", SubscriberID, "SubID", SubID, "Pin", Pin, "PhoneNumber", PhoneNumber, "SerialNumber", SerialNumber);
    }

    public String LogOut(String SessionId) {
        return post("logoutresponse", "LogOut", "SessionId", SessionId);
    }

    public String RestoreAccount(String NationalID, String PhoneNumber, String Pin, String SerialNumber) {
        return post("restoreresponse", "RestoreAccount", "NationalID", NationalID, "PhoneNumber", PhoneNumber, "Pin", Pin, "SerialNumber", SerialNumber);
    }

    public String Signup(String NationalID, String Gender, String DateofBirth, String PhoneNumber, String SerialNumber, String IMEI, String ptnCode, String MemberNo, String Pin) {
        return post("Signupresponse", "Signup", "NationalID", NationalID, "Gender", Gender, "DateofBirth", DateofBirth, "PhoneNumber", PhoneNumber,
                "SerialNumber", SerialNumber, "IMEI", IMEI, "ptnCode", ptnCode, "MemberNo", MemberNo, "Pin", Pin);
    }

    public String registerFarmer(String RegistrationDate, String NationalID, String FirstName, String MiddleName, String LastName, String Gender, String DateofBirth,
                                 String PhoneNumber, String SerialNumber, String IMEI, String ptnCode, String FryPrefix, int MemberIndex, String MemberNo) {
        return post("regresponse", "Register", "RegistrationDate", RegistrationDate, "NationalID", NationalID, "FirstName", FirstName, "MiddleName", MiddleName,
                "LastName", LastName, "Gender", Gender, "DateofBirth", DateofBirth, "PhoneNumber", PhoneNumber, "SerialNumber", SerialNumber, "IMEI", IMEI,
                "ptnCode", ptnCode, "FryPrefix", FryPrefix, "MemberIndex", MemberIndex, "MemberNo", MemberNo);
    }

    public String activateFarmer(int SubIndex, String OldPin, String NewPin) {
        return post("activateresponse", "Activate", "SubIndex", SubIndex, "OldPin", OldPin, "NewPin", NewPin);
    }

    public String AddAccount(int SubscriberID, String ptnCode, String FryPrefix, int MemberIndex, String MemberNo) {
        return post("addaccount", "AddAccount", "SubscriberID", SubscriberID, "ptnCode", ptnCode, "FryPrefix", FryPrefix, "MemberIndex", MemberIndex, "MemberNo", MemberNo);
    }

    public String changePin(int SubscriberID, int OldPin, int NewPin) {
        return post("changePresponse", "ChangePin", "SubscriberID", SubscriberID, "OldPin", OldPin, "NewPin", NewPin);
    }

    public String ChangePhoneNo(int SubscriberID, String PhoneNumber) {
        return post("cphoneresponse", "ChangePhone", "SubscriberID", SubscriberID, "PhoneNumber", PhoneNumber);
    }

    public String applyAdvance(int SubIndex, int LoanType, String Amount) {
        return post("advanceresponse", "ApplyAdvance", "SubIndex", SubIndex, "LoanType", LoanType, "Amount", Amount);
    }

    public String PaySubscription(String SubscriberID, String SubType, String PhoneNumber) {
        return post("subresponse", "PaySubscription", "SubscriberID", SubscriberID, "SubType", SubType, "PhoneNumber", PhoneNumber);
    }

    public String subscriberDetails(String SubID) {
        return post("subresponse", "Subscriber", "SubID", SubID);
    }

    public String Companies() {
        return post("companyresponse", "Companies");
    }

    public String Factories(int CompanyID) {
        return post("factoryresponse", "Factories", "CompanyID", CompanyID);
    }

    public String getFarmer(int CompanyID, int FactoryID, String MemberNo) {
        return post("getfarmerresponse", "Farmer", "CompanyID", CompanyID, "FactoryID", FactoryID, "MemberNo", MemberNo);
    }

    public String getSubscriber(int CompanyID, int FactoryID, String MemberNo) {
        return post("getsubresponse", "Subscribers", "CompanyID", CompanyID, "FactoryID", FactoryID, "MemberNo", MemberNo);
    }

    public String subscriptions(int SubscriberID) {
        return post("subcresponse", "Subscriptions", "SubscriberID", SubscriberID);
    }

    public String getMTDYTD(int SubIndex, String Date) {
        return post("mtdytdresponse", "MTDYTD", "SubIndex", SubIndex, "Date", Date);
    }

    public String getAdvanceBalance(int SubIndex) {
        return post("abalanceresponse", "AdvanceBalance", "SubIndex", SubIndex);
    }

    public String getReceipt(int SubIndex, String From, String To) {
        return post("getreceiptresponse", "Receipts", "SubIndex", SubIndex, "From", From, "To", To);
    }

    public String getReceiptDetails(int SubIndex, String ReceiptNo) {
        return post("getrdetailresponse", "ReceiptDetails", "SubIndex", SubIndex, "ReceiptNo", ReceiptNo);
    }

    public String getPAgreements(String FryID) {
        return post("getpagreement", "Agreements", "FryID", FryID);
    }

    public String getCreditLimit(int SubIndex, int LoanType) {
        return post("getcreditlimitr", "CreditLimit", "SubIndex", SubIndex, "LoanType", LoanType);
    }

    public String getPaySlip(int SubIndex, String From, String To) {
        return post("getpayslipresponse", "Payslips", "SubIndex", SubIndex, "From", From, "To", To);
    }

    public String getPayslipDetails(int SubIndex, int RecordIndex) {
        return post("getpdetailresponse", "PayslipDetails", "SubIndex", SubIndex, "RecordIndex", RecordIndex);
    }

    /** Year 0 asks for the bonuses of every year. */
    public String getBonus(int SubIndex, int Year) {
        return post("getbonusresponse", "Bonuses", "SubIndex", SubIndex, "Year", Year);
    }

    /** Year 0 asks for the final payments of every year. */
    public String getFinalPayments(int SubIndex, int Year) {
        return post("getfpaymentsresponse", "FinalPayments", "SubIndex", SubIndex, "Year", Year);
    }

    public InputStream getMonthStatement(int SubIndex, int Year, int Month) throws IOException {
        return statement("MonthStatement", SubIndex, Year, Month);
    }

    public InputStream getAnnualStatement(int SubIndex, int Year, int Month) throws IOException {
        return statement("AnnualStatement", SubIndex, Year, Month);
    }

    /** The PDF's stream; an error status throws IOException, as the screens expect. */
    private InputStream statement(String name, int SubIndex, int Year, int Month) throws IOException {
        return open(null, context.getString(R.string._URL_API) + name, "application/json",
                json("SubIndex", SubIndex, "Year", Year, "Month", Month)).getInputStream();
    }

    private String post(String key, String name, Object... pairs) {
        return body(key, context.getString(R.string._URL_API) + name, "application/json", json(pairs));
    }

    private static String json(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return new JSONObject(map).toString();
    }

    private String body(String key, String url, String type, String content) {
        try {
            HttpURLConnection connection = open(key, url, type, content);
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "-8080";
        }
    }

    /** Sends the request and stores the HTTP status under key, when there is one. */
    private HttpURLConnection open(String key, String url, String type, String content) throws IOException {
        int status = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type + "; charset=utf-8");
            String token = prefs.getString("token", "");
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            OutputStream out = connection.getOutputStream();
            out.write(content.getBytes("UTF-8"));
            out.close();
            status = connection.getResponseCode();
            return connection;
        } finally {
            if (key != null) prefs.edit().putInt(key, status).apply();
        }
    }
}
