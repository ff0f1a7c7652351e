/*
 * Hosts the mass-send screen: sets its title and adds a new InputExtensionFragment, which does all
 * input and sending, into the content container.
 */
package com.fenvitro.beework.wsd.MassSend;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.fenvitro.beework.R;
import com.fenvitro.beework.main.BaseActivity;

public class MassSendActivity extends BaseActivity {
    private InputExtensionFragment fragment;
    private static final String TITLE_MASS_SEND="群发";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mass_send);
        initFragment();
    }

    private void initFragment(){
        setTitle(TITLE_MASS_SEND);
        fragment = new InputExtensionFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction trasaction = fragmentManager.beginTransaction();
        // The fragment reads recipients from this activity's launching intent, so the extras must
        // be on the intent that starts it.
        trasaction.add(R.id.activity_mass_mass_send_content, fragment);
        trasaction.commit();

    }

}
