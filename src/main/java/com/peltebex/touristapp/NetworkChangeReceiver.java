package com.peltebex.touristapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Observable;

/**
 * Hears connectivity changes (registered in the manifest) and tells the observers of its observable.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final Changes observable = new Changes();

    public static Observable getObservable() {
        return observable;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        observable.changed(intent);
    }

    private static class Changes extends Observable {
        void changed(Object data) {
            setChanged();
            notifyObservers(data);
        }
    }
}
