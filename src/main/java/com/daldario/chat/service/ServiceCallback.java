/*
 * Request outcome handler: subclasses implement onResults; onError logs the message or a fallback,
 * and onSessionExpired does nothing by default.
 */
package com.daldario.chat.service;

import android.util.Log;

public  abstract  class ServiceCallback<ResultType>{
    public  abstract void onResults(ResultType response);

    public void onError(String message){
        String msg = message != null ? message : "Error not managed";
        Log.e("DaldarioChat",msg);
    }
    public void onSessionExpired() {
    }
}
