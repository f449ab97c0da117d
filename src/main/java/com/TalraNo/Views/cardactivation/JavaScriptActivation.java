/*
 * Gives page JavaScript the activation card's brand name through getBrand, its only annotated
 * method.
 */
package com.TalraNo.Views.cardactivation;

import android.webkit.JavascriptInterface;

import com.TalraNo.Model.Card;

public class JavaScriptActivation {

    protected Card card;

    public JavaScriptActivation(Card card) {
        this.card = card;
    }

    @JavascriptInterface
    public String getBrand() {
        return card.getBrand().getName();
    }

}
