/*
 * Payment contract: set up with an Activity, expose a Payment, follow start, resume and destroy,
 * and claim activity results.
 */
package com.obsatix.iap;

import android.app.Activity;
import android.content.Intent;

import com.obsatix.base.Payment;

public interface IPaymentManager {
    void initPayemnt(Activity activity);

    Payment getPaymentImpl();

    void onDestory(Activity activity);

    void onStart();

    void onResume();

    boolean onActivityResult(int requestCode, int resultCode, Intent intent);

}
