/*
 * Shows a language picker with three buttons. A tap opens ActivityPlaylist and passes a short
 * language code in the "code" extra, which that screen uses to choose which playlist to fetch.
 */
package com.pelritix.buddhaapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.pelritix.buddhaapp.R;

public class ActivityLanguage extends AppCompatActivity implements View.OnClickListener
{
    /**
     * These fields are kept so that onClick can tell which button was tapped by comparing
     * references.
     */
    private Button buttonTibetan, buttonEnglish, buttonChinese;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        buttonTibetan = findViewById(R.id.buttonTibetan);
        buttonEnglish = findViewById(R.id.buttonEnglish);
        buttonChinese = findViewById(R.id.buttonChinese);

        buttonTibetan.setOnClickListener(this);
        buttonEnglish.setOnClickListener(this);
        buttonChinese.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The Tibetan, English and Chinese buttons map to "tb", "en" and "cn". Any other view is
        // ignored.
        if (v == buttonTibetan) {
            startApp("tb");
        } else if (v == buttonEnglish) {
            startApp("en");
        } else if (v == buttonChinese) {
            startApp("cn");
        }
    }

    /**
     * Only the code is passed on. The next screen finishes at once if the extra is missing.
     */
    private void startApp(String code) {
        Intent it = new Intent(this, ActivityPlaylist.class);

        it.putExtra("code", code);

        startActivity(it);
    }
}
