/*
 * Lets the user edit one text value and hands it back to the caller through an activity result.
 * Intent extras pick the layout: "type" chooses a single line or eight lines, and "content"
 * prefills the field unless it is null or the placeholder "未输入". The save menu item sets the
 * result and finishes. The home button and the back key both open a confirm dialog instead of
 * leaving straight away, and confirming finishes without setting any result. The result code is 0,
 * which equals Activity.RESULT_CANCELED, so the caller tells a save apart from a discard by
 * whether data is non-null.
 */
package com.fenvitro.beework.other;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.fenvitro.beework.R;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.views.Clear_EditText;
import com.fenvitro.beework.views.CommonDialog;

public class EditActivity extends BaseActivity {

    private final String title = "编辑";
    private final int defaultCode = 0;

    private Clear_EditText inputField;
    private MenuItem saveItem;
    private CommonDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_input);
        setTitle(title);
        isShowBack(true);

        initView();
    }

    private void initView() {
        inputField = (Clear_EditText)findViewById(R.id.activity_single_input_edittext);

        // With no extras the field keeps its layout defaults and starts empty.
        if (getIntent().getExtras() != null) {
            // When extras exist, "type" must be present, because equals on a missing value throws
            // NullPointerException; any other value leaves the layout unchanged.
            if (getIntent().getExtras().getString("type").equals("single")) {
                inputField.setLines(1);
                inputField.setSingleLine(true);
            } else if (getIntent().getExtras().getString("type").equals("max")) {
                inputField.setSingleLine(false);
                inputField.setLines(8);
            }

            if (getIntent().getExtras().getString("content") != null && !getIntent().getExtras().getString("content").equals("未输入")) {
                inputField.setText(getIntent().getExtras().getString("content"));
                // Puts the cursor after the prefilled text.
                inputField.setSelection(inputField.getText().toString().length());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        saveItem = menu.add("保存");
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        saveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent data = new Intent();

                // Either branch stores the field's text, so a saved result is never null and is ""
                // when nothing was typed.
                if (inputField.getText().toString().isEmpty()) {
                    data.putExtra("result", "");
                } else {
                    data.putExtra("result", inputField.getText().toString());
                }
                setResult(defaultCode, data);
                finish();
                // Returning false leaves the click unconsumed, so onOptionsItemSelected still
                // runs; the item's id is not home, so the exit dialog does not appear.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSelected;

        int id = item.getItemId();

        // The action-bar home button goes through the same discard confirmation as the back key.
        if (id == android.R.id.home) {
            showExitDialog();

            isSelected = true;
        } else {
            isSelected = super.onOptionsItemSelected(item);
        }

        return isSelected;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never finishes the screen without confirmation.
        showExitDialog();
    }

    private void showExitDialog() {
        // A new dialog is built on every call and kept in confirmDialog so its own buttons can
        // dismiss it. "是" finishes without calling setResult, and "否" only closes the dialog.
        confirmDialog = new CommonDialog(this).setContent("是否放弃编辑？").setButton2("是", "#d91e17", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                confirmDialog.dismiss();
            }
        }).setButton1("否", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });

        confirmDialog.show();
    }

}
