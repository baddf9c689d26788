package com.ixlevia.fron.android_wms;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.ixlevia.fron.android_wms.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void launcherShowsTheRememberedName() {
        SPUtils.put(RuntimeEnvironment.getApplication(), "userNameText", "13800000001");
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("13800000001", ((EditText) activity.findViewById(R.id.userName)).getText().toString());
    }
}
