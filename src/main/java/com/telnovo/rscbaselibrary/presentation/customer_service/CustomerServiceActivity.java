/*
 * Screen with a single close button. A tap logs a UI event and finishes the activity. A long press
 * logs a different UI event and opens LoggingSettingsActivity with a left-push transition. Only
 * the long-press listener is attached in code.
 */
package com.telnovo.rscbaselibrary.presentation.customer_service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.telnovo.rscbaselibrary.R;
import com.telnovo.rscbaselibrary.application.RscDependencyFactory;

public class CustomerServiceActivity extends Activity
{
    private Button buttonClose;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_service);

        buttonClose = findViewById(R.id.button_close);

        buttonClose.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                onLongClickClose(v);
                // Returning true consumes the long press, so the ordinary click does not also fire
                // and close the screen.
                return true;
            }
        });
    }

    public void onClickClose(View view)
    {
        RscDependencyFactory.mobileLogger.logUIEvent(this, "Close Button Clicked");

        finish();
    }

    public void onLongClickClose(View view)
    {
        RscDependencyFactory.mobileLogger.logUIEvent(this, "Close Button Long Clicked");

        startActivity(new Intent(this, LoggingSettingsActivity.class));
        // Placed straight after startActivity so that this launch uses these animations instead of
        // the default transition.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
}
