/*
 * Screen for editing one text value: the intent extras give the title, the starting text and the
 * maximum length, and the header's right button confirms through InputConfirmListener. Every
 * extras read assumes the intent carries extras; without them getExtras() returns null and
 * onCreate throws.
 */
package com.ralrodex.zmh.activity;

import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.view.HeaderView;

public class InputActivity extends BaseActivity{
    EditText inputEdit;
    int maxLength;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input);
        HeaderView header = (HeaderView) findViewById(R.id.headerView);
        header.setupBackButton();
        header.setRightText(R.string.ok);
        header.setHeaderListener(new InputConfirmListener(this));
        inputEdit=(EditText)findViewById(R.id.accountEdit);
        // The limit comes from the "WebUrlKey" extra; a missing key gives 0, and a LengthFilter of
        // 0 rejects all typing.
        maxLength = getIntent().getExtras().getInt("WebUrlKey");
        String defaultValue= getIntent().getExtras().getString("InputDefaultValue");
        inputEdit.setText(defaultValue);
        String title= getIntent().getExtras().getString("InputTitle");
        header.setTitle(title);
        // The filter is set after setText, so it limits only later edits and leaves a longer
        // default text as it is.
        inputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        inputEdit.postDelayed(new ShowInputRunnable(this), 500);
    }
}
