package app.brisaria.android.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.brisaria.R;

/**
 * The drawer's Credits row: who and what the app is built with.
 */
public class CreditsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);
    }
}
