/*
 * Two-step picker over a JSON list read from a raw resource, where each entry has a "name" and a
 * "cities" string array. The same list view and names list serve both steps; a null province means
 * the province step is showing, and showProvinces and showCities switch between them. A city tap,
 * or an omitted single-city province, stores both names through finishWith and closes with result
 * 200; back at the city step returns to provinces.
 */
package com.fenvitro.beework.region;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择地区：先选省，再选市，结果写入 UserInfo2，以结果码200返回
 * extras：isOmit 为true时直辖市、特别行政区不再选市（市名同省名）；
 * level 为选到第几级，数据只有省、市两级，调用方都传1（到市）
 */
public class SelectRegionActivity extends BaseActivity {
    private ListView listView;
    private ArrayAdapter<String> adapter;
    /**
     * Parsed once in onCreate; at the province step, positions index straight into it.
     */
    private JSONArray regions;
    private List<String> names = new ArrayList<>();
    /**
     * Null at the province step, otherwise the chosen province's name.
     */
    private String province;
    private boolean isOmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_region);
        isShowBack(true);
        isOmit = getIntent().getBooleanExtra("isOmit", false);

        regions = JSONArray.parseArray(readRegionData());
        listView = (ListView) findViewById(R.id.activity_select_region_listview);
        adapter = new ArrayAdapter<>(this, R.layout.item_listview_activity_select_region, R.id.item_listview_activity_select_region_text, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (province == null) {
                    JSONObject region = regions.getJSONObject(position);
                    JSONArray cities = region.getJSONArray("cities");
                    // e.g. with isOmit, a province whose only city has the province's own name
                    // finishes at once with that name twice; otherwise its cities are listed.
                    if (isOmit && cities.size() == 1 && cities.getString(0).equals(region.getString("name"))) {
                        finishWith(region.getString("name"), cities.getString(0));
                    } else {
                        showCities(region);
                    }
                } else {
                    // names now holds cities, so position picks a city of the stored province.
                    finishWith(province, names.get(position));
                }
            }
        });
        showProvinces();
    }

    private void showProvinces() {
        province = null;
        setTitle("选择省份");
        names.clear();
        for (int i = 0; i < regions.size(); i++) {
            names.add(regions.getJSONObject(i).getString("name"));
        }
        adapter.notifyDataSetChanged();
    }

    private void showCities(JSONObject region) {
        province = region.getString("name");
        setTitle(province);
        names.clear();
        names.addAll(region.getJSONArray("cities").toJavaList(String.class));
        adapter.notifyDataSetChanged();
        // Scrolls back to the top, since the list may have been scrolled down at the province
        // step.
        listView.setSelection(0);
    }

    private void finishWith(String province, String city) {
        UserInfo2.getInstance().setSelectProvince(province);
        UserInfo2.getInstance().setSelectCity(city);
        // Result code is 200, not RESULT_OK, and no data intent is set; the names are passed only
        // through UserInfo2.
        setResult(200);
        finish();
    }

    // 选市时返回上一级
    @Override
    public void onBackPressed() {
        if (province != null) {
            showProvinces();
        } else {
            super.onBackPressed();
        }
    }

    private String readRegionData() {
        try {
            InputStream is = getResources().openRawResource(R.raw.region);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            is.close();
            // Decodes as UTF-8 only after all bytes are read, so multibyte characters are never
            // split across buffer boundaries.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            // A read failure yields an empty array, which gives an empty province list.
            return "[]";
        }
    }
}
