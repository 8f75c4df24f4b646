/*
 * Base of the form screens: a subclass names its fields through getFieldHints and sends them in
 * submit. onCreate builds one EditText per hint in that order, and the send button starts
 * SubmitTask. The task reads the fields, calls submit, and turns the ApiResult into either closing
 * the screen or a toast.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.weather.smaniotto.R;

import java.util.ArrayList;
import java.util.List;

import api.ApiClient.ApiResult;
import util.BackgroundTask;
import util.DimenUtils;
import util.ErrorLog;

/**
 * A screen of text fields and a send button that hands the fields to the forum server; on
 * success it closes with result 1, otherwise it shows the server's message.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public final List<EditText> fields = new ArrayList<EditText>();

    /**
     * The string resources that name the fields, in order.
     */
    protected abstract int[] getFieldHints();

    protected abstract ApiResult<?> submit(String[] values) throws Exception;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // This is 0 when the starter passed no module id.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = DimenUtils.dpToPx(this, 16);
        form.setPadding(padding, padding, padding, padding);
        for (int hint : getFieldHints()) {
            EditText field = new EditText(this);
            field.setHint(hint);
            // Only the field hinted with R.string.password is masked.
            if (hint == R.string.password) {
                field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            form.addView(field);
            fields.add(field);
        }
        Button send = new Button(this);
        send.setText(R.string.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SubmitTask().execute();
            }
        });
        form.addView(send);
        setContentView(form);
    }

    public class SubmitTask extends BackgroundTask<Void, Void, ApiResult<?>> {
        public String[] values;

        @Override
        public void onPreExecute() {
            // Copies the text before the work starts, so submit gets plain strings in
            // getFieldHints order and never touches the views.
            values = new String[fields.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = fields.get(i).getText().toString();
            }
        }

        @Override
        public ApiResult<?> doInBackground(Void... params) {
            try {
                // An exception from submit, such as a failed loadAccount after sign-in, is logged
                // and ends as null, which shows the standard error message.
                return submit(values);
            } catch (Exception ex) {
                ErrorLog.logException(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ApiResult<?> result) {
            // There are three outcomes: success closes the screen with result 1; a failure with a
            // non-empty server message shows that message; a thrown exception or an empty message
            // shows the standard one.
            if (result != null && result.success) {
                setResult(1);
                finish();
            } else if (result != null && result.message != null && result.message.length() > 0) {
                Toast.makeText(ForumFormActivity.this, result.message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ForumFormActivity.this, R.string.standard_error_message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
