/*
 * Switches that turn individual features, mocks and reports on or off; all are static final
 * compile-time constants, so code reading them must be rebuilt for a change to take effect.
 */
package com.TalraNo;

/**
 * Конфигурация для включения/выключения исправлений и модификаций
 */
public class ConfigTmpCode {

    public static final boolean COUPONE_API_ON = true;
    public static final boolean COUPONE_API_MOCK = false;

    public static final boolean CARD_FORM_ACTIVATION_ON = false;

    public static final boolean CARD_ACTIVATION_OFF = false;

    public static final boolean CARD_OFFERS_COUNT_OFF = true;
    public static final boolean SEND_OFFER_VIEW_REPORT_OFF = false;

    public static final boolean OPROS_MOCK_ON = true;
    public static final int OPROS_MOCK_IDS = 15;

}
