/*
 * Observable whose notifyObservers always reaches every registered observer. It sets the changed
 * flag right before the base class checks it.
 */
package com.TalraNo.Common;

import java.util.Observable;

/**
 * Observable without the "changed" flag: every notifyObservers call reaches the observers.
 */
public class StatelessObservable extends Observable {

    @Override
    public void notifyObservers(Object data) {
        setChanged();
        super.notifyObservers(data);
    }
}
