/*
 * Stand-in for the cooperative's HTTP API, which can't be had. It is on the test class path only:
 * tests start it with ApiServer.start(), and `mvn test-compile exec:java` runs it alone on
 * 127.0.0.1:8089, the port of the app's URL settings in strings.xml. Every answer is computed from
 * the data in seed.json (loaded fresh at each start, dates relative to today) and the request:
 * POST api/<Name> with a JSON body, the password grant at /token, the terms page at /terms.
 * PaySubscription stands in for billing and always answers unpaid; PINs that would go out by SMS
 * are printed. Only test code marks a subscriber paid, through subscriber(index).
 */
package com.quatavio.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer implements HttpHandler {
    /** The port of _URL_API, _URL_TOKEN and _URL_TERMS in strings.xml. */
    public static final int PORT = 8089;
    static final int TOKEN_SECONDS = 3600;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter ISSUED = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    /** The calls the app makes before it holds a token. */
    static final List<String> OPEN = Arrays.asList("Login", "ResetPin", "RestoreAccount", "Signup", "Register", "Activate",
            "Companies", "Factories", "Farmer", "Subscribers");
    final JSONObject data;
    final HttpServer http;
    final Map<String, Long> tokens = new HashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Random random = new Random();
    int code;

    ApiServer() throws Exception {
        try (InputStream in = ApiServer.class.getResourceAsStream("/seed.json")) {
            data = new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        http.createContext("/", this);
        http.start();
    }

    public static ApiServer start() throws Exception {
        return new ApiServer();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("API stand-in listening on http://127.0.0.1:" + PORT + "/");
        Thread.currentThread().join();
    }

    public void stop() {
        http.stop(0);
    }

    /** The live record of a subscriber, for tests (e.g. to set "paid" or read a PIN sent by SMS). */
    public JSONObject subscriber(int index) {
        return find("subscribers", "RecordIndex", index);
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), in = new String(x.getRequestBody().readAllBytes(), UTF_8), name = path.substring(path.lastIndexOf('/') + 1);
        Object out;
        synchronized (this) {
            code = 200;
            try {
                if (path.equals("/terms")) out = data.getString("terms");
                else if (path.equals("/token")) out = token(in);
                else if (!OPEN.contains(name) && !authorized(x.getRequestHeaders().getFirst("Authorization")))
                    out = reply(401, obj("Message", "Authorization has been denied for this request."));
                else out = call(name, in.isEmpty() ? new JSONObject() : new JSONObject(in));
            } catch (NoSuchElementException e) {
                out = msg(404, 0, "Not Found", e.getMessage());
            } catch (Exception e) {
                out = msg(400, 0, "Error", String.valueOf(e.getMessage()));
            }
        }
        byte[] bytes = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "application/pdf" : out instanceof String ? "text/html" : "application/json");
        x.sendResponseHeaders(code, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    Object call(String name, JSONObject q) throws Exception {
        JSONObject s, m, sub;
        JSONArray rows = new JSONArray();
        switch (name) {
            case "Login":
                s = get("subscribers", "RecordIndex", q.get("SubscriberID"));
                if (!s.getString("PIN").equals(q.optString("Pin"))) return msg(400, 0, "Login Failed", "Wrong PIN.");
                return session(s, q.optString("SerialNumber"));
            case "ResetPin":
                s = get("subscribers", "RecordIndex", q.get("SubscriberID"));
                if (!s.getString("psubPhoneNumber").equals(q.optString("PhoneNumber"))) return msg(400, 0, "Reset Failed", "Phone number does not match.");
                sms(s.put("PIN", String.valueOf(1000 + random.nextInt(9000))));
                return msg(200, s.getInt("RecordIndex"), "PIN Reset", "A new PIN has been sent to " + s.getString("psubPhoneNumber"));
            case "LogOut":
                Integer id = sessions.remove(q.optString("SessionId"));
                return id == null ? msg(404, 0, "Logout Failed", "No open session.") : msg(200, id, "Logged Out", "Session closed.");
            case "RestoreAccount":
                for (JSONObject r : all("subscribers", "psubOwnerID", q.optString("NationalID")))
                    if (r.getString("psubPhoneNumber").equals(q.optString("PhoneNumber")) && r.getString("PIN").equals(q.optString("Pin")))
                        return msg(200, get("subscriptions", "SubscriberID", r.get("RecordIndex")).getInt("RecordIndex"), r.getString("psubGUID"), r.getString("psubGUID"));
                return msg(404, 0, "Restore Failed", "No account matches this ID, phone number and PIN.");
            case "Signup":
                m = null;
                for (JSONObject r : all("members", "Number", q.optString("MemberNo")))
                    if (company(r).getString("ptnCode").equals(q.optString("ptnCode"))) m = r;
                if (m == null) throw new NoSuchElementException("No member " + q.optString("MemberNo") + " in this company.");
                if (registered(m)) return msg(409, 0, "Signup Failed", "Member already registered.");
                String[] other = (m.getString("OtherNames") + " ").split(" ", 2);
                s = subscriber(q, m.getString("FirstName"), other[0], other[1].trim(), q.getString("Pin"), true);
                return msg(200, link(s, m), "Signed Up", s.getString("psubGUID"));
            case "Register":
                m = get("members", "Index", q.get("MemberIndex"));
                if (registered(m)) return msg(409, 0, "Registration Failed", "Member already registered.");
                s = subscriber(q, q.getString("FirstName"), q.getString("MiddleName"), q.getString("LastName"), String.valueOf(1000 + random.nextInt(9000)), false);
                sms(s);
                return msg(200, link(s, m), s.getString("psubGUID"), "Registered");
            case "Activate":
                sub = get("subscriptions", "RecordIndex", q.get("SubIndex"));
                s = get("subscribers", "RecordIndex", sub.get("SubscriberID"));
                if (!s.getString("PIN").equals(q.optString("OldPin"))) return msg(400, 0, "Activation Failed", "Old PIN does not match.");
                s.put("PIN", q.getString("NewPin")).put("psubActivated", true).put("psubApproved", true);
                return msg(200, sub.getInt("RecordIndex"), "Activated", s.getString("psubGUID"));
            case "AddAccount":
                s = get("subscribers", "RecordIndex", q.get("SubscriberID"));
                m = get("members", "Index", q.get("MemberIndex"));
                if (registered(m)) return msg(409, 0, "Add Account Failed", "Member already registered.");
                return msg(200, link(s, m), "Account Added", "Member " + m.getString("Number") + " added.");
            case "ChangePin":
                s = get("subscribers", "RecordIndex", q.get("SubscriberID"));
                // the app sends both PINs as numbers, so a leading 0 is gone: compare as numbers, store four digits
                if (Integer.parseInt(s.getString("PIN")) != q.optInt("OldPin", -1)) return msg(400, 0, "Change Failed", "Old PIN does not match.");
                s.put("PIN", String.format("%04d", q.getInt("NewPin")));
                return msg(200, s.getInt("RecordIndex"), "PIN Changed", "PIN changed. Please log in again.");
            case "ChangePhone":
                s = get("subscribers", "RecordIndex", q.get("SubscriberID")).put("psubPhoneNumber", q.getString("PhoneNumber"));
                return msg(200, s.getInt("RecordIndex"), "Phone Changed", "Phone number changed.");
            case "PaySubscription":
                return msg(402, 0, "Not Paid", "Payment not received.");
            case "Subscriber":
                return rows.put(row(get("subscribers", "psubGUID", q.optString("SubID"))));
            case "Subscribers":
                m = lookup(q);
                if (m != null) for (JSONObject r : all("subscriptions", "MemberIndex", m.get("Index")))
                    rows.put(row(get("subscribers", "RecordIndex", r.get("SubscriberID"))));
                return rows;
            case "Companies":
                return data.getJSONArray("companies");
            case "Factories":
                for (JSONObject f : all("factories", "FryCompany", q.get("CompanyID"))) {
                    JSONObject c = get("companies", "RecordIndex", f.get("FryCompany"));
                    rows.put(new JSONObject(f.toString()).put("ptnCode", c.get("ptnCode")).put("ptnName", c.get("ptnName")));
                }
                return rows;
            case "Farmer":
                m = lookup(q);
                if (m == null) throw new NoSuchElementException("No member " + q.optString("MemberNo") + " in this factory.");
                return m;
            case "Subscriptions":
                for (JSONObject r : all("subscriptions", "SubscriberID", q.get("SubscriberID"))) {
                    s = get("subscribers", "RecordIndex", r.get("SubscriberID"));
                    m = get("members", "Index", r.get("MemberIndex"));
                    JSONObject f = factory(m), c = company(m);
                    rows.put(row(s).put("RecordIndex", r.get("RecordIndex")).put("SubscriberID", s.get("RecordIndex")).put("MemberIndex", m.get("Index"))
                            .put("MemberNo", m.get("Number")).put("PartnerBusiness", c.get("ptnCoID")).put("ptnCoID", c.get("ptnCoID"))
                            .put("ptnCode", c.get("ptnCode")).put("ptnName", c.get("ptnName")).put("ptnHostUrl", c.get("ptnHostUrl"))
                            .put("FryPrefix", f.get("FryPrefix")).put("FryTitle", f.get("FryTitle")).put("FarmerFactory", f.get("FryID")).put("FryID", f.get("FryID")));
                }
                return rows;
            case "MTDYTD":
                LocalDate day = LocalDate.parse(q.getString("Date"));
                m = member(q);
                return obj("Index", q.getInt("SubIndex"), "EffectiveDate", day.atStartOfDay().format(TIME),
                        "MTD", kg(m, day.withDayOfMonth(1), day), "YTD", kg(m, day.withDayOfYear(1), day));
            case "AdvanceBalance":
                return msg(200, q.getInt("SubIndex"), "Advance Balance", String.format(Locale.US, "%.2f", balance(member(q))));
            case "Receipts":
                m = member(q);
                for (JSONObject d : deliveries(m, LocalDate.parse(q.getString("From")), LocalDate.parse(q.getString("To"))))
                    rows.put(obj("FarmerNo", m.get("Number"), "CollDate", date(d).atStartOfDay().format(TIME),
                            "ReceiptNo", d.get("ReceiptNo"), "Bags", d.getJSONArray("bags").length(), "Quantity", weight(d)));
                return rows;
            case "ReceiptDetails":
                m = member(q);
                for (JSONObject d : all("deliveries", "ReceiptNo", q.optString("ReceiptNo"))) {
                    if (d.getInt("member") != m.getInt("Index")) continue;
                    JSONArray bags = d.getJSONArray("bags");
                    for (int i = 0; i < bags.length(); i++)
                        rows.put(obj("FarmerNo", m.get("Number"), "CollDate", date(d).atStartOfDay().format(TIME),
                                "CollectionNumber", i + 1, "CaptureTime", date(d) + "T" + bags.getJSONArray(i).getString(1) + ":00",
                                "Quantity", bags.getJSONArray(i).getDouble(0)));
                }
                return rows;
            case "Agreements":
                for (JSONObject a : all("agreements", "FactoryId", q.optString("FryID"))) rows.put(a);
                return rows;
            case "CreditLimit":
                return rows.put(limit(q));
            case "ApplyAdvance":
                double amount = Double.parseDouble(q.getString("Amount")), allowed = limit(q).getDouble("fpAdvanceLimit");
                if (amount <= 0 || amount > allowed) return msg(400, 0, "Advance Declined", "Your advance limit is Ksh." + allowed);
                data.getJSONArray("advances").put(obj("member", member(q).get("Index"), "daysAgo", 0, "amount", amount));
                return msg(200, data.getJSONArray("advances").length(), "Advance Approved", "Ksh." + amount + " will be paid to your account.");
            case "Payslips":
                LocalDate from = LocalDate.parse(q.getString("From")), to = LocalDate.parse(q.getString("To"));
                for (JSONObject p : payments(member(q), "payslip")) {
                    LocalDate close = period(p).plusMonths(1).minusDays(1);
                    if (!close.isBefore(from) && !close.isAfter(to)) rows.put(payslip(p));
                }
                return rows;
            case "Bonuses":
            case "FinalPayments":
                for (JSONObject p : payments(member(q), name.equals("Bonuses") ? "bonus" : "final"))
                    if (q.getInt("Year") == 0 || q.getInt("Year") == period(p).getYear()) rows.put(payslip(p));
                return rows;
            case "PayslipDetails":
                for (JSONObject p : all("payments", "RecordIndex", q.get("RecordIndex")))
                    if (p.getInt("member") == member(q).getInt("Index")) return p.getJSONArray("lines");
                return rows;
            case "MonthStatement":
            case "AnnualStatement":
                return statement(member(q), q.getInt("Year"), name.equals("MonthStatement") ? q.getInt("Month") : 0);
            default:
                throw new NoSuchElementException("No API call " + name);
        }
    }

    /** The OAuth password grant: user name SubID, password the subscriber's PIN. */
    Object token(String form) throws Exception {
        Map<String, String> f = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            f.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        JSONObject s = find("subscribers", "psubGUID", f.get("username"));
        // Any grant_type other than password also answers invalid_grant here, where RFC 6749 uses
        // unsupported_grant_type for that case.
        if (!"password".equals(f.get("grant_type")) || s == null || !s.getString("PIN").equals(f.get("password")))
            return reply(400, obj("error", "invalid_grant", "error_description", "The user name or PIN is incorrect."));
        String token = UUID.randomUUID().toString().replace("-", "");
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC), expires = now.plusSeconds(TOKEN_SECONDS);
        tokens.put(token, expires.toInstant().toEpochMilli());
        return obj("access_token", token, "token_type", "bearer", "expires_in", TOKEN_SECONDS, "userName", s.get("psubGUID"),
                ".issued", now.format(ISSUED), ".expires", expires.format(ISSUED));
    }

    boolean authorized(String header) {
        Long expires = header == null ? null : tokens.get(header.replaceFirst("^Bearer ", ""));
        return expires != null && expires > System.currentTimeMillis();
    }

    /** Opens a session: 200 when the subscription is paid, else 412 with PINStatus 2. */
    JSONObject session(JSONObject s, String device) throws Exception {
        String id = UUID.randomUUID().toString();
        sessions.put(id, s.getInt("RecordIndex"));
        boolean paid = s.getBoolean("paid");
        LocalDateTime now = LocalDateTime.now();
        return reply(paid ? 200 : 412, obj("Subscriber", row(s).get("psubName"), "DeviceID", device, "NationalID", s.get("psubOwnerID"),
                "PhoneNumber", s.get("psubPhoneNumber"), "UserName", s.get("psubGUID"), "PINStatus", paid ? 1 : 2, "SessionId", id,
                "SessionType", "Login", "StartTime", now.format(TIME), "Date", now.toLocalDate().atStartOfDay().format(TIME),
                "OTPexpiryTime", now.plusMinutes(5).format(TIME), "MonthlyFee", data.get("MonthlyFee"),
                "AnnualFee", data.get("AnnualFee"), "Subscriptionexpiry", (paid ? now.plusDays(30) : now).format(TIME)));
    }

    /** Stands in for the SMS gateway that would send a subscriber a new PIN. */
    void sms(JSONObject s) throws Exception {
        System.out.println("SMS to " + s.getString("psubPhoneNumber") + ": your PIN is " + s.getString("PIN"));
    }

    JSONObject subscriber(JSONObject q, String first, String middle, String last, String pin, boolean active) throws Exception {
        JSONArray all = data.getJSONArray("subscribers");
        JSONObject s = obj("RecordIndex", all.length() + 1, "psubGUID", UUID.randomUUID().toString(), "PIN", pin, "paid", false,
                "psubOwnerID", q.getString("NationalID"), "psubPhoneNumber", q.getString("PhoneNumber"), "psubFirstName", first,
                "psubMiddleName", middle, "psubLastName", last, "psubDoB", q.getString("DateofBirth"),
                "psubGender", q.getString("Gender"), "psubRegistrationDate", LocalDateTime.now().format(TIME), "psubActivated", active,
                "psubApproved", active, "psubBlocked", false);
        all.put(s);
        return s;
    }

    /** Links a member to a subscriber and returns the subscription's index. */
    int link(JSONObject s, JSONObject m) throws Exception {
        JSONArray all = data.getJSONArray("subscriptions");
        all.put(obj("RecordIndex", all.length() + 1, "SubscriberID", s.get("RecordIndex"), "MemberIndex", m.get("Index")));
        return all.length();
    }

    boolean registered(JSONObject m) throws Exception {
        return find("subscriptions", "MemberIndex", m.get("Index")) != null;
    }

    /** A subscriber as the API shows it: without PIN and payment flag, with the full name. */
    JSONObject row(JSONObject s) throws Exception {
        JSONObject r = new JSONObject(s.toString());
        r.remove("PIN");
        r.remove("paid");
        return r.put("psubName", s.getString("psubFirstName") + " " + s.getString("psubMiddleName") + " " + s.getString("psubLastName"));
    }

    /** The member of the subscription SubIndex. */
    JSONObject member(JSONObject q) throws Exception {
        return get("members", "Index", get("subscriptions", "RecordIndex", q.get("SubIndex")).get("MemberIndex"));
    }

    /** The member with MemberNo in factory FactoryID of company CompanyID, or null. */
    JSONObject lookup(JSONObject q) throws Exception {
        for (JSONObject m : all("members", "Number", q.optString("MemberNo")))
            if (m.getInt("factory") == q.getInt("FactoryID") && factory(m).getInt("FryCompany") == q.getInt("CompanyID")) return m;
        return null;
    }

    JSONObject factory(JSONObject m) throws Exception {
        return get("factories", "RecordIndex", m.get("factory"));
    }

    JSONObject company(JSONObject m) throws Exception {
        return get("companies", "RecordIndex", factory(m).get("FryCompany"));
    }

    LocalDate date(JSONObject delivery) throws Exception {
        return LocalDate.now().minusDays(delivery.getInt("daysAgo"));
    }

    /** The member's deliveries from one day to another, both included, oldest first. */
    List<JSONObject> deliveries(JSONObject m, LocalDate from, LocalDate to) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject d : all("deliveries", "member", m.get("Index")))
            if (!date(d).isBefore(from) && !date(d).isAfter(to)) list.add(d);
        list.sort(Comparator.comparingInt(d -> -d.optInt("daysAgo")));
        return list;
    }

    double kg(JSONObject m, LocalDate from, LocalDate to) throws Exception {
        double kg = 0;
        for (JSONObject d : deliveries(m, from, to)) kg += weight(d);
        return round(kg, 10);
    }

    /** The kilos of a delivery's bags. */
    static double weight(JSONObject delivery) throws Exception {
        double kg = 0;
        for (int i = 0; i < delivery.getJSONArray("bags").length(); i++) kg += delivery.getJSONArray("bags").getJSONArray(i).getDouble(0);
        return round(kg, 10);
    }

    double balance(JSONObject m) throws Exception {
        double sum = 0;
        for (JSONObject a : all("advances", "member", m.get("Index"))) sum += a.getDouble("amount");
        return sum;
    }

    static double round(double value, int scale) {
        return (double) Math.round(value * scale) / scale;
    }

    /** The member's payments of one kind, oldest first. */
    List<JSONObject> payments(JSONObject m, String kind) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : all("payments", "member", m.get("Index"))) if (p.getString("kind").equals(kind)) list.add(p);
        list.sort(Comparator.comparingInt(p -> -p.optInt("monthsAgo")));
        return list;
    }

    /** The first day of the month a payment is for. */
    LocalDate period(JSONObject p) throws Exception {
        return LocalDate.now().minusMonths(p.getInt("monthsAgo")).withDayOfMonth(1);
    }

    /** A payment's slip: the month's kilos at its rate, plus its income lines (type 1), less its deductions (type 2) and charges. */
    JSONObject payslip(JSONObject p) throws Exception {
        JSONObject m = get("members", "Index", p.get("member"));
        LocalDate start = period(p), end = start.plusMonths(1).minusDays(1);
        double kg = kg(m, start, end), pay = round(kg * p.getDouble("rate"), 100), income = pay, deductions = 0;
        for (int i = 0; i < p.getJSONArray("lines").length(); i++) {
            JSONObject line = p.getJSONArray("lines").getJSONObject(i);
            if (line.getInt("fpiType") == 1) income += line.getDouble("feAmount");
            else deductions += line.getDouble("feAmount");
        }
        return obj("RecordIndex", p.get("RecordIndex"), "prCloseDate", end.atStartOfDay().format(TIME),
                "fppYear", String.valueOf(start.getYear()), "fppMonth", start.getMonth().getDisplayName(TextStyle.FULL, Locale.UK),
                "fpProduceQuantity", String.valueOf(kg), "fpProducePay", pay, "fpProducePayRate", p.get("rate"),
                "fpTotalIncome", round(income, 100), "fpDeductions", round(deductions, 100), "ddiShortName", p.get("ddiShortName"),
                "ddiName", p.get("ddiName"), "FeppAccountNo", p.get("FeppAccountNo"),
                "pdRemittanceCharges", p.get("pdRemittanceCharges"),
                "fpNetPay", round(income - deductions - p.getDouble("pdRemittanceCharges"), 100));
    }

    /**
     * Credit for loan type LoanType of the member's factory: the average net pay of the member's
     * payslips times the agreement's months; the advance limit is this year's kilos at the
     * agreement's rate per kilo, at most the credit limit, less the advances already taken.
     */
    JSONObject limit(JSONObject q) throws Exception {
        JSONObject m = member(q), agreement = null;
        for (JSONObject a : all("agreements", "FactoryId", factory(m).get("FryID")))
            if (a.getInt("LoanType") == q.getInt("LoanType")) agreement = a;
        if (agreement == null) throw new NoSuchElementException("No agreement for loan type " + q.get("LoanType"));
        List<JSONObject> slips = payments(m, "payslip");
        double kg = 0, net = 0;
        for (JSONObject p : slips) {
            JSONObject slip = payslip(p);
            kg += slip.getDouble("fpProduceQuantity");
            net += slip.getDouble("fpNetPay");
        }
        int n = Math.max(slips.size(), 1);
        LocalDate today = LocalDate.now();
        double yearKg = kg(m, today.withDayOfYear(1), today), credit = round(net / n * agreement.getInt("months"), 100);
        double advance = round(Math.max(0, Math.min(yearKg * agreement.getDouble("ratePerKg"), credit) - balance(m)), 100);
        return obj("NoofPayments", slips.size(), "fpAvgKg", round(kg / n, 10), "fpNetPayAvg", round(net / n, 100),
                "fpCreditLimit", credit, "fpKgTD", yearKg, "fpAdvanceLimit", advance, "Status", advance > 0 ? 1 : 0,
                "Remark", advance > 0 ? "Advance available" : "No advance available");
    }

    /** The member's deliveries of one month, or month totals of the year when month is 0, as a PDF. */
    byte[] statement(JSONObject m, int year, int month) throws Exception {
        List<String> lines = new ArrayList<>(Arrays.asList(company(m).getString("ptnName") + " - " + factory(m).getString("FryTitle"),
                "Member " + m.getString("Number") + "  " + m.getString("Name"),
                (month == 0 ? "Annual statement " : "Statement for " + Month.of(month).getDisplayName(TextStyle.FULL, Locale.UK) + " ") + year, ""));
        LocalDate start = LocalDate.of(year, month == 0 ? 1 : month, 1), end = month == 0 ? start.plusYears(1).minusDays(1) : start.plusMonths(1).minusDays(1);
        if (month == 0) {
            for (LocalDate s = start; s.isBefore(end); s = s.plusMonths(1))
                lines.add(s.getMonth().getDisplayName(TextStyle.FULL, Locale.UK) + ":  " + deliveries(m, s, s.plusMonths(1).minusDays(1)).size()
                        + " deliveries  " + kg(m, s, s.plusMonths(1).minusDays(1)) + " Kg");
        } else {
            for (JSONObject d : deliveries(m, start, end))
                lines.add(date(d) + "  Receipt " + d.getString("ReceiptNo") + "  " + d.getJSONArray("bags").length() + " bags  "
                        + weight(d) + " Kg");
        }
        lines.add("");
        lines.add("Total: " + kg(m, start, end) + " Kg");
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                text.beginText();
                text.setFont(PDType1Font.HELVETICA, 11);
                text.setLeading(15);
                text.newLineAtOffset(50, 740);
                for (String line : lines) {
                    text.showText(line);
                    text.newLine();
                }
                text.endText();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    JSONObject msg(int status, int id, String title, String message) {
        return reply(status, obj("Id", id, "Title", title, "Message", message));
    }

    static JSONObject obj(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return new JSONObject(map);
    }

    JSONObject reply(int status, JSONObject body) {
        code = status;
        return body;
    }

    List<JSONObject> all(String table, String key, Object value) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray rows = data.optJSONArray(table);
        for (int i = 0; i < rows.length(); i++)
            if (String.valueOf(rows.optJSONObject(i).opt(key)).equals(String.valueOf(value))) list.add(rows.optJSONObject(i));
        return list;
    }

    JSONObject find(String table, String key, Object value) {
        List<JSONObject> list = all(table, key, value);
        return list.isEmpty() ? null : list.get(0);
    }

    JSONObject get(String table, String key, Object value) {
        JSONObject row = find(table, key, value);
        if (row == null) throw new NoSuchElementException("No " + table + " with " + key + " " + value);
        return row;
    }
}
