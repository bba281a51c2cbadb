/*
 * STAND-IN: the office document reader's screen. The reader is a document renderer and is not
 * rebuilt here; this plain screen shows the activity's name and the document's file name, and
 * answers RESULT_OK when it is closed (back or finish), as the reader does.
 */
package cordova.plugin.pptviewer.office.officereader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("activity_name") + "\n" + new File(getIntent().getStringExtra("filePath")).getName());
        setContentView(text);
        setResult(RESULT_OK);
    }
}
