/*
 * Logs into the dashboard against a stub API server for each test and drives the Supplies menu:
 * the period statement through its date-range dialog, and the month and annual statement screens
 * that download a PDF. The Printer shadow replaces PrintManager.print, so the test can call the
 * captured print adapter's onLayout and onWrite itself and compare the printed bytes with the
 * downloaded file. range opens the date-range dialog, and period accepts it, builds the
 * PeriodStatement from the intent it started and waits for loading to end.
 */
package com.quatavio.supplies;

import static com.quatavio.TestServer.DEMO_PIN;
import static com.quatavio.TestServer.DEMO_SUBID;
import static com.quatavio.fragments.HomeFragmentTest.dashboard;
import static com.quatavio.fragments.HomeFragmentTest.menu;
import static com.quatavio.fragments.HomeFragmentTest.press;
import static com.quatavio.fragments.HomeFragmentTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quatavio.MainActivity;
import com.quatavio.R;
import com.quatavio.TestServer;
import com.quatavio.stubserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;

/** The Supplies menu's period statement and the month and annual statement PDFs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SuppliesTest.Printer.class)
public class SuppliesTest {
    private ApiServer server;
    private MainActivity main;

    /** Keeps what the app hands to the print framework, which Robolectric never calls. */
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * Static because the shadow instance is created by Robolectric; each print call overwrites
         * it, and the test reads it right after selecting the print item.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            // No PrintJob is returned; only the adapter is kept.
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        main = dashboard(server, 1, DEMO_SUBID, DEMO_PIN);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AlertDialog range() {
        // Opens the Supplies menu from ltSupplies and picks its first dropdown entry, which shows
        // the date-range dialog returned next.
        menu(main, R.id.ltSupplies, R.id.dropdown_menu1);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private PeriodStatement period(AlertDialog range) throws Exception {
        press(range, DialogInterface.BUTTON_POSITIVE);
        // The intent that main started is passed to buildActivity, so PeriodStatement gets
        // whatever the range dialog put into it.
        PeriodStatement p = Robolectric.buildActivity(PeriodStatement.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Waits until the latest alert dialog is no longer showing before the caller reads the
        // list and totals.
        TestServer.await(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return p;
    }

    @Test
    public void periodListsDeliveriesWithTotalsAndBagsOrNothing() throws Exception {
        AlertDialog range = range();
        range.findViewById(R.id.btnFrom).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Sets From to 30 days back through the date picker, whose months are zero-based: a date
        // in March gives getMonthValue() 3 and updateDate month 2.
        LocalDate from = LocalDate.now().minusDays(30);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        PeriodStatement p = period(range);
        View v = p.getWindow().getDecorView();
        ListView list = p.findViewById(R.id.lvReceipts);
        // The 30-day range gives five receipts, totalled as 10 Bags and 125.4 Kg.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(0, TestServer.changesOnRedraw(list));
        assertEquals("10 Bags", text(v, R.id.textBags));
        assertEquals("125.4 Kg", text(v, R.id.textTotalKgs));
        // Clicking the first receipt opens its bag dialog; the wait checks for listbags because
        // only that dialog holds the view.
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listbags) != null);
        AlertDialog bags = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("R1001", ((TextView) bags.findViewById(R.id.textReciept)).getText().toString());
        ListView bagList = bags.findViewById(R.id.listbags);
        assertEquals(2, bagList.getAdapter().getCount());
        assertEquals(0, TestServer.changesOnRedraw(bagList));

        // A January 2000 range returns no deliveries: the list gets no adapter, the bag total
        // stays empty, and the subtitle shows 2000-01-01 as "01, Jan 2000".
        range = range();
        ((TextView) range.findViewById(R.id.edtFromDate)).setText("2000-01-01");
        ((TextView) range.findViewById(R.id.edtToDate)).setText("2000-01-31");
        p = period(range);
        assertEquals("01, Jan 2000 - 31, Jan 2000", p.getSupportActionBar().getSubtitle());
        assertNull(((ListView) p.findViewById(R.id.lvReceipts)).getAdapter());
        assertEquals("", text(p.getWindow().getDecorView(), R.id.textBags));

        // "May 2000" is not in the yyyy-MM-dd form typed above, so the dialog refuses it with a
        // toast and no activity starts.
        range = range();
        ((TextView) range.findViewById(R.id.edtFromDate)).setText("May 2000");
        press(range, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Error: Enter Valid Dates", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void monthAndAnnualStatementsDownloadShowPrintAndGoFullScreen() throws Exception {
        // Both statement types follow the same path, opened from floatSupplies with dropdown_menu2
        // for the month and dropdown_menu3 for the annual statement.
        for (Class<? extends Activity> type : Arrays.asList(MonthStatement.class, AnnualStatement.class)) {
            menu(main, R.id.floatSupplies, type == MonthStatement.class ? R.id.dropdown_menu2 : R.id.dropdown_menu3);
            press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(type.getName(), next.getComponent().getClassName());
            Activity s = Robolectric.buildActivity(type, next).setup().get();
            PDFView pdf = s.findViewById(R.id.pdfView);
            TestServer.await(() -> pdf.getText().length() > 0);
            assertEquals("1 page", pdf.getText().toString());

            BottomNavigationView bar = s.findViewById(R.id.bottomNavigation);
            // Selecting the print item makes the app call PrintManager.print, which the Printer
            // shadow records.
            bar.setSelectedItemId(R.id.printFile);
            File out = new File(s.getCacheDir(), "printed.pdf");
            String[] name = new String[1];
            // Only the layout callback matters here; the name it reports must be the class's
            // simple name plus .pdf, for example MonthStatement.pdf.
            Printer.adapter.onLayout(null, null, null, new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    name[0] = info.getName();
                }
            }, null);
            assertEquals(type.getSimpleName() + ".pdf", name[0]);
            // Opened read-write with create so onWrite can fill printed.pdf; try-with-resources
            // closes the descriptor before the bytes are read back.
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE)) {
                // The write callback overrides nothing, so the byte comparison below is the only
                // check of what was written.
                Printer.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, null, new PrintDocumentAdapter.WriteResultCallback() {
                });
            }
            // The printed bytes must equal the downloaded copy in the cache directory that is
            // named after the class.
            assertArrayEquals(Files.readAllBytes(new File(s.getCacheDir(), type.getSimpleName() + ".pdf").toPath()),
                    Files.readAllBytes(out.toPath()));

            // The fullscreen item toggles: the first selection sets the fullscreen,
            // hidden-navigation and sticky-immersive flags on the viewer, and the second restores
            // SYSTEM_UI_FLAG_VISIBLE, which is 0.
            bar.setSelectedItemId(R.id.fullscreen);
            assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                    pdf.getSystemUiVisibility());
            bar.setSelectedItemId(R.id.fullscreen);
            assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, pdf.getSystemUiVisibility());
        }
    }
}
