package photo.video.instasaveapp;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.igsaver.success.R;

import java.io.File;

/**
 * Post details for extra "filePath": shows the embed page of the post whose id sits between the
 * "___" markers of the file name ("bob-___abc___-.jpg" and "___-abc___-.jpg" are post "abc").
 */
public class IFrameActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iframe);
        // The "filePath" extra must be present; only its last path part is read, so the folder has
        // no effect on the id.
        String name = new File(getIntent().getStringExtra("filePath")).getName();
        // Saved posts are named "user-___id___-.jpg"; pictures from a page's tags "___-id___-.jpg".
        int start = name.startsWith("___-") ? 4 : name.indexOf("-___") + 4;
        // The id ends at the last "___". For "bob-___abc___-.jpg", start is 3 + 4 = 7 and the end
        // is 10, which gives "abc".
        String postId = name.substring(start, name.lastIndexOf("___"));

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps the page's own navigation inside this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("https://www.instagram.com/p/" + postId + "/embed");
    }
}
