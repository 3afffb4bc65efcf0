/*
 * Shows a remote privacy policy page in a WebView under a toolbar. onCreate checks connectivity
 * once through ConnectionDetector and either loads the page through loadPage or shows a toast.
 * loadPage installs a client that shows a loading dialog on the first resource, clears it when the
 * page finishes, and keeps followed links inside the WebView. Back steps through the WebView's
 * history before closing the activity, and long presses on the page are swallowed.
 */
package com.midevex.gifcamera;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class PrivacyActivity extends AppCompatActivity {

    Toolbar toolbar;
    WebView webView;
    ConnectionDetector connectionDetector ;
    boolean connected;

    private void loadPage(String url) {
        webView.setWebViewClient(new WebViewClient() {
            // One dialog per page load; null means none is showing.
            ProgressDialog progressDialog;

            @Override
            public void onLoadResource(WebView view, String url) {

                // onLoadResource fires for every resource, so this null check creates and shows
                // the dialog only once per page.
                if (progressDialog == null) {
                    try {
                        progressDialog = new ProgressDialog(
                                PrivacyActivity.this);
                    } catch (Exception exe) {
                        exe.printStackTrace();
                        progressDialog = new ProgressDialog(PrivacyActivity.this);
                    }

                    progressDialog.setMessage("Loading...");
                    progressDialog.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }

                    // Cleared even though cancel() has closed it, so the next page shows a new one.
                    if (progressDialog != null) {
                        progressDialog.cancel();
                        progressDialog.dismiss();
                        progressDialog = null;

                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads the link in this same WebView; returning true keeps the system from
                // handling it elsewhere.
                view.loadUrl(url);

                return true;
            }
        });
        // JavaScript is enabled before the load so the page's scripts run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);

    }

    @Override
    public void onBackPressed() {

        // Back walks the WebView's history first and leaves the activity only from its first page.
        if(webView.canGoBack()){
            webView.goBack();
            return;
        }
        super.onBackPressed();
        finish();



    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        connectionDetector = new ConnectionDetector(this);
        // Checked once; a connection that appears later does not load the page until the activity
        // is created again.
        connected = connectionDetector.isConnectingToInternet();
        toolbar = (Toolbar) findViewById(R.id.toolbar_web);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("Privacy and Policy");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.getOverflowIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        // The toolbar arrow closes the activity directly, skipping the web history that the back
        // key walks.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = (WebView) findViewById(R.id.webvw_show);
        webView.setHorizontalScrollBarEnabled(false);
        if(connected)
            loadPage("https://privacy-policy.example/appprivacy.html");
        else
            Toast.makeText(getApplicationContext(),"Please check your Internet Connection" , Toast.LENGTH_LONG).show();
        webView.setOnTouchListener(null);
        // Consuming long clicks, together with setLongClickable(false), keeps long presses from
        // reaching the WebView.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);


    }
}
