/*
 * Implements the payment contract with lifecycle methods that do nothing.
 */
package com.obsatix.iap;

import android.app.Activity;
import android.content.Intent;

import com.obsatix.base.Payment;

public class PaymentManager implements IPaymentManager {
    private static final String TAG = "PaymentManager_Google";

    @Override
    public void initPayemnt(Activity activity) {

    }
    @Override
    public Payment getPaymentImpl() {
        // Returning null leaves GameActivity.m_payment null, so isInitSucessPlantformIap reports
        // false.
        return null;
    }

    @Override
    public void onDestory(Activity activity) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
     // Returning false lets GameActivity go on to other handling of the activity result.
     return false;
    }
    
}
