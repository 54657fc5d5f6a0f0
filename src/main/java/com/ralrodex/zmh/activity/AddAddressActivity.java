/*
 * Collects a new address and sends it to the server. The area comes from an AreaChooseView picker,
 * whose callback stores the three chosen levels in selectedArea and shows their names. The
 * header's right button runs saveAddress, which checks the name, detail address, phone and area
 * before building the request. The inherited isRequesting flag blocks further saves while a
 * request is pending, and every callback clears it. On a success code the screen returns RESULT_OK
 * to the activity that started it and closes.
 */
package com.ralrodex.zmh.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.server.SimpleResponseListener;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.AreaChooseView;
import com.ralrodex.zmh.view.HeaderView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import model.AddressItem;
import v4.AreaItem;
import com.ralrodex.zmh.server.ApiPaths;
import app.util.DebugLog;

public class AddAddressActivity extends BaseActivity {

    /**
     * Null until an area is picked, and saveAddress will not send without it. Each new pick
     * replaces the whole object.
     */
    private AddressItem selectedArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_address_activity);

        HeaderView headerView = (HeaderView) findViewById(R.id.headerView);
        headerView.setTitle(R.string.add_address);
        headerView.setRightText(R.string.save);
        // Only the right button saves; back does nothing more here.
        headerView.setHeaderListener(new HeaderView.HeaderListener() {
            @Override
            public void onHeaderClick(boolean isLeft) {
                if (!isLeft) {
                    saveAddress();
                }
            }
        });

        findViewById(R.id.areaChooseLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the picker is shown inside rootLayout.
                hideKeyboard();
                AreaChooseView areaChooseView = new AreaChooseView(AddAddressActivity.this);
                areaChooseView.show(getSupportFragmentManager(), null, (RelativeLayout) findViewById(R.id.rootLayout));
                areaChooseView.setAreaChooseDoneListener(new AreaChooseView.AreaChooseDoneListener() {
                    @Override
                    public void onAreaChosen(AreaItem area1, AreaItem area2, AreaItem area3) {
                        // The three levels map in order to the Sj, Sz and Qx fields, and each
                        // level keeps its code and its name.
                        AddAddressActivity.this.selectedArea = new AddressItem();
                        AddAddressActivity.this.selectedArea.setSjCode(area1.getCode());
                        AddAddressActivity.this.selectedArea.setSjName(area1.getName());
                        AddAddressActivity.this.selectedArea.setSzCode(area2.getCode());
                        AddAddressActivity.this.selectedArea.setSzName(area2.getName());
                        AddAddressActivity.this.selectedArea.setQxCode(area3.getCode());
                        AddAddressActivity.this.selectedArea.setQxName(area3.getName());

                        // The names are joined with no separator, so picks named A, B and C show
                        // as "ABC".
                        String areaStr = area1.getName() + area2.getName() + area3.getName();
                        ((TextView) findViewById(R.id.areaAddressText)).setText(areaStr);
                    }
                });
            }
        });

    }

    public void saveAddress() {
        hideKeyboard();
        // A second tap while a save is pending is ignored, so the address is not sent twice.
        if (isRequesting) {
            DebugLog.logDebug("add address now");
            return;
        }

        EditText name = (EditText) findViewById(R.id.nameEdit);
        String nameStr = name.getText().toString().trim();

        EditText phone = (EditText) findViewById(R.id.phoneEdit);
        String phoneStr = phone.getText().toString().trim();

        EditText address = (EditText) findViewById(R.id.detailAddressEdit);
        // Newlines are removed after trimming, so inner line breaks join the lines: "Room
        // 1\nBuilding 2" becomes "Room 1Building 2".
        String addressStr = address.getText().toString().trim().replace("\n", "");

        // The name also loses its newlines; the phone keeps its content and is only trimmed.
        nameStr = nameStr.replace("\n", "");

        // An empty name or detail address returns silently, with no toast.
        if (nameStr.length() < 1 || addressStr.length() < 1) {
            return;
        }

        // Only the length is checked: exactly 11 characters after trimming, whatever they are.
        if (phoneStr.length() != 11) {
            showToast("请输入正确的手机号");
            return;
        }

        if (selectedArea == null) {
            showToast("请选择地区");
            return;
        }

        // Set before the request is sent, so saves are blocked until one of the callbacks clears
        // the flag.
        isRequesting = true;

        Map<String, String> params = new HashMap<>();
        params.put("address", addressStr);
        params.put("contacts", nameStr);
        params.put("phone", phoneStr);
        params.put("qxCode", selectedArea.getQxCode());
        params.put("qxName", selectedArea.getQxName());
        params.put("sjCode", selectedArea.getSjCode());
        params.put("sjName", selectedArea.getSjName());
        params.put("szCode", selectedArea.getSzCode());
        params.put("szName", selectedArea.getSzName());

        showLoading(null);
        ServerApi.getInstance().sendRequest(ApiPaths.addressSavePath, params, 1, new SimpleResponseListener() {
            @Override
            public void onError() {
                super.onError();
                AddAddressActivity.this.isRequesting = false;
                AddAddressActivity.this.dismissLoading();
            }

            @Override
            public void onNetworkProblem(String msg) {
                super.onNetworkProblem(msg);
                AddAddressActivity.this.isRequesting = false;
                AddAddressActivity.this.dismissLoading();
            }

            @Override
            public void onEvent(JSONObject response) {
                DebugLog.logDebugFormat("response:%s", response.toString());
                // Cleared before the code is checked, so a failed save can be sent again.
                AddAddressActivity.this.isRequesting = false;
                AddAddressActivity.this.dismissLoading();
                try {
                    int code = response.optInt("code");
                    // Only the success code returns RESULT_OK and closes the form. Any other code
                    // leaves the form open with no message from this code, and the user can submit
                    // again.
                    if (code != ServerApi.SUCCESS_CODE) {
                        return;
                    }

                    // RESULT_OK tells the starting activity that the save succeeded; any other
                    // outcome leaves its result unset.
                    AddAddressActivity.this.setResult(Activity.RESULT_OK);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
