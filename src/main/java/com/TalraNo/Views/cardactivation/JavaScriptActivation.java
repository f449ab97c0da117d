package com.TalraNo.Views.cardactivation;

import com.TalraNo.Model.Card;

public class JavaScriptActivation {

    protected Card card;

    public JavaScriptActivation(Card card) {
        this.card = card;
    }

    /**
     * Called from page script. It throws if the bridge was given a null card.
     */
    public String getBrand() {
        return card.getBrand().getName();
    }

}
