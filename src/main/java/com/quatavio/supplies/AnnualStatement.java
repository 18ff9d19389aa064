/*
 * Shows a yearly statement as a PDF inside an activity. onCreate first reads the company,
 * subscription index, month and year from default shared preferences. getAnnualStatementPdf then
 * streams the statement from RestApiRequests on a background executor into a cache file and hands
 * its file URI to displayFromUri on the main thread. URIs whose scheme contains "http" are fetched
 * by the DownloadPDFFile task instead; the bytes come back through saveToFileAndDisplay, which
 * also copies them to the public Downloads folder, asking for storage permission if needed. The
 * shared fields uri and downloadedPdfFileContent link these paths to printing and to the
 * permission callbacks.
 */
package com.quatavio.supplies;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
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

public class AnnualStatement extends AppCompatActivity {

    private static final String TAG = "AnnualStatement";
    /**
     * Preference key for the number of times this screen was opened; onCreate reads it and writes
     * it back incremented.
     */
    private static final String KEY_LAUNCH_COUNT = "key_laugh_count";
    /**
     * Name used for the cache copy, the Downloads copy and the print job.
     */
    private static final String FILENAME = "AnnualStatement.pdf";

    PDFView pdfView;
    private PrintManager mgr;
    int Month, Year, launchCount;
    int SubIndex;
    String CoID;
    SharedPreferences prefs;
    ProgressDialog progressDialog;
    InputStream inputStream = null;
    private int progressStatus = 0;
    /**
     * Page the viewer opens on; zero is the first page.
     */
    private final int pageNumber = 0;
    /**
     * Set only after the cache file is fully written; printing and display do nothing useful while
     * it is null.
     */
    private Uri uri;
    /**
     * A single thread runs the statement download, so successive downloads never write the cache
     * file at once; onDestroy shuts it down.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Handler handler = new Handler(Looper.getMainLooper());

    private final ActivityResultLauncher<String> saveToDownloadPermissionLauncher;
    private final ActivityResultLauncher<String> readFileErrorPermissionLauncher;

    /**
     * Holds the last bytes fetched over HTTP so the permission callback can still save them after
     * the permission dialog returns.
     */
    private byte[] downloadedPdfFileContent;

    //fullscreen
    private boolean isBottomNavigationHidden = false;
    private boolean isFullscreenToggled = false;
    BottomNavigationView bottomNavigation;

    /**
     * Activity result launchers must be registered before the activity is started, so both are
     * created in the constructor and stored in final fields.
     */
    public AnnualStatement() {
        saveToDownloadPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::saveDownloadedFileAfterPermissionRequest);
        readFileErrorPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::restartAppIfGranted);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month_annual_statement);
        // Allows every operation on the main thread by turning off StrictMode's thread checks for
        // it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        mgr = (PrintManager)getSystemService(PRINT_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        bottomNavigation = findViewById(R.id.bottomNavigation);
        // Missing preferences fall back to "0" for the company and 0 for the index, month and
        // year; the download request below uses SubIndex, Year and Month as read here.
        CoID = prefs.getString("ptnCoID", "0");
        SubIndex = prefs.getInt("SubIndex",0);
        Month = prefs.getInt("StatementMonth", 0);
        Year = prefs.getInt("StatementYear", 0);

        pdfView = findViewById(R.id.pdfView);
        getAnnualStatementPdf();
        setBottomBarListeners();
        // The stored count is read before the increment is saved, so on a first launch launchCount
        // is 0 and the preference becomes 1.
        launchCount = getLaunchCount();

        // increment the count and save it
        setLaunchCount(launchCount + 1);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    public int getLaunchCount() {
        return prefs.getInt(KEY_LAUNCH_COUNT, 0);
    }

    public void setLaunchCount(int launchCount) {
        // apply() writes the preference asynchronously, so the call returns without waiting for
        // disk.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_LAUNCH_COUNT, launchCount);
        editor.apply();
    }
    private void setBottomBarListeners() {
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The returned boolean tells the bar whether to mark the tapped item as selected:
                // only the fullscreen item stays highlighted.
                switch (item.getItemId()) {
                    case R.id.printFile:
                        // Printing is skipped until a downloaded file exists, which avoids handing
                        // a null URI to the print adapter.
                        if (uri != null) {
                            printDocument();
                        }
                        return false; // Don't keep the button selected
                    case R.id.fullscreen:
                        toggleFullscreen();
                        return true; // Keep the button selected
                    default:
                        return false; // Don't keep the button selected
                }
            }
        });
    }

    public void getAnnualStatementPdf()
    {
        // The dialog is shown on the main thread before the background work starts; every later
        // update to it is posted back through handler.
        progressDialog = ProgressDialog.show(this, "Loading..", "Please Wait.. ");
        executor.execute(() -> {
            try {
                RestApiRequests apiRequests = new RestApiRequests(getApplicationContext());
                inputStream = apiRequests.getAnnualStatement(SubIndex, Year, Month);
                // Create the output stream
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
                String currentDateTime = sdf.format(new Date());
                File file = new File(getCacheDir(), FILENAME);

                // Read the file; both streams are closed even when a read or write fails
                byte [] buffer = new byte[1024];
                int bytesRead = 0;
                // A null or failed stream skips the URI assignment, so uri keeps its previous
                // value, null on a first load.
                try (InputStream in = inputStream; FileOutputStream outputStream = new FileOutputStream(file)) {
                    while ((bytesRead = in.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        // progressStatus counts 1024-byte reads, not bytes; the final values are
                        // copied into locals because the lambda runs later on the main thread.
                        progressStatus++;
                        // Update the progress bar on the main thread
                        final int status = progressStatus, chunk = bytesRead;
                        handler.post(() -> {
                            progressDialog.setProgress(status);
                            progressDialog.setMax(chunk);
                            progressDialog.setMessage("Downloading... "+status+"/"+chunk);
                        });
                    }
                }
                // Uri.fromFile produces a "file" scheme, so displayFromUri loads it straight from
                // disk rather than through the HTTP path. The string form is also saved under the
                // "uri" preference.
                uri = Uri.fromFile(file);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("uri", uri.toString());
                editor.apply();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs whether or not the download succeeded, so the dialog is always dismissed and
            // displayFromUri receives either the new URI or the old value.
            handler.post(() -> {
                progressDialog.dismiss();
                displayFromUri(uri);
            });
        });
    }

    private void printDocument() {
        // PdfDocumentAdapter is given the current uri; this is reached only from the print item
        // after a null check.
        mgr.print(FILENAME, new PdfDocumentAdapter(this, uri), null);
    }
    void displayFromUri(Uri uri) {
        // With nothing to show, the title is cleared and no viewer load starts.
        if(uri == null) {
            setTitle("");
            return;
        }

        String scheme = uri.getScheme();
        // contains("http") matches both "http" and "https"; every other scheme, such as "file", is
        // opened directly by the viewer.
        if (scheme != null && scheme.contains("http")) {
            downloadOrShowDownloadedFile(uri);
        }
        else {
            configurePdfViewAndLoad(pdfView.fromUri(uri));
        }
    }

    private void downloadOrShowDownloadedFile(Uri uri)
    {
        // When the field is empty, the object retained across a configuration change, if any, is
        // used so a rotation does not trigger a new download.
        if (downloadedPdfFileContent == null) {
            downloadedPdfFileContent = (byte[]) getLastCustomNonConfigurationInstance();
        }

        if (downloadedPdfFileContent != null) {
            configurePdfViewAndLoad(pdfView.fromBytes(downloadedPdfFileContent));
        }
        else {
            // Only when no bytes are cached does a network download start; its result comes back
            // through DownloadPDFFile.onPostExecute.
            new DownloadPDFFile(this).execute(uri.toString());
        }
    }

    public void saveToFileAndDisplay(byte[] fileContent) {
        // The bytes are kept before saving because the save may wait on a permission request whose
        // callback reads this field.
        downloadedPdfFileContent = fileContent;
        saveToDownloadFolderIfAllowed(fileContent);
        configurePdfViewAndLoad(pdfView.fromBytes(fileContent));
    }

    private void saveToDownloadFolderIfAllowed(byte[] fileContent) {

        // When writing is already allowed, the save is silent; otherwise the permission result
        // decides in saveDownloadedFileAfterPermissionRequest. The document is displayed in both
        // cases.
        if (Tools.canWriteToDownloadFolder(this)) {
            trySaveToDownloadFolder(fileContent, false);
        }
        else {
            saveToDownloadPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void trySaveToDownloadFolder(byte[] fileContent, boolean showSuccessToast) {
        try {
            File downloadFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            Tools.writeBytesToFile(downloadFolderPath, FILENAME, fileContent);
            // The success toast appears only after an explicit permission grant, so routine saves
            // stay quiet.
            if (showSuccessToast) {
                Toast.makeText(this, R.string.saved_to_download, Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error while saving file to download folder", e);
            Toast.makeText(this, R.string.save_to_download_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void saveDownloadedFileAfterPermissionRequest(boolean isGranted) {
        // After a grant, the bytes held in downloadedPdfFileContent are written and the user is
        // told; a refusal only shows the failure toast.
        if (isGranted) {
            trySaveToDownloadFolder(downloadedPdfFileContent, true);
        }
        else {
            Toast.makeText(this, R.string.save_to_download_failed, Toast.LENGTH_SHORT).show();
        }
    }

    void configurePdfViewAndLoad(PDFView.Configurator configurator) {
        pdfView.setBackgroundColor(Color.parseColor("#212121"));
        pdfView.useBestQuality(true);

        // optional zoom steps if needed
        pdfView.setMinZoom(0.5f);
        pdfView.setMidZoom(2f);
        pdfView.setMaxZoom(5f);

        // Pages are fitted to width and scroll vertically with 10 px gaps. A tap toggles the
        // bottom bar, and load errors go to handleFileOpeningError.
        configurator
                .defaultPage(pageNumber)
                .enableAnnotationRendering(true)
                .enableAntialiasing(true)
                .onTap(this::toggleBottomNavigationVisibility)
                .scrollHandle(new DefaultScrollHandle(this))
                .spacing(10)
                .onError(this::handleFileOpeningError)
                .onPageError((page, t) -> Log.e(TAG, "Cannot load page " + page, t))
                .pageFitPolicy(FitPolicy.WIDTH)
                .swipeHorizontal(false)
                .autoSpacing(false)
                .pageSnap(false)
                .pageFling(false)
                .nightMode(false)
                .load();
    }

    private void handleFileOpeningError(Throwable error)
    {
        // A missing read permission triggers a request whose result goes to restartAppIfGranted.
        // Any other error shows a dialog whose OK button closes this screen.
        if (couldNotOpenFileDueToMissingPermission(error)) {
            readFileErrorPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(AnnualStatement.this);
            // The dialog cannot be dismissed by tapping outside, so OK is the only way out and it
            // always calls finish().
            builder.setCancelable(false);
            builder.setTitle("ANNUAL STATEMENT");
            builder.setIcon(R.drawable.ic_supplies);
            builder.setMessage(Html.fromHtml("<font color='#000000'><b>" + getResources().getString(R.string.no_statement) + "</b></font>"));
            builder.setPositiveButton("OK", (dialog, id) -> {
                finish();
                dialog.dismiss();
            });
            AlertDialog alert = builder.create();
            alert.show();
            Log.e(TAG, "Error when opening file", error);
        }
    }

    private boolean couldNotOpenFileDueToMissingPermission(Throwable error)
    {
        // Returns true only when both conditions hold: read permission is absent, and the error is
        // a FileNotFoundException whose message contains "Permission denied". A null message
        // counts as not permission-related.
        boolean isReadFilePermissionNotGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        if (!isReadFilePermissionNotGranted) {
            return false;
        }

        String errorMessage = error.getMessage();
        return error instanceof FileNotFoundException && errorMessage != null && errorMessage.contains("Permission denied");
    }

    private void restartAppIfGranted(boolean isGranted)
    {
        if (isGranted) {
            // On a grant the whole process ends with System.exit(0); on a refusal a long error
            // toast is shown and the screen stays.
            System.exit(0);
        }
        else {
            Toast.makeText(this, R.string.file_opening_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offset 0 shows the bar. Any other offset hides it, but only if it is currently visible.
     */
    private void toggleBottomNavigationAccordingToPosition(int page, float positionOffset)
    {
        if (positionOffset == 0) {
            showBottomNavigationView();
        }
        else if (!isBottomNavigationHidden) {
            hideBottomNavigationView();
        }
    }


    /**
     * Returning true marks the tap as handled by the viewer.
     */
    private boolean toggleBottomNavigationVisibility(MotionEvent ignored)
    {
        if (isBottomNavigationHidden) {
            showBottomNavigationView();
        }
        else {
            hideBottomNavigationView();
        }
        return true;
    }

    private void hideBottomNavigationView() {
        isBottomNavigationHidden = true;

        // Sliding down by the bar's own height moves it fully off the bottom edge over 100 ms;
        // showBottomNavigationView slides it back to 0.
        bottomNavigation
                .animate().translationY(bottomNavigation.getHeight()).setDuration(100);
    }

    private void showBottomNavigationView() {

        isBottomNavigationHidden = false;

        bottomNavigation
                .animate().translationY(0).setDuration(100);
    }

    private void toggleFullscreen() {

        // The flag alternates each call. Sticky immersive mode hides the status and navigation
        // bars, which reappear only briefly on a swipe. The second call restores the normal system
        // UI.
        if (!isFullscreenToggled) {
            isFullscreenToggled = true;
            pdfView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        } else {
            isFullscreenToggled = false;
            pdfView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Non-static inner task that downloads a PDF over HTTP off the main thread. doInBackground
     * returns a byte[] on success, the Integer response code for a non-200 reply, or the caught
     * IOException.
     */
    public class DownloadPDFFile extends AsyncTask<String, Void, Object> {

        /**
         * A weak reference lets a closed activity be collected; onPostExecute then does nothing.
         */
        private final WeakReference<AnnualStatement> activityRef;
        private Tools Utils;


        public DownloadPDFFile(AnnualStatement activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Object doInBackground(String... strings) {

            String fileURL = strings[0];
            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection) new URL(fileURL).openConnection();
                connection.connect();
                final int responseCode = connection.getResponseCode();
                // Only 200 is treated as success; redirects and other codes fall through and are
                // reported as the code itself.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    InputStream inputStream = connection.getInputStream();
                    return Tools.readBytesToEnd(inputStream);
                }
                else {
                    Log.e("DownloadPDFFile", "Error during http request, response code : " + responseCode);
                    return responseCode;
                }
            } catch (IOException error) {
                Log.e("DownloadPDFFile", "Error cannot get file at URL : " + fileURL, error);
                return error;
            } finally {
                // The connection is released on every path, including after the body has been read
                // into memory.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }


        @Override
        protected void onPostExecute(Object downloadResult) {
            AnnualStatement activity = activityRef.get();

            if (activity == null) {
                return;
            }

            // Checks run in a set order: SSLException is a subclass of IOException, so it must be
            // tested first to get its own toast.
            if (downloadResult == null) {
                Toast.makeText(activity, R.string.toast_generic_download_error, Toast.LENGTH_LONG).show();
            }
            else if (downloadResult instanceof Integer) {
                Toast.makeText(activity, R.string.toast_http_code_error, Toast.LENGTH_LONG).show();
            }
            else if (downloadResult instanceof SSLException) {
                Toast.makeText(activity, R.string.toast_ssl_error, Toast.LENGTH_LONG).show();
            }
            else if (downloadResult instanceof IOException) {
                Toast.makeText(activity, R.string.toast_generic_download_error, Toast.LENGTH_LONG).show();
            }
            else if (downloadResult instanceof byte[]) {
                activity.saveToFileAndDisplay((byte[]) downloadResult);
            }
        }
    }

}
