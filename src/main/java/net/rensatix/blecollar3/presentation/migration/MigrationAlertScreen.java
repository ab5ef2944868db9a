/*
 * Shows a two-choice alert and reports the user's choice back to the caller as an activity result.
 * The title, description and both button labels all come from the launching intent. onCreate binds
 * the views, attaches the click handlers and then fills the text from the intent. Cancel finishes
 * with RESULT_CANCEL and no data. Continue finishes with RESULT_CONTINUE and echoes back the
 * boolean flag it was given under EXTRA_RESULT_OPEN_PLAY_STORE.
 */
package net.rensatix.blecollar3.presentation.migration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.rensatix.blecollar3.R;
import net.rensatix.blecollar3.presentation.base.RscFragmentScreen;

public class MigrationAlertScreen extends RscFragmentScreen {
    /**
     * The caller compares its result code against these boxed values; setResult auto-unboxes them
     * to 2 and 3.
     */
    public static final Integer RESULT_CANCEL = 2;
    public static final Integer RESULT_CONTINUE = 3;

    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_DESCRIPTION = "EXTRA_DESCRIPTION";
    public static final String EXTRA_DOWNLOAD_BUTTON_TEXT = "EXTRA_DOWNLOAD_BUTTON_TEXT";
    public static final String EXTRA_CANCEL_BUTTON_TEXT = "EXTRA_CANCEL_BUTTON_TEXT";
    public static final String EXTRA_RESULT_OPEN_PLAY_STORE = "EXTRA_RESULT_OPEN_PLAY_STORE";

    public static final Long INTERVAL_DAYS_SHOW_MIGRATION_ALERT = 2L;

    private TextView tvTitle;
    private TextView tvDescription;
    /**
     * Declared as a TextView, as the remind-later view only needs setText and a click listener.
     */
    private TextView btnCancel;
    private Button btnDownloadApp;

    /**
     * Stays false when there is no intent or the intent lacks the extra, because renderView
     * returns early or falls back to false.
     */
    private boolean openPlayStore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migration_alert);

        tvTitle = findViewById(R.id.tvTitle);
        tvDescription = findViewById(R.id.tvDescription);
        btnDownloadApp = findViewById(R.id.btnDownload);
        btnCancel = findViewById(R.id.btnRemindLater);

        attachOnClickListeners();
        // The listeners read openPlayStore only when clicked, so it does not matter that
        // renderView sets it after they are attached.
        renderView();
    }

    private void attachOnClickListeners() {
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCEL);
                finish();
            }
        });

        btnDownloadApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra(EXTRA_RESULT_OPEN_PLAY_STORE, openPlayStore);
                setResult(RESULT_CONTINUE, data);
                finish();
            }
        });


    }

    private void renderView() {

        Intent intent = getIntent();
        // With no intent, the views keep their layout text and openPlayStore stays false.
        if (intent == null) {
            return;
        }

        // A missing extra comes back as null, and TextView.setText(null) shows empty text.
        String title = intent.getStringExtra(EXTRA_TITLE);
        String description = intent.getStringExtra(EXTRA_DESCRIPTION);
        String downloadText = intent.getStringExtra(EXTRA_DOWNLOAD_BUTTON_TEXT);
        String cancelText = intent.getStringExtra(EXTRA_CANCEL_BUTTON_TEXT);

        tvTitle.setText(title);
        tvDescription.setText(description);
        btnDownloadApp.setText(downloadText);
        btnCancel.setText(cancelText);

        // The flag is read under the same key it is returned under in the continue handler, so the
        // caller gets its own value back with RESULT_CONTINUE.
        openPlayStore = intent.getBooleanExtra(EXTRA_RESULT_OPEN_PLAY_STORE, false);
    }


}
