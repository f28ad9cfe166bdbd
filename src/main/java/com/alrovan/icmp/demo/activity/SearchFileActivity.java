/*
 * Hands a search term back to the calling activity as the "name" extra. search returns the typed
 * text, reset returns an empty string, and back closes with no result.
 */
package com.alrovan.icmp.demo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class SearchFileActivity extends BaseActivity{

    EditText et_search;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("activity_search_file"));
        et_search = findViewById(getId("et_search"));
    }

    @Override
    public void back(View view) {
        finish();
    }

    public void search(View view) {
        Intent result = new Intent().putExtra("name",et_search.getText().toString());
        setResult(RESULT_OK,result);
        finish();
    }

    public void reset(View view) {
        Intent result = new Intent().putExtra("name","");
        setResult(RESULT_OK,result);
        finish();
    }
}
