/*
 * Fetches a month statement PDF for the subscriber index, month and year held in shared
 * preferences and shows it in a PDFView with a bottom bar for fullscreen and printing. A
 * single-thread executor streams the statement into a cache file, stores its URI in the `uri`
 * field and the "uri" preference, then posts back to the main looper to dismiss the progress
 * dialog and call displayFromUri. For an http(s) URI, DownloadPDFFile fetches the bytes instead,
 * and saveToFileAndDisplay keeps them, copies them to the public Downloads folder when allowed and
 * renders them from memory. Errors while opening either request read permission or show a dialog
 * that closes the screen.
 */
package com.quatavio.supplies;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.print.PrintManager;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.quatavio.R;
import com.quatavio.apis.RestApiRequests;
import com.quatavio.utils.PdfDocumentAdapter;
import com.quatavio.utils.Tools;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

public class MonthStatement extends AppCompatActivity{

    private static final String TAG = "MonthStatement";
    /**
     * Preference key for the counter that onCreate reads and raises by one on each creation.
     */
    private static final String KEY_LAUNCH_COUNT = "key_laugh_count";

    SharedPreferences prefs;
    String CoID;
    int SubIndex, Month, Year;
    /**
     * Stays null until the background copy finishes; printing is skipped while it is null.
     */
    private Uri uri;
    private static final String FILENAME = "MonthStatement.pdf";
    /**
     * Kept so the permission callback can save the same bytes later, and so a second display can
     * reuse them instead of downloading again.
     */
    private byte[] downloadedPdfFileContent;
    InputStream inputStream=null;
    /**
     * Always 0, so the viewer opens on the first page.
     */
    private final int pageNumber = 0;
    PDFView pdfView;
    ProgressDialog progressDialog;
    /**
     * Never reset, so a second call to getMonthStatementPdf continues counting from the previous
     * total.
     */
    private int progressStatus = 0;
    private PrintManager mgr=null;
    /**
     * One worker thread, so downloads run one at a time in the order they are queued.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Lets the worker thread hand UI work back to the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    BottomNavigationView bottomNavigation;

    private boolean isBottomNavigationHidden = false, isFullscreenToggled = false;

    int launchCount;

    /**
     * Registered as a field initialiser because launchers must be registered before the activity
     * starts; the granted flag goes to saveDownloadedFileAfterPermissionRequest.
     */
    private final ActivityResultLauncher<String> saveToDownloadPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    this::saveDownloadedFileAfterPermissionRequest);

    /**
     * The granted flag goes to restartAppIfGranted.
     */
    private final ActivityResultLauncher<String> readFileErrorPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::restartAppIfGranted);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup Content View
        setContentView(R.layout.activity_month_annual_statement);
        // permitAll lifts StrictMode disk and network checks for the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        mgr=(PrintManager) getSystemService(Context.PRINT_SERVICE);
        //========SharedPreferences========//
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        bottomNavigation = findViewById(R.id.bottomNavigation);
        //________DataBase Values_______///
        CoID = prefs.getString("ptnCoID", "0");		    //CompanyIndex
        SubIndex = prefs.getInt("SubIndex", 0);		 	//Index
        Month = prefs.getInt("StatementMonth", 0);
        Year = prefs.getInt("StatementYear", 0);
        pdfView = findViewById(R.id.pdfView);

        // Starts the download before the listeners are set; the result arrives later through the
        // handler.
        getMonthStatementPdf();
        setBottomBarListeners();

        // Read then write, e.g. a stored 4 becomes 5.
        launchCount = getLaunchCount();
        setLaunchCount(launchCount + 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown refuses new tasks, but a download already running still finishes and posts its
        // result.
        executor.shutdown();
    }

    public int getLaunchCount() {
        return prefs.getInt(KEY_LAUNCH_COUNT, 0);
    }

    public void setLaunchCount(int launchCount) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_LAUNCH_COUNT, launchCount);
        editor.apply();
    }

    private void setBottomBarListeners() {
        // Returning true marks the fullscreen item as selected; print returns false so that item
        // is not left selected.
        bottomNavigation.setOnNavigationItemSelectedListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.fullscreen) {
                toggleFullscreen();
                return true;
            } else if (itemId == R.id.printFile) {
                // Printing needs the cache file, so it only runs after a download has set the URI.
                if (uri != null) {
                    printDocument();
                }
                return false;
            } else {
                return false;
            }
        });
    }



    /**
     * Shows a progress dialog, copies the statement stream to the cache file on the executor, then
     * displays it on the main thread.
     */
    public void getMonthStatementPdf(){
        // Created on the calling thread before the background work, so the worker can update and
        // dismiss it.
        progressDialog = ProgressDialog.show(this, "Loading..", "Please Wait.. ");
        executor.execute(() -> {
            try {
                // The network request runs on the executor thread, off the main thread.
                inputStream = new RestApiRequests(getApplicationContext()).getMonthStatement(SubIndex, Year, Month);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
                Date resultDate = new Date();

                // The same cache file name is used each time, so a new download overwrites the
                // last one.
                File file = new File(getCacheDir(), FILENAME);
                byte[] buff = new byte[1024];

                int len;
                // Both streams are closed even when a read or write fails.
                try (InputStream in = inputStream; FileOutputStream outStream = new FileOutputStream(file)) {
                    while ((len = in.read(buff)) != -1) {
                        outStream.write(buff, 0, len);
                        // progressStatus counts chunks, not bytes, and max becomes the size of the
                        // latest read; the third full chunk shows "Downloading... 3/1024". The
                        // dialog is updated on the main looper.
                        final int status = ++progressStatus, chunk = len;
                        handler.post(() -> {
                            progressDialog.setProgress(status);
                            progressDialog.setMax(chunk);
                            progressDialog.setMessage("Downloading... " + status + "/" + chunk);
                        });
                    }
                }

                // Set only after the whole stream is copied; on IOException the field keeps its
                // previous value.
                uri = Uri.fromFile(file);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("uri", uri.toString());
                editor.apply();

            } catch (IOException e) {
                e.printStackTrace();
            }

            // Runs whether or not the copy succeeded, so the dialog is always dismissed; a null
            // URI leaves only an empty title.
            handler.post(() -> {
                progressDialog.dismiss();
                displayFromUri(uri);
            });
        });
    }


    /**
     * The adapter reads the cache file behind the URI; FILENAME is the print job name.
     */
    private void printDocument() {
        mgr.print(FILENAME, new PdfDocumentAdapter(this, uri),
                null);
    }


    // region Display Pdf

    void displayFromUri(Uri uri) {
        // Nothing was downloaded, so no PDF is loaded and the title is cleared.
        if (uri == null) {
            setTitle("");
            return;
        }

        String scheme = uri.getScheme();
        // "http" also matches "https"; other schemes such as file load straight from the URI.
        if (scheme != null && scheme.contains("http")) {
            downloadOrShowDownloadedFile(uri);
        } else {
            configurePdfViewAndLoad(pdfView.fromUri(uri));
        }
    }

    private void downloadOrShowDownloadedFile(Uri uri) {
        // Falls back to the object retained across a configuration change, cast to byte[].
        if (this.downloadedPdfFileContent == null) {
            this.downloadedPdfFileContent = (byte[]) getLastCustomNonConfigurationInstance();
        }

        if (this.downloadedPdfFileContent != null) {
            configurePdfViewAndLoad(pdfView.fromBytes(this.downloadedPdfFileContent));
        } else {
            // Downloads in the background; the bytes come back through saveToFileAndDisplay.
            new DownloadPDFFile(this).execute(uri.toString());
        }
    }

    public void saveToFileAndDisplay(byte[] fileContent) {
        // Stored first so the permission callback can save the same bytes if permission is asked
        // for.
        downloadedPdfFileContent = fileContent;
        saveToDownloadFolderIfAllowed(fileContent);
        configurePdfViewAndLoad(pdfView.fromBytes(fileContent));
    }

    private void saveToDownloadFolderIfAllowed(byte[] data) {
        if (Tools.canWriteToDownloadFolder(this)) {
            trySaveToDownloadFolder(data, /* displayToast= */ false);
        } else {
            // The save then happens in saveDownloadedFileAfterPermissionRequest once the user
            // answers.
            saveToDownloadPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * displayToast is true only on the permission path, so the user sees a confirmation after
     * granting.
     */
    private void trySaveToDownloadFolder(byte[] data, boolean displayToast) {
        try {
            Tools.writeBytesToFile(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    FILENAME,
                    data);
            if (displayToast) {
                Toast.makeText(this, R.string.saved_to_download, Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            // A failed write is logged and reported, and the PDF still loads from memory.
            Log.e(TAG, "Error while saving file to download folder", e);
            Toast.makeText(this, R.string.save_to_download_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void saveDownloadedFileAfterPermissionRequest(boolean isGranted) {
        if (isGranted) {
            trySaveToDownloadFolder(downloadedPdfFileContent, /* displayToast= */ true);
        } else {
            Toast.makeText(this, R.string.save_to_download_failed, Toast.LENGTH_SHORT).show();
        }
    }

    void configurePdfViewAndLoad(PDFView.Configurator configurator) {
        // Dark grey background with zoom limits from 0.5x to 5x; a double tap goes to the 2x
        // middle level.
        pdfView.setBackgroundColor(0xFF212121);
        pdfView.useBestQuality(true);
        pdfView.setMinZoom(0.5f);
        pdfView.setMidZoom(2.0f);
        pdfView.setMaxZoom(5.0f);

        configurator
                .defaultPage(pageNumber)
                .enableAnnotationRendering(true)
                .enableAntialiasing(true)
                .onTap(this::toggleBottomNavigationVisibility)
                .scrollHandle(new DefaultScrollHandle(this))
                .spacing(10) // in dp
                .onError(this::handleFileOpeningError)
                .onPageError(
                        (page, error) -> Log.e(TAG, "Cannot load page " + page, error))
                .pageFitPolicy(FitPolicy.WIDTH)
                .swipeHorizontal(false)
                .autoSpacing(false)
                .pageSnap(false)
                .pageFling(false)
                .nightMode(false)
                .load();
    }

    /**
     * A missing read permission asks for it; any other error shows a dialog whose OK button closes
     * the screen.
     */
    private void handleFileOpeningError(Throwable throwable) {
        if (couldNotOpenFileDueToMissingPermission(throwable)) {
            readFileErrorPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false);
            alertDialog.setTitle("MONTH STATEMENT");
            alertDialog.setIcon(R.drawable.ic_supplies);
            // The string resource is wrapped in HTML so it shows bold and black.
            alertDialog.setMessage(Html.fromHtml("<font color='#000000'>" + "<b>"+ getResources().getString(R.string.no_statement) +"</b>" + "</font>"));
            alertDialog.setPositiveButton("OK", (dialog, which) -> {
                finish();
                dialog.dismiss();
            });
            AlertDialog alert = alertDialog.create();
            alert.show();

            Log.e(TAG, "Error when opening file", throwable);
        }
    }

    /**
     * True only when read permission is not granted and the error is a FileNotFoundException whose
     * message contains "Permission denied"; a null message gives false.
     */
    private boolean couldNotOpenFileDueToMissingPermission(Throwable throwable) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        String message = throwable.getMessage();
        return throwable instanceof FileNotFoundException
                && message != null
                && message.contains("Permission denied");
    }

    /**
     * On grant the process is terminated with System.exit(0); on denial a long toast explains that
     * the file could not be opened.
     */
    private void restartAppIfGranted(boolean isGranted) {
        if (isGranted) {
            System.exit(0);
        } else {
            Toast.makeText(this, R.string.file_opening_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Downloads the URL in the background and hands back a byte[] on HTTP 200, the Integer
     * response code for any other status, or the IOException thrown.
     */
    public class DownloadPDFFile extends AsyncTask<String, Void, Object> {

        /**
         * Weak, so the task does not keep a finished activity alive; results are dropped once it
         * has been collected.
         */
        private final WeakReference<MonthStatement> activityRef;
        private Tools Utils;

        public DownloadPDFFile(MonthStatement activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Object doInBackground(String... arg) {

            Object result = arg[0];

            HttpURLConnection connection = null;

            try {
                URL url = new URL(arg[0]);
                connection = (HttpURLConnection) url.openConnection();

                connection.connect();

                final int responseCode = connection.getResponseCode();

                // Only 200 counts as success; a 404, for example, returns the Integer 404.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    result = Tools.readBytesToEnd(
                            connection.getInputStream());
                } else {
                    Log.e("DownloadPDFFile", "Error during http request, response code : " + responseCode);
                    result = responseCode;
                }

            } catch (IOException e) {
                Log.e("DownloadPDFFile", "Error cannot get file at URL : " + arg[0], e);

                // The exception itself is returned so the main thread can choose the message.
                result = e;
            } finally {
                // Runs on success and failure, so the connection is always released.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object byteArrayOrException) {
            MonthStatement activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (byteArrayOrException == null) {
                Toast.makeText(activity, R.string.toast_generic_download_error, Toast.LENGTH_LONG).show();
            } else if (byteArrayOrException instanceof Integer) {
                Toast.makeText(activity, R.string.toast_http_code_error, Toast.LENGTH_LONG).show();
            } else if (byteArrayOrException instanceof SSLException) {
                Toast.makeText(activity, R.string.toast_ssl_error, Toast.LENGTH_LONG).show();
            } else if (byteArrayOrException instanceof IOException) {
                Toast.makeText(activity, R.string.toast_generic_download_error, Toast.LENGTH_LONG).show();
            } else if (byteArrayOrException instanceof byte[]) {
                // Only a byte[] result reaches the viewer; every other result only shows a toast.
                activity.saveToFileAndDisplay((byte[]) byteArrayOrException);
            }
        }
    }


    /**
     * A zero offset shows the bar; any other offset hides it unless it is already hidden.
     */
    private void toggleBottomNavigationAccordingToPosition(int currentPage, float positionOffset) {
        if(positionOffset == 0) {
            showBottomNavigationView();
        } else if(!isBottomNavigationHidden) {
            hideBottomNavigationView();
        }
    }

    private boolean toggleBottomNavigationVisibility(final MotionEvent event) {
        if(isBottomNavigationHidden) {
            showBottomNavigationView();
        } else {
            hideBottomNavigationView();
        }
        // Returning true marks the tap as handled.
        return true;
    }

    private void hideBottomNavigationView() {
        isBottomNavigationHidden = true;
        // Slides the bar down by its own height, off screen, over 100 ms.
        bottomNavigation.animate().translationY(bottomNavigation.getHeight()).setDuration(100);
    }

    private void showBottomNavigationView() {
        isBottomNavigationHidden = false;
        bottomNavigation.animate().translationY(0.0f).setDuration(100);
    }

    private void toggleFullscreen() {
        if(!isFullscreenToggled) {
            isFullscreenToggled = true;
            // Hides the status and navigation bars in sticky immersive mode; the second toggle
            // clears all flags.
            pdfView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            isFullscreenToggled = false;
            pdfView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

}
